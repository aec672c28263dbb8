/*
 * Builds MainActivity under Robolectric and works it through the AndroidBridge the page would
 * call. The tests check what reaches preferences, static service fields, started services and the
 * page. setUp saves delay 1500 and region tokyo against different in-memory values, so restoring
 * them is visible, and makes VPN consent already granted. Pushed state is read back by cutting the
 * JSON argument out of the last evaluated script.
 */
package com.mivavel.regionlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences prefs;
    private MainActivity activity;
    private WebView webView;
    private AndroidBridge bridge;

    @Before
    public void setUp() {
        BiasVpnService.running = false;
        BiasVpnService.starting = false;
        RegionRanges.selectedRegions = new String[] { "sydney" };
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rl", Context.MODE_PRIVATE);
        prefs.edit().putInt("delay", 1500).putString("regions", "tokyo").commit();
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is the only child of the content view, as setContentView installed it.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AndroidBridge) shadowOf(webView).getJavascriptInterface("Android");
    }

    /**
     * Runs the tasks the activity posted to the main looper.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private Intent nextService() { return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); }

    /** marks the panel loaded, the way the page's load does, and returns the state it was pushed. */
    private JSONObject loadPanel() throws Exception {
        // The client's page-finished callback sets webReady and triggers the push that pushed()
        // then reads.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, MainActivity.getPanelBaseUrl() + "index.html");
        return pushed();
    }

    private JSONObject pushed() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')'. For example, window.pushState &&
        // pushState({...}) yields the object literal.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void startLoadsPanelRegistersBridgeAndRestoresSettings() {
        assertEquals(MainActivity.getPanelBaseUrl(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(bridge != null && shadowOf(webView).getWebViewClient() instanceof PanelWebClient);
        assertEquals(1500, BiasVpnService.delayMs);
        assertArrayEquals(new String[] { "tokyo" }, RegionRanges.selectedRegions);
        // Restoring tokyo also started that region's table fetch.
        assertTrue(ProbeRegistry.inFlight.containsKey("tokyo"));
        assertTrue(prefs.getString("installId", "").length() > 0);
    }

    @Test
    public void toggleStartStartsWithSavedDelayAndStopsWhenRunning() {
        Intent consent = new Intent("consent");
        // A non-null prepare result means consent is needed, so the first toggle opens the consent
        // activity and starts no service.
        ShadowVpnService.setPrepareResult(consent);
        bridge.toggleStart();
        idle();
        assertNull(nextService());
        // Granting consent posts code 5, which starts the service with the saved 1500 ms and marks
        // it starting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        idle();
        Intent start = nextService();
        assertEquals(BiasVpnService.ACTION_START, start.getAction());
        assertEquals(1500, start.getIntExtra(BiasVpnService.EXTRA_DELAY_MS, -1));
        assertTrue(BiasVpnService.starting);

        // Once the service is running, the same toggle sends STOP instead.
        BiasVpnService.running = true;
        bridge.toggleStart();
        idle();
        assertEquals(BiasVpnService.ACTION_STOP, nextService().getAction());
    }

    @Test
    public void delaysAreSavedAndHandedToRunningService() throws Exception {
        BiasVpnService.running = true;
        bridge.saveDelay(1800);
        idle();
        assertEquals(1800, BiasVpnService.delayMs);
        assertEquals(1800, prefs.getInt("delay", -1));
        assertEquals(1800, nextService().getIntExtra(BiasVpnService.EXTRA_DELAY_MS, -1));

        bridge.setDefaultDelay(700);
        idle();
        assertEquals(700, prefs.getInt("defaultDelay", -1));
        // Changing the default leaves the active delay at 1800, and the next push reports the new
        // default.
        assertEquals(1800, BiasVpnService.delayMs);
        assertEquals(700, loadPanel().getInt("defaultDelayMs"));
    }

    @Test
    public void setRegionsKeepsKnownNamesInOrderAndIgnoresUnknownLists() {
        // Names come back in the fixed region order, not in the order given.
        bridge.setRegions("tokyo,sydney");
        idle();
        assertArrayEquals(new String[] { "sydney", "tokyo" }, RegionRanges.selectedRegions);
        assertEquals("sydney,tokyo", prefs.getString("regions", null));

        // An unknown name changes neither the selection nor the saved list.
        bridge.setRegion("mars");
        idle();
        assertArrayEquals(new String[] { "sydney", "tokyo" }, RegionRanges.selectedRegions);
        assertEquals("sydney,tokyo", prefs.getString("regions", null));
    }

    @Test
    public void panelGetsStateOnlyOnceLoadedAndRetryLoadsItAgain() throws Exception {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A page finish with no URL does not mark the panel loaded, so nothing is pushed.
        client.onPageFinished(webView, null);
        idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        BiasVpnService.running = true;
        JSONObject state = loadPanel();
        assertTrue(state.getBoolean("running"));
        assertEquals(1500, state.getInt("delayMs"));
        assertEquals("tokyo", state.getJSONArray("regions").getString(0));
        // rangesReady is false because tokyo's table has not been filled.
        assertFalse(state.getBoolean("rangesReady"));
        assertFalse(state.getBoolean("warp"));
        assertEquals(0, state.getJSONArray("history").length());

        // The test leaves the panel, then retry loads the base URL again.
        webView.loadUrl("about:blank");
        bridge.retry();
        idle();
        assertEquals(MainActivity.getPanelBaseUrl(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void warpToggleFailsOnJvmAndStateSaysDown() throws Exception {
        loadPanel();
        String before = shadowOf(webView).getLastEvaluatedJavascript();
        ShadowLog.clear();
        // toggleTest runs the WARP toggle. The backend cannot start on a JVM, so the worker logs
        // the failure and pushes warp as false.
        bridge.toggleTest();
        idle();
        // Waits up to 5 s for the worker's post-back push. Comparing by reference spots a newly
        // evaluated script string.
        for (int i = 0; i < 500 && before == shadowOf(webView).getLastEvaluatedJavascript(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(ShadowLog.getLogsForTag("SydneyBias/warp").isEmpty());
        assertFalse(pushed().getBoolean("warp"));
    }
}
