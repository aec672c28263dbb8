/*
 * Tests RegionRanges and ProbeRegistry: decrypting an AES-GCM region payload into a prefix table
 * and matching addresses against it. It also covers CIDR parsing, the region selection rules and
 * table readiness. The IPv4 header and transport checksums are verified with the separate
 * ChecksumCheck. Tables are emptied and sydney selected before each test because both are static.
 */
package com.mivavel.regionlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionRangesTest {
    @Before
    public void setUp() {
        for (String region : RegionRanges.regionNames)
            RegionRanges.setPrefixes(region, new long[0]);
        RegionRanges.selectedRegions = new String[] { "sydney" };
    }

    /** an endpoint payload as the code reads it: base64(IV || AES-GCM ciphertext and tag) under its own key. */
    private static byte[] encrypt(String plaintext) throws Exception {
        byte[] key = new byte[32];
        int k = 0;
        for (int[] part : new int[][] { RegionRanges.keyPart1, RegionRanges.keyPart2, RegionRanges.keyPart3, RegionRanges.keyPart4 })
            for (int b : part)
                key[k++] = (byte) b;
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        byte[] raw = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, raw, 0, 12);
        System.arraycopy(sealed, 0, raw, 12, sealed.length);
        return Base64.getEncoder().encode(raw);
    }

    /**
     * Packs a dotted quad into an unsigned 32-bit value held in a long; for example, ip(1, 2, 3,
     * 0) is 0x01020300.
     */
    private static long ip(int a, int b, int c, int d) { return ((long) a << 24) | (b << 16) | (c << 8) | d; }

    @Test
    public void encryptedPayloadInstallsRegionTable() throws Exception {
        byte[] payload = encrypt("[\"203.0.113.0/24\",\"10.0.0.0/8\",\"198.51.100.7/32\"]");
        // decrypt yields the JSON text, parseCidrs turns it into packed prefixes, and setPrefixes
        // installs them for tokyo.
        RegionRanges.setPrefixes("tokyo", ProbeRegistry.parseCidrs(RegionRanges.decrypt(payload)));

        RegionMatcher table = RegionRanges.getTable("tokyo");
        assertEquals(3, table.rangeCount);
        assertTrue(table.matchesAddress(ip(203, 0, 113, 200)));
        assertTrue(table.matchesAddress(ip(10, 250, 1, 1)));
        assertTrue(table.matchesAddress(ip(198, 51, 100, 7)));
        assertFalse(table.matchesAddress(ip(203, 0, 114, 1)));
        assertFalse(table.matchesAddress(ip(198, 51, 100, 8)));
        assertEquals(0, RegionRanges.getTable("sydney").rangeCount);

        // Flipping one bit of the base64 text breaks the encoding or the GCM tag, and decrypt then
        // returns null.
        payload[payload.length / 2] ^= 1;
        assertNull(RegionRanges.decrypt(payload));
    }

    @Test
    public void parseCidrsDropsBadOctetsAndSlashZero() {
        long[] kept = ProbeRegistry.parseCidrs("256.1.1.0/24 1.2.3.4/0 1.2.3.0/24 9.9.9.9/33");
        assertArrayEquals(new long[] { (ip(1, 2, 3, 0) << 8) | 24 }, kept);
    }

    @Test
    public void selectionKeepsRegionOrderDropsRepeatsAndNeedsAKnownName() {
        // The unknown x is skipped and the repeated tokyo is kept once; one known name is enough
        // for the call to succeed.
        assertTrue(RegionRanges.setSelectedRegions(new String[] { "tokyo", "x", "sydney", "tokyo" }));
        assertArrayEquals(new String[] { "sydney", "tokyo" }, RegionRanges.selectedRegions);
        assertEquals("sydney,tokyo", RegionRanges.joinSelectedRegions());
        assertFalse(RegionRanges.setSelectedRegions(new String[] { "mars" }));
        assertArrayEquals(new String[] { "sydney", "tokyo" }, RegionRanges.selectedRegions);
    }

    @Test
    public void regionsAreReadyOnlyWhenEverySelectedTableIsFilled() {
        RegionRanges.selectedRegions = new String[] { "sydney", "tokyo" };
        assertFalse(RegionRanges.allRegionsReady());
        RegionRanges.setPrefixes("sydney", new long[] { (ip(1, 0, 0, 0) << 8) | 8 });
        assertFalse(RegionRanges.allRegionsReady());
        RegionRanges.setPrefixes("tokyo", new long[] { (ip(2, 0, 0, 0) << 8) | 8 });
        assertTrue(RegionRanges.allRegionsReady());
        // An empty selection never counts as ready.
        RegionRanges.selectedRegions = new String[0];
        assertFalse(RegionRanges.allRegionsReady());
    }

    @Test
    public void headerAndTransportSumsVerify() {
        int source = 0xC0A80105, destination = 0x0A6FDE02;
        byte[] packet = new byte[20 + 8 + 3];
        // Writes a header for 31 bytes of protocol 17 (UDP); a correct header folds to 0xFFFF over
        // its 20 bytes.
        RegionRanges.writeIpv4Header(packet.length, 17, source, destination, packet);
        assertEquals(0xFFFF, ChecksumCheck.fold(packet, 0, 20, 0));
        assertEquals(destination, RegionRanges.readUint32(packet, 16));

        // Sets source port 53, UDP length 11 (the 8-byte header plus 3 payload bytes) and the
        // payload abc.
        packet[21] = 53;
        packet[25] = 11;
        packet[28] = 'a';
        packet[29] = 'b';
        packet[30] = 'c';
        // The sum is written to bytes 26 and 27. With it in place, the UDP segment plus the
        // pseudo-header must fold to 0xFFFF.
        int sum = RegionRanges.checksum(source, destination, 17, 11, packet);
        packet[26] = (byte) (sum >>> 8);
        packet[27] = (byte) sum;
        // The pseudo-header is both addresses as 16-bit halves, protocol 17 and UDP length 11.
        long pseudo = (source >>> 16) + (source & 0xFFFF) + (destination >>> 16) + (destination & 0xFFFF) + 17 + 11;
        assertEquals(0xFFFF, ChecksumCheck.fold(packet, 20, packet.length, pseudo));
    }
}
