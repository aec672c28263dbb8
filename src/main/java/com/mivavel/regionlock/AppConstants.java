package com.mivavel.regionlock;

/**
 * Final holder of app-wide constants; every member is static.
 */
public final class AppConstants {
    /** the only app routed through the tun. */
    public static final String BRAWL_STARS_PACKAGE = "com.supercell.brawlstars";
}
