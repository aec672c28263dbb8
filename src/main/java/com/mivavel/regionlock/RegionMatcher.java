package com.mivavel.regionlock;

import java.util.Arrays;

/**
 * Tests an address against several mask tables. Entry idx pairs masks[idx] with ranges[idx], which
 * must be sorted for the binary search. An address matches when its masked value appears in any
 * table.
 */
public final class RegionMatcher
{
    public final int[] prefixLengths;
    public final long[] masks;
    public final long[][] ranges;
    public final int rangeCount;

    public RegionMatcher(int[] prefixLengths, long[] masks, long[][] ranges, int rangeCount)
    {
        this.prefixLengths = prefixLengths;
        this.masks = masks;
        this.ranges = ranges;
        this.rangeCount = rangeCount;
    }

    public final boolean matchesAddress(long address)
    {
        for (int idx = 0; idx < this.prefixLengths.length; idx++)
        {
            final long[] values = this.ranges[idx];
            if (Arrays.binarySearch(values, (address & this.masks[idx])) >= 0)
            {
                return true;
            }
        }
        return false;
    }
}
