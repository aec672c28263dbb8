package com.mivavel.regionlock;

/** one detected game in FlowTracker's history. */
public final class GameEntry {
    /** null when no region's table matched. */
    public final String region;
    /**
     * Dotted IPv4 text, as in 203.0.113.5.
     */
    public final String address;
    public final int port;
    /**
     * Milliseconds; the panel and stored history carry it as "t".
     */
    public final long timeMillis;
    public GameEntry(String region, String address, int port, long timeMillis) {
        this.region = region;
        this.address = address;
        this.port = port;
        this.timeMillis = timeMillis;
    }
}
