/*
 * Runnable posted by the JS bridge to apply a millisecond delay. Mode 0 applies it as the current
 * delay, and any other mode applies it as the default delay.
 */
package com.mivavel.regionlock;

public final class DelayTask implements Runnable {
    public final int mode;
    public final AndroidBridge bridge;
    public final int delay;
    public DelayTask(AndroidBridge bridge, int delay, int mode) { this.mode = mode; this.bridge = bridge; this.delay = delay; }
    @Override public final void run() {
        switch (mode) {
            case 0: MainActivity.callApplyDelay(bridge.activity, delay); break;
            default: MainActivity.callApplyDefaultDelay(bridge.activity, delay); break;
        }
    }
}
