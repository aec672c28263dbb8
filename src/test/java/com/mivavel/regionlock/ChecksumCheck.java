package com.mivavel.regionlock;

/** Internet checksum folding written apart from the app's, to verify its sums. */
final class ChecksumCheck {
    /** the one's-complement sum of bytes [from, to) on top of start; 0xFFFF when the data holds a valid sum. */
    static int fold(byte[] data, int from, int to, long start) {
        long sum = start;
        // An odd trailing byte is padded with a zero low byte.
        for (int i = from; i < to; i += 2)
            sum += ((data[i] & 0xFF) << 8) | (i + 1 < to ? data[i + 1] & 0xFF : 0);
        // Folds carries back in, e.g. 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) sum;
    }
}
