/*
 * Runnable posted by the JS bridge with a region name or a comma-separated list. Both mode values
 * pass the string unchanged to MainActivity.callApplyRegions.
 */
package com.mivavel.regionlock;

public final class RegionTask implements Runnable {
    public final int mode;
    public final AndroidBridge bridge;
    public final String region;
    public RegionTask(AndroidBridge bridge, String region, int mode) { this.mode = mode; this.bridge = bridge; this.region = region; }
    @Override public final void run() {
        switch (mode) {
            case 0: MainActivity.callApplyRegions(bridge.activity, region); break;
            default: MainActivity.callApplyRegions(bridge.activity, region); break;
        }
    }
}
