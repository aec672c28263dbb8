/*
 * Keeps one RegionMatcher per known region in volatile fields. setPrefixes replaces a field with a
 * whole new table, so readers see either the old or the new one. Also holds the selected-region
 * list, decrypts downloaded payloads with AES-GCM, and builds matchers grouped by prefix length
 * from packed prefix entries. The remaining methods are IPv4 helpers: big-endian reads, the
 * one's-complement checksum with pseudo-header, and a fixed 20-byte header writer.
 */
package com.mivavel.regionlock;

import android.util.Base64;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Per-region prefix tables, the selected regions, decryption of the endpoint
 * payload and IPv4 packet helpers.
 */
public abstract class RegionRanges {

    // AES-256 key, split into four parts
    public static final int[] keyPart1 = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] keyPart2 = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] keyPart3 = { 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final int[] keyPart4 = { 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * This order decides the output order of setSelectedRegions and which region wins first in
     * game detection.
     */
    public static final String[] regionNames = { "sydney", "singapore", "tokyo", "hongkong" };

    /**
     * Shared placeholder with no prefix lengths and no values; a region holds it until its
     * prefixes are installed.
     */
    public static final RegionMatcher EMPTY_TABLE = new RegionMatcher(new int[0], new long[0], new long[0][], 0);

    /** Per-region matcher tables; empty until prefixes are installed by {@link #setPrefixes}. */
    public static volatile RegionMatcher sydneyTable = EMPTY_TABLE;
    public static volatile RegionMatcher singaporeTable = EMPTY_TABLE;
    public static volatile RegionMatcher tokyoTable = EMPTY_TABLE;
    public static volatile RegionMatcher hongkongTable = EMPTY_TABLE;
    /** Currently selected regions. Default sydney-only. */
    public static volatile String[] selectedRegions = { "sydney" };

    /** decrypt the endpoint payload: base64(IV12 || ciphertext || tag16), AES/GCM/NoPadding. */
    public static String decrypt(byte[] data) {
        try {
            // A payload shorter than 12 bytes after decoding throws, and that is caught and
            // returns null.
            byte[] raw = Base64.decode(data, Base64.DEFAULT);
            byte[] iv = new byte[12];
            System.arraycopy(raw, 0, iv, 0, 12);
            byte[] ctAndTag = new byte[raw.length - 12];
            System.arraycopy(raw, 12, ctAndTag, 0, ctAndTag.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] key = new byte[32];
            int k = 0;
            // The four parts are concatenated in order into the 32-byte key. Each int is cast to a
            // byte, so only its low 8 bits count.
            for (int[] part : new int[][] { keyPart1, keyPart2, keyPart3, keyPart4 })
                for (int b : part)
                    key[k++] = (byte) b;
            // A 128-bit tag length matches the 16-byte tag at the end. doFinal verifies it and
            // throws on any mismatch, which also returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(ctAndTag, 0, ctAndTag.length), StandardCharsets.UTF_8);
        } catch (Exception decryptionError) {
            return null;
        }
    }

    /** True once every selected region has a non-empty prefix table. */
    public static boolean allRegionsReady() {
        // Reads the volatile field once, so the loop and the length check use the same array. An
        // empty selection returns false, but setSelectedRegions never stores one.
        String[] regions = selectedRegions;
        for (String region : regions)
            if (getTable(region).rangeCount <= 0)
                return false;
        return regions.length > 0;
    }

    /** comma-joined selected regions, e.g. "sydney,tokyo". */
    public static String joinSelectedRegions() {
        StringBuilder sb = new StringBuilder();
        for (String region : selectedRegions) {
            if (sb.length() > 0) sb.append(',');
            sb.append(region);
        }
        return sb.toString();
    }

    /** Build the per-prefix CIDR matcher table for a region from packed (address << 8 | prefix length) entries. */
    public static void setPrefixes(String region, long[] prefixes) {
        RegionMatcher matcher;
        if (prefixes.length > 0) {
            // Indexed by prefix length 1 to 32; index 0 is unused.
            int[] counts = new int[33];
            for (long prefix : prefixes) {
                int prefixLen = (int) (prefix & 0xFFL);
                if (prefixLen >= 1 && prefixLen <= 32)
                    counts[prefixLen]++;
            }
            // count distinct prefix lengths present
            int distinct = 0;
            for (int p = 1; p <= 32; p++)
                if (counts[p] > 0)
                    distinct++;
            int[] prefixLens = new int[distinct];
            long[] masks = new long[distinct];
            long[][] values = new long[distinct][];
            // fill is the next write position for each length, and slotIndex maps a length to its
            // slot.
            int[] fill = new int[33];
            int[] slotIndex = new int[33];
            int slot = 0;
            for (int p = 1; p <= 32; p++) {
                if (counts[p] == 0)
                    continue;
                slotIndex[p] = slot;
                prefixLens[slot] = p;
                // The top p bits are set; for p 8, this gives 0xFF000000. For p 32 the shift is 0
                // and the mask covers all 32 bits.
                masks[slot] = (0xFFFFFFFFL << (32 - p)) & 0xFFFFFFFFL;
                values[slot] = new long[counts[p]];
                slot++;
            }
            // valid ends up equal to the sum of counts, since both passes skip the same invalid
            // lengths.
            int valid = 0;
            for (long prefix : prefixes) {
                int prefixLen = (int) (prefix & 0xFFL);
                if (prefixLen < 1 || prefixLen > 32)
                    continue;
                // Recover the 32-bit address stored above the low 8 bits of the packed entry.
                long prefixAddress = ((prefix >>> 8) & 0xFFFFFFFFL);
                int index = slotIndex[prefixLen];
                values[index][fill[prefixLen]++] = (prefixAddress & masks[index]);
                valid++;
            }
            for (int index = 0; index < distinct; index++)
                Arrays.sort(values[index]);
            matcher = new RegionMatcher(prefixLens, masks, values, valid);
        } else {
            matcher = EMPTY_TABLE;
        }
        // An unrecognized region name installs nothing, even though getTable would map it to
        // sydney.
        if ("singapore".equals(region))
            singaporeTable = matcher;
        else if ("tokyo".equals(region))
            tokyoTable = matcher;
        else if ("hongkong".equals(region))
            hongkongTable = matcher;
        else if ("sydney".equals(region))
            sydneyTable = matcher;
    }

    /**
     * Set the selected regions from the given names, keeping the known ones in
     * the order of {@link #regionNames}. Returns false when none of the names are known.
     */
    public static boolean setSelectedRegions(String[] names) {
        // The outer loop runs over regionNames, so the result follows that order and duplicate
        // input names collapse. Matching is exact and case-sensitive. For example,
        // {"tokyo","sydney","tokyo","x"} gives {"sydney","tokyo"}.
        if (names == null)
            return false;
        String[] picked = new String[regionNames.length];
        int count = 0;
        for (String known : regionNames) {
            for (String name : names) {
                if (known.equals(name)) {
                    picked[count++] = known;
                    break;
                }
            }
        }
        // On false the previous selection is kept.
        if (count == 0)
            return false;
        String[] out = new String[count];
        System.arraycopy(picked, 0, out, 0, count);
        // A freshly built array is assigned whole, so readers of the volatile field never see a
        // partly filled selection.
        selectedRegions = out;
        return true;
    }

    /** per-region matcher accessor; unknown names fall back to sydney. */
    public static RegionMatcher getTable(String region) {
        // A null or unknown name returns the sydney table.
        if ("singapore".equals(region))
            return singaporeTable;
        if ("tokyo".equals(region))
            return tokyoTable;
        if ("hongkong".equals(region))
            return hongkongTable;
        return sydneyTable;
    }

    /**
     * Splits the int big-endian into four bytes. getByAddress only fails on a wrong length, so its
     * checked exception is wrapped.
     */
    public static InetAddress toAddress(int ipAddress) {
        try {
            return InetAddress.getByAddress(new byte[] {
                (byte) (ipAddress >>> 24), (byte) (ipAddress >>> 16), (byte) (ipAddress >>> 8), (byte) ipAddress
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sums the pseudo-header (source, destination, protocol, length) and then the section starting
     * at byte 20, which assumes a 20-byte header with no options. An odd final byte is padded with
     * a zero low byte. Carries are folded back in and the sum is complemented; for example,
     * 0x12345 folds to 0x2346 and yields 0xDCB9.
     */
    public static int checksum(int sourceAddress, int destinationAddress, int protocol, int sectionLength, byte[] packet) {
        long sum = ((sourceAddress >>> 16) & 0xFFFF) + (sourceAddress & 0xFFFF) + ((destinationAddress >>> 16) & 0xFFFF) + (destinationAddress & 0xFFFF) + (protocol & 0xFFFF)
                + (sectionLength & 0xFFFF);
        for (int i = 0; i < sectionLength; i += 2) {
            int low = (i + 1 < sectionLength) ? (packet[20 + i + 1] & 0xFF) : 0;
            sum += ((packet[20 + i] & 0xFF) << 8) | low;
        }
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        return (int) (~sum & 0xFFFF);
    }

    public static int readUint16(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * The result is an int, so values of 2^31 and above come back negative; mask with 0xFFFFFFFFL
     * for the unsigned value.
     */
    public static int readUint32(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    /**
     * Writes version 4 with header length 5, id 0, the don't-fragment flag, TTL 64 and the given
     * protocol and addresses. It then fills in the header checksum. The packet needs at least 20
     * bytes, and only the low 16 bits of totalLength are stored.
     */
    public static void writeIpv4Header(int totalLength, int protocol, int sourceAddress, int destinationAddress, byte[] packet) {
        packet[0] = 0x45;
        packet[1] = 0;
        packet[2] = (byte) (totalLength >>> 8);
        packet[3] = (byte) totalLength;
        packet[4] = 0;
        packet[5] = 0;
        packet[6] = 0x40;
        packet[7] = 0;
        packet[8] = 0x40;
        packet[9] = (byte) protocol;
        // The checksum field must be zero while summing, or the result would include the old
        // value.
        packet[10] = 0;
        packet[11] = 0;
        packet[12] = (byte) (sourceAddress >>> 24);
        packet[13] = (byte) (sourceAddress >>> 16);
        packet[14] = (byte) (sourceAddress >>> 8);
        packet[15] = (byte) sourceAddress;
        packet[16] = (byte) (destinationAddress >>> 24);
        packet[17] = (byte) (destinationAddress >>> 16);
        packet[18] = (byte) (destinationAddress >>> 8);
        packet[19] = (byte) destinationAddress;
        long sum = 0;
        for (int i = 0; i < 20; i += 2) {
            int low = (i + 1 < 20) ? (packet[i + 1] & 0xFF) : 0;
            sum += ((packet[i] & 0xFF) << 8) | low;
        }
        while ((sum >> 16) != 0)
            sum = (sum & 0xFFFF) + (sum >> 16);
        int checksum = (int) (~sum & 0xFFFF);
        packet[10] = (byte) (checksum >>> 8);
        packet[11] = (byte) checksum;
    }
}
