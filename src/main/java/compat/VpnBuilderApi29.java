package compat;

import android.net.VpnService;

/** Builder settings that exist from API 29 on. */
public final class VpnBuilderApi29 {
    /**
     * Call only on API 29 or later; setMetered does not exist before.
     */
    public static void configure(VpnService.Builder builder) {
        // The tun does not make the underlying network metered.
        builder.setMetered(false);
    }
}
