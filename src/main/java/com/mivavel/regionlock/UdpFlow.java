package com.mivavel.regionlock;

import java.nio.channels.DatagramChannel;

/** one UDP flow from the tun and the connected channel that carries it. */
public final class UdpFlow {
    public DatagramChannel channel;
    public int srcIp, srcPort, dstIp, dstPort;
    /**
     * The same key the channel's UdpFlowKey attachment holds.
     */
    public long flowKey;
    public volatile long lastActivityMillis;
}
