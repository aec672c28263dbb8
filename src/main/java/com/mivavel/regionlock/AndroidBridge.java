/*
 * Exposes a JavaScript interface to the panel's WebView. Each call only wraps its arguments in a
 * Runnable and posts it to the activity's UI handler. The real work therefore runs on that
 * handler's thread, not on the WebView bridge thread that invokes these methods.
 */
package com.mivavel.regionlock;

import android.webkit.JavascriptInterface;

/** the JS bridge the panel calls through. */
public final class AndroidBridge {
    public final MainActivity activity;
    public AndroidBridge(MainActivity activity) { this.activity = activity; }
    @JavascriptInterface public void saveDelay(int ms) { MainActivity.getUiHandler(activity).post(new DelayTask(this, ms, 0)); }
    @JavascriptInterface public void setDefaultDelay(int ms) { MainActivity.getUiHandler(activity).post(new DelayTask(this, ms, 1)); }
    @JavascriptInterface public void toggleStart() { MainActivity.getUiHandler(activity).post(new BridgeAction(this, 2)); }
    @JavascriptInterface public void toggleTest() { MainActivity.getUiHandler(activity).post(new BridgeAction(this, 0)); }
    @JavascriptInterface public void retry() { MainActivity.getUiHandler(activity).post(new BridgeAction(this, 1)); }
    /**
     * setRegions and setRegion differ only in the mode flag they pass. RegionTask sends both modes
     * to the same callApplyRegions call, so the string is forwarded unchanged either way.
     */
    @JavascriptInterface public void setRegions(String csv) { MainActivity.getUiHandler(activity).post(new RegionTask(this, csv, 1)); }
    @JavascriptInterface public void setRegion(String name) { MainActivity.getUiHandler(activity).post(new RegionTask(this, name, 0)); }
}
