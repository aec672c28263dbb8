package com.mivavel.regionlock;

import org.json.JSONObject;

public abstract class BuildInfo {
    public static final String reportUrl = StringTable.reportUrl;

    /** the text as the inside of a JSON string literal. */
    public static String escapeJson(String value) {
        String quoted = JSONObject.quote(value);
        // Strips the quotes quote() adds, so a"b comes back as a\"b.
        return quoted.substring(1, quoted.length() - 1);
    }
}
