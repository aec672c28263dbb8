/*
 * Holds string constants stored as Base64 text that decodeString turns back into UTF-8 strings
 * when the class initialises.
 */
package com.mivavel.regionlock;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public abstract class StringTable
{
    public static final byte[] xorKey = new byte[] {};
    
    /**
     * Static fields initialise in declaration order, so xorKey is already set when these calls
     * run.
     */
    public static final String sydneyRangesUrl = decodeString("");
    public static final String singaporeRangesUrl = decodeString("");
    public static final String tokyoRangesUrl = decodeString("");
    public static final String hongkongRangesUrl = decodeString("");
    public static final String reportUrl = decodeString("");
    public static final String panelBaseUrl = decodeString("");
    public static final String warpConfig = decodeString("");
    public static final String textValue8 = decodeString("");
    public static final String textValue9 = decodeString("");

    /**
     * Base64-decodes the input, XORs byte i with key byte i % 12 and reads the result as UTF-8.
     * For example, 16 Base64 characters decode to 12 bytes, one per key position.
     */
    public static String decodeString(final String encoded)
    {
        final byte[] values = Base64.decode(encoded, Base64.DEFAULT);
        final byte[] decoded = new byte[values.length];
        for (int i = 0; i < values.length; i++)
        {
            decoded[i] = (byte) (values[i] ^ xorKey[i % 12]);
        }
        return new String(decoded, StandardCharsets.UTF_8);
    }
}
