package com.mivavel.regionlock;

/** selector attachment of a UDP flow's channel: the flow's key in the service's map. */
public final class UdpFlowKey {
    /**
     * Only the key is attached; the flow itself is found in the map.
     */
    public final long key;
    public UdpFlowKey(long key) { this.key = key; }
}
