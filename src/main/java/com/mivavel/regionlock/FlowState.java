package com.mivavel.regionlock;

/** one remote endpoint being tracked, with its observed PPS history. */
public final class FlowState {
    public final int remoteAddress;
    public final int remotePort;
    /**
     * A new flow starts with lastSeenMillis at 0. Its first packet therefore takes the idle-reset
     * path in recordPacket.
     */
    public long lastSeenMillis;
    /** arrival times of the last `packetTimes.length` packets (ring buffer). */
    public final long[] packetTimes = new long[128];
    /**
     * ringStart is the oldest entry and ringCount is how many entries are live; wrapping is modulo
     * 128.
     */
    public int ringStart;
    public int ringCount;
    /** start of the current continuous high-PPS streak; 0 = not currently high. */
    public long burstStartMillis;
    public boolean active;

    public FlowState(int remoteAddress, int remotePort) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
    }

    public final String formatAddress() {
        return ((remoteAddress >>> 24) & 0xFF) + "." + ((remoteAddress >>> 16) & 0xFF) + "."
                + ((remoteAddress >>> 8) & 0xFF) + "." + (remoteAddress & 0xFF);
    }
}
