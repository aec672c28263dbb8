/*
 * Runnable posted by the JS bridge. Action 0 runs the warp toggle and 1 reloads the panel. Any
 * other value runs the start toggle.
 */
package com.mivavel.regionlock;

public final class BridgeAction implements Runnable {
    public final int action;
    public final AndroidBridge bridge;
    public BridgeAction(AndroidBridge bridge, int action) { this.action = action; this.bridge = bridge; }
    @Override public final void run() {
        switch (action) {
            case 0: MainActivity.callOnWarpToggle(bridge.activity); break;
            case 1: MainActivity.callReloadPanel(bridge.activity); break;
            default: MainActivity.callOnStartToggle(bridge.activity); break;
        }
    }
}
