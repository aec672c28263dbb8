/*
 * Pushes state to the panel, then reposts itself on the UI handler, so it repeats about every two
 * seconds until removed.
 */
package com.mivavel.regionlock;

public final class TickRunnable implements Runnable {
    public final MainActivity activity;
    public TickRunnable(MainActivity activity) { this.activity = activity; }
    @Override public final void run() {
        MainActivity.callPushStateDirect(activity);
        MainActivity.getUiHandler(activity).postDelayed(this, 2000L);
    }
}
