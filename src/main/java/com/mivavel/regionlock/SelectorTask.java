/*
 * Runnable carrying one payload and a kind code. Kind 0 treats it as a region name to fetch ranges
 * for, kind 1 as a socket channel to close, and any other kind as a TunnelSession whose selection
 * key gains write interest. Each branch casts the payload, so callers must pass the matching type.
 */
package com.mivavel.regionlock;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public final class SelectorTask implements Runnable {
    public final int kind;
    public final Object payload;
    public SelectorTask(Object payload, int kind) { this.kind = kind; this.payload = payload; }
    @Override public final void run() {
        switch (kind) {
            case 0: {
                // fetch the region's ranges until installed, backing off up to a minute between tries
                String region = (String) payload;
                try {
                    long backoffMillis = 3000L;
                    // Waits 3, 6, 12, 24 and 48 seconds, then 60 seconds between later tries. An
                    // interrupt ends the loop. The finally block clears the guard even on an
                    // exception, so a later startFetch can run again.
                    while (RegionRanges.getTable(region).rangeCount <= 0) {
                        ProbeRegistry.fetchRanges(region);
                        if (RegionRanges.getTable(region).rangeCount > 0)
                            break;
                        try {
                            Thread.sleep(backoffMillis);
                        } catch (InterruptedException e) {
                            break;
                        }
                        backoffMillis = Math.min(backoffMillis * 2L, 60000L);
                    }
                } finally {
                    ProbeRegistry.inFlight.remove(region);
                }
                break;
            }
            case 1: { SocketChannel channel = (SocketChannel) payload; try { channel.close(); } catch (Exception ignored) {} break; }
            // The validity check matters because calling interestOps on a cancelled key throws.
            default: { TunnelSession session = (TunnelSession) payload; if (session.selectionKey != null && session.selectionKey.isValid()) session.selectionKey.interestOps(session.selectionKey.interestOps() | SelectionKey.OP_WRITE); break; }
        }
    }
}
