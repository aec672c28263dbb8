package com.mivavel.regionlock;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public abstract class StringTable
{
    public static final byte[] xorKey = new byte[] {};
    
    public static final String textValue1 = decodeString("");
    public static final String textValue2 = decodeString("");
    public static final String textValue3 = decodeString("");
    public static final String textValue4 = decodeString("");
    public static final String textValue5 = decodeString("");
    public static final String textValue6 = decodeString("");
    public static final String textValue7 = decodeString("");
    public static final String textValue8 = decodeString("");
    public static final String textValue9 = decodeString("");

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
