/*
 * Downloads a region's encrypted address list, decrypts it with RegionRanges.decrypt, extracts
 * IPv4 CIDR blocks and installs them with RegionRanges.setPrefixes. startFetch uses inFlight as a
 * per-region guard and starts a thread running SelectorTask kind 0. That thread retries
 * fetchRanges with backoff until the region's table is non-empty, then clears the guard. In
 * fetchRanges, each failure is logged and leaves the region's table as it was.
 */
package com.mivavel.regionlock;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the encrypted per-region prefix lists from their endpoints,
 * decrypts them in memory and installs them into {@link RegionRanges}.
 */
public abstract class ProbeRegistry {
    /**
     * A key is present while a fetch thread runs for that region; the Boolean value itself is
     * never read.
     */
    public static final ConcurrentHashMap<String, Boolean> inFlight = new ConcurrentHashMap<>();
    /** IPv4 CIDR notation, e.g. "10.0.0.0/8". */
    public static final Pattern cidrPattern = Pattern
            .compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})/(\\d{1,2})");

    public static long[] parseCidrs(String json) {
        ArrayList<Long> kept = new ArrayList<>();
        Matcher matcher = cidrPattern.matcher(json);
        while (matcher.find()) {
            int a = Integer.parseInt(matcher.group(1));
            int b = Integer.parseInt(matcher.group(2));
            int c = Integer.parseInt(matcher.group(3));
            int d = Integer.parseInt(matcher.group(4));
            int prefix = Integer.parseInt(matcher.group(5));
            if (a > 255 || b > 255 || c > 255 || d > 255 || prefix < 1 || prefix > 32)
                continue;
            long baseAddress = (((long) a << 24) | ((long) b << 16) | ((long) c << 8) | d) & 0xFFFFFFFFL;
            kept.add((baseAddress << 8) | prefix);
        }
        long[] result = new long[kept.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = kept.get(i);
        return result;
    }

    public static void fetchRanges(String region) {
        try {
            // Unknown region names fall back to the sydney endpoint, matching the fallback in
            // getTable.
            String endpoint = "singapore".equals(region) ? StringTable.singaporeRangesUrl
                    : "tokyo".equals(region) ? StringTable.tokyoRangesUrl
                            : "hongkong".equals(region) ? StringTable.hongkongRangesUrl : StringTable.sydneyRangesUrl;
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setRequestProperty("User-Agent", "SydneyRegionLock/1.1");
            // Only a 200 response is read. Any other status disconnects, leaving the table
            // untouched so the retry loop tries again.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w("SydneyBias/cfg", region + " ranges HTTP " + status);
                connection.disconnect();
                return;
            }
            // The whole body is buffered, because decryption needs the complete payload.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            try (InputStream input = connection.getInputStream()) {
                int read;
                while ((read = input.read(chunk)) != -1)
                    buffer.write(chunk, 0, read);
            }
            String plaintext = RegionRanges.decrypt(buffer.toByteArray());
            // A null result means the Base64 decode, the tag check or the decryption failed.
            if (plaintext == null) {
                Log.w("SydneyBias/cfg", region + " ranges decrypt failed");
                return;
            }
            long[] prefixes = parseCidrs(plaintext);
            // An empty result is not installed, so the region's table stays empty and SelectorTask
            // keeps retrying.
            if (prefixes.length == 0) {
                Log.w("SydneyBias/cfg", region + " no prefixes parsed");
                return;
            }
            RegionRanges.setPrefixes(region, prefixes);
            Log.i("SydneyBias/cfg", "installed " + prefixes.length + " " + region + " prefixes from endpoint");
        } catch (Exception e) {
            Log.w("SydneyBias/cfg", region + " ranges fetch failed; passing all through until a later refresh", e);
        }
    }

    /** kick off a background fetch unless one is already running for this region. */
    public static void startFetch(String region) {
        // putIfAbsent is atomic, so two concurrent callers for the same region start only one
        // thread.
        if (inFlight.putIfAbsent(region, Boolean.TRUE) != null)
            return;
        Thread thread = new Thread(new SelectorTask(region, 0), "region-cfg-" + region);
        thread.start();
    }

}
