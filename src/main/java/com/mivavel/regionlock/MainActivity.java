/*
 * Hosts a WebView panel and turns its bridge requests into actions on BiasVpnService, a WARP
 * tunnel and saved settings. onCreate restores the default delay, active delay and region choice
 * from the "rl" preferences into static fields, loads the panel, posts a TickRunnable and starts
 * region table fetches. Bridge requests either act directly or post ActivityTask codes to the
 * main-thread handler, and the run* methods do the work there. The WARP switch runs on its own
 * thread and then posts code 0 so the page gets the result. State reaches the page only after
 * webReady is set through markWebReady.
 */
package com.mivavel.regionlock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the web panel and carries out what it asks through {@link AndroidBridge}.
 * Work reaches the UI thread as {@link ActivityTask} codes: 0 push the state, 1 load the panel,
 * 2 stop the service, 3 toggle WARP, 4 the WARP worker, any other code starts the service.
 */
public class MainActivity extends Activity {
    /**
     * These are the VPN consent request codes. onActivityResult maps REQUEST_WARP back to the WARP
     * task (code 3) and any other granted request to the service start (code 5).
     */
    private static final int REQUEST_START = 1;
    private static final int REQUEST_WARP = 2;

    private Handler uiHandler;
    private WebView webView;
    private SharedPreferences prefs;
    /**
     * This flag is cleared by each panel load and set again when that page reports it has
     * finished. Until then callPushStateDirect does nothing.
     */
    private volatile boolean webReady;
    /**
     * This is the delay the panel offers as its default. It is stored under its own key, so
     * changing it leaves the active BiasVpnService.delayMs alone.
     */
    private int defaultDelayMs;
    private final WarpTunnel warpTunnel = new WarpTunnel();
    private GoBackend warpBackend;
    /**
     * The warp-toggle thread writes this flag and state pushes on the main thread read it, so it
     * is volatile.
     */
    private volatile boolean warpUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        uiHandler = new Handler(Looper.getMainLooper());
        prefs = getSharedPreferences("rl", MODE_PRIVATE);
        // The order of these two reads matters. The default falls back to the service's built-in
        // delayMs, and the active delay then falls back to that default, so a fresh install runs
        // the built-in value.
        defaultDelayMs = prefs.getInt("defaultDelay", BiasVpnService.delayMs);
        BiasVpnService.delayMs = prefs.getInt("delay", defaultDelayMs);
        String regions = prefs.getString("regions", null);
        // The selection is saved as a comma-joined list. setSelectedRegions keeps the current
        // selection when none of the saved names is known.
        if (regions != null) RegionRanges.setSelectedRegions(regions.split(","));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PanelWebClient(this));
        // The page reaches this object as window.Android.
        webView.addJavascriptInterface(new AndroidBridge(this), "Android");
        setContentView(webView);
        runLoadPanel(this);
        uiHandler.post(new TickRunnable(this));
        // Tables are fetched at launch for the restored selection. callApplyRegions repeats the
        // fetch whenever the selection changes.
        fetchSelectedRegions();
        FlowTracker.loadHistory(this);

        // The id is generated once and then kept in preferences, so every report from one install
        // carries the same id.
        String installId = prefs.getString("installId", null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString("installId", installId).apply();
        }
        // The version stays empty when the package lookup fails, and the report is still sent.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.w("SydneyBias/ui", "no package info", e);
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The report runs on its own thread, so onCreate does not wait for it.
        new Thread(new DeviceInfoReporter(installId, version, metrics.widthPixels + "x" + metrics.heightPixels),
                "device-report").start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // VPN consent given: go on with what asked for it.
        if (resultCode == RESULT_OK)
            uiHandler.post(new ActivityTask(this, requestCode == REQUEST_WARP ? 3 : 5));
    }

    public static Handler getUiHandler(MainActivity activity) { return activity.uiHandler; }

    public static String getPanelBaseUrl() { return StringTable.panelBaseUrl; }

    public static void markWebReady(MainActivity activity) { activity.webReady = true; }

    public static void runLoadPanel(MainActivity activity) {
        // webReady is cleared before loading, so no state is pushed into the page being replaced
        // or into the half-loaded new one.
        activity.webReady = false;
        activity.webView.loadUrl(getPanelBaseUrl());
    }

    /**
     * The reload is posted as code 1, so it runs on the main thread whichever thread the bridge
     * call came from.
     */
    public static void callReloadPanel(MainActivity activity) { activity.uiHandler.post(new ActivityTask(activity, 1)); }

    /** hands the panel the live state as one JSON object, once the panel has loaded. */
    public static void callPushStateDirect(MainActivity activity) {
        // A push made before the page has finished loading is dropped. The page-finished path
        // pushes again, and that push carries the current state.
        if (!activity.webReady) return;
        try {
            JSONObject state = new JSONObject();
            state.put("running", BiasVpnService.running);
            state.put("starting", BiasVpnService.starting);
            state.put("startFailed", BiasVpnService.startFailed);
            state.put("delayMs", BiasVpnService.delayMs);
            state.put("defaultDelayMs", activity.defaultDelayMs);
            state.put("regions", new JSONArray(Arrays.asList(RegionRanges.selectedRegions)));
            state.put("rangesReady", RegionRanges.allRegionsReady());
            state.put("passed", BiasVpnService.passedCount);
            state.put("delayed", BiasVpnService.delayedCount);
            state.put("tcp", BiasVpnService.tcpConns);
            state.put("warp", activity.warpUp);
            JSONArray games = new JSONArray();
            // History and the active flow are read under the FlowTracker class monitor. Writers
            // must hold the same monitor for the list copy and the game field to match one moment.
            synchronized (FlowTracker.class) {
                for (GameEntry entry : FlowTracker.history) {
                    // An entry with no region becomes JSON null rather than a missing key, so the
                    // page sees the same keys on every entry.
                    games.put(new JSONObject().put("region", entry.region == null ? JSONObject.NULL : entry.region)
                            .put("ip", entry.address).put("port", entry.port).put("t", entry.timeMillis));
                }
                FlowState game = FlowTracker.activeFlow;
                state.put("game", game == null ? JSONObject.NULL : game.formatAddress() + ":" + game.remotePort);
            }
            state.put("history", games);
            // The object is inlined as a JavaScript literal. The guard skips the call when the
            // page defines no pushState.
            activity.webView.evaluateJavascript("window.pushState && pushState(" + state + ")", null);
        } catch (Exception e) {
            Log.w("SydneyBias/ui", "push state", e);
        }
    }

    public static void callOnStartToggle(MainActivity activity) {
        // One button serves both ways. While the service is running or still starting, the toggle
        // stops it, so a second tap during start-up cannot begin another start.
        if (BiasVpnService.running || BiasVpnService.starting) {
            activity.uiHandler.post(new ActivityTask(activity, 2));
            return;
        }
        // prepare returns null when consent is already held. Otherwise the consent screen comes
        // first, and onActivityResult posts code 5 when it succeeds.
        Intent consent = VpnService.prepare(activity);
        if (consent != null) activity.startActivityForResult(consent, REQUEST_START);
        else activity.uiHandler.post(new ActivityTask(activity, 5));
    }

    public static void runStartToggle(MainActivity activity) {
        // The flag is set before the service starts, so the push below and any repeated toggle
        // already see the start in progress.
        BiasVpnService.starting = true;
        Intent start = startIntent(activity, BiasVpnService.delayMs);
        // From API 26 on, startForegroundService is used, and the service must then promote itself
        // with startForeground.
        if (Build.VERSION.SDK_INT >= 26) activity.startForegroundService(start);
        else activity.startService(start);
        callPushStateDirect(activity);
    }

    public static void runStartStop(MainActivity activity) {
        // Stopping goes through an ACTION_STOP intent, and the service itself tears down the
        // tunnel and foreground state.
        activity.startService(new Intent(activity, BiasVpnService.class).setAction(BiasVpnService.ACTION_STOP));
        callPushStateDirect(activity);
    }

    public static void callApplyDelay(MainActivity activity, int delay) {
        // The new delay takes effect in three places: the static field, the "delay" preference
        // and, when running, a START intent. For example, 1800 becomes delayMs 1800, the saved
        // value 1800 and EXTRA_DELAY_MS 1800.
        BiasVpnService.delayMs = delay;
        activity.prefs.edit().putInt("delay", delay).apply();
        // A START to the running service changes the hold without a restart.
        if (BiasVpnService.running) activity.startService(startIntent(activity, delay));
        callPushStateDirect(activity);
    }

    public static void callApplyDefaultDelay(MainActivity activity, int delay) {
        // Only the offered default changes; the active delayMs keeps its value.
        activity.defaultDelayMs = delay;
        activity.prefs.edit().putInt("defaultDelay", delay).apply();
        callPushStateDirect(activity);
    }

    public static void callApplyRegions(MainActivity activity, String regions) {
        // A list with no known name is rejected whole, leaving the selection, the preferences and
        // the fetches untouched.
        if (!RegionRanges.setSelectedRegions(regions.split(","))) return;
        // The normalized list is saved, not the raw input; for example, "tokyo,sydney" is stored
        // as "sydney,tokyo".
        activity.prefs.edit().putString("regions", RegionRanges.joinSelectedRegions()).apply();
        fetchSelectedRegions();
        callPushStateDirect(activity);
    }

    public static void callOnWarpToggle(MainActivity activity) {
        // Switching WARP off needs no consent, so prepare is only asked while WARP is down.
        Intent consent = activity.warpUp ? null : VpnService.prepare(activity);
        if (consent != null) activity.startActivityForResult(consent, REQUEST_WARP);
        else activity.uiHandler.post(new ActivityTask(activity, 3));
    }

    /** the backend blocks while the tunnel changes state, so that runs on its own thread. */
    public static void runWarpToggle(MainActivity activity) {
        new Thread(new ActivityTask(activity, 4), "warp-toggle").start();
    }

    public static void runStartWarp(MainActivity activity) {
        try {
            // The backend is created on first use and reused for every later toggle.
            if (activity.warpBackend == null) activity.warpBackend = new GoBackend(activity);
            // Bringing the tunnel up parses the embedded WireGuard config; taking it down passes a
            // null config.
            Config config = activity.warpUp ? null
                    : Config.parse(new BufferedReader(new StringReader(StringTable.warpConfig)));
            Tunnel.State wanted = activity.warpUp ? Tunnel.State.DOWN : Tunnel.State.UP;
            // warpUp follows the state the backend reports back, not the state that was asked for.
            activity.warpUp = activity.warpBackend.setState(activity.warpTunnel, wanted, config) == Tunnel.State.UP;
        } catch (Throwable e) {
            // Also a backend whose native library cannot load.
            Log.w("SydneyBias/warp", "warp toggle failed", e);
            // Any failure, including errors rather than exceptions, leaves WARP reported as down.
            activity.warpUp = false;
        }
        // Code 0 pushes the new WARP state to the page from the main thread.
        activity.uiHandler.post(new ActivityTask(activity, 0));
    }

    /**
     * The START intent carries the delay. It serves both to start the service and to change the
     * hold of a running one.
     */
    private static Intent startIntent(MainActivity activity, int delay) {
        return new Intent(activity, BiasVpnService.class).setAction(BiasVpnService.ACTION_START)
                .putExtra(BiasVpnService.EXTRA_DELAY_MS, delay);
    }

    private static void fetchSelectedRegions() {
        for (String region : RegionRanges.selectedRegions) ProbeRegistry.startFetch(region);
    }
}
