/*
 * Runnable that calls one MainActivity operation picked by its action code. Codes 0 to 4 each
 * select a specific operation. Any other value, including a negative one, falls through to
 * runStartToggle.
 */
package com.mivavel.regionlock;

public final class ActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public ActivityTask(MainActivity activity, int action) { this.action = action; this.activity = activity; }
    @Override public final void run() {
        switch (action) {
            case 0: MainActivity.callPushStateDirect(activity); break;
            case 1: MainActivity.runLoadPanel(activity); break;
            case 2: MainActivity.runStartStop(activity); break;
            case 3: MainActivity.runWarpToggle(activity); break;
            case 4: MainActivity.runStartWarp(activity); break;
            default: MainActivity.runStartToggle(activity); break;
        }
    }
}
