/*
 * Wraps an outbound packet with an absolute wall-clock due time, so a queue of
 * java.util.concurrent Delayed items releases it once that time arrives; ordering puts the
 * soonest-due packet first.
 */
package com.mivavel.regionlock;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/** an outbound UDP packet held until its due time. */
public final class DelayedPacket implements Delayed {
    public final byte[] packet;
    public final long dueMillis;
    public DelayedPacket(byte[] packet, long dueMillis) { this.packet = packet; this.dueMillis = dueMillis; }
    /**
     * Gives the time left until dueMillis, which turns negative once the packet is overdue; for
     * example, a packet due at 1000 and checked at 1250 reports -250 ms.
     */
    @Override public final long getDelay(TimeUnit unit) {
        return unit.convert(dueMillis - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }
    @Override public final int compareTo(Delayed other) {
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }
}
