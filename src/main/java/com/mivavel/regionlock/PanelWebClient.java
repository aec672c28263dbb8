/*
 * WebViewClient for the panel. When a page under the panel base URL finishes loading, it marks the
 * web view ready and pushes the current state. Every other navigation is handed to an external
 * ACTION_VIEW activity instead of loading in place.
 */
package com.mivavel.regionlock;

import android.content.Intent;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PanelWebClient extends WebViewClient {
    public final MainActivity activity;
    public PanelWebClient(MainActivity activity) { this.activity = activity; }
    @Override public final void onPageFinished(WebView view, String url) {
        // The prefix check keeps pages outside the panel from triggering the ready state.
        if (url != null && url.startsWith(MainActivity.getPanelBaseUrl())) {
            MainActivity.markWebReady(activity);
            MainActivity.callPushStateDirect(activity);
        }
    }
    @Override public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // If no activity can handle the URL, the error is ignored. Returning true still cancels
        // the load inside the WebView.
        try { activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (Exception ignored) {}
        return true;
    }
}
