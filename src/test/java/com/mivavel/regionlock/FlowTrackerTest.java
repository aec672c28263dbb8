package com.mivavel.regionlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's clock is Robolectric's here, so packets are spaced without sleeping. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.mivavel.regionlock")
public class FlowTrackerTest {
    private static final int GAME_IP = 0xCB007105; // 203.0.113.5
    private BiasVpnService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        FlowTracker.flows.clear();
        FlowTracker.history.clear();
        FlowTracker.activeFlow = null;
        FlowTracker.historyLoaded = false;
        for (String region : RegionRanges.regionNames)
            RegionRanges.setPrefixes(region, new long[0]);
        RegionRanges.setPrefixes("tokyo", new long[] { (0xCB007100L << 8) | 24 });
        service = Robolectric.buildService(BiasVpnService.class).create().get();
        prefs = service.getSharedPreferences("rl", Context.MODE_PRIVATE);
    }

    /** sends packets to one endpoint at the given rate for the given time. */
    private void play(int port, int perSecond, long millis) {
        // The step is 1000 / rate ms. At 20 per second a packet goes every 50 ms, so 11 s gives
        // 220 packets. At 10 per second a packet goes every 100 ms.
        for (long t = 0; t < millis; t += 1000 / perSecond) {
            FlowTracker.recordPacket(service, GAME_IP, port);
            ShadowSystemClock.advanceBy(1000 / perSecond, TimeUnit.MILLISECONDS);
        }
    }

    private void storeHistory(int entries) throws Exception {
        JSONArray stored = new JSONArray();
        for (int i = 0; i < entries; i++)
            stored.put(new JSONObject().put("i", "198.51.100." + i).put("p", 9000 + i).put("t", i));
        prefs.edit().putString("games", stored.toString()).commit();
    }

    @Test
    public void sustainedBurstIsSavedAsGameNewestFirst() throws Exception {
        storeHistory(1);
        // Sending 20 packets per second for 11 s is enough for the flow to be marked a game.
        play(9339, 20, 11_000);

        FlowState game = FlowTracker.activeFlow;
        assertEquals(9339, game.remotePort);
        assertEquals("tokyo", FlowTracker.history.get(0).region);
        assertEquals("203.0.113.5", FlowTracker.history.get(0).address);

        FlowTracker.history.clear();
        FlowTracker.historyLoaded = false;
        // Reloading from preferences shows the new game was saved in front of the stored entry.
        // The active flow object is left as it was.
        FlowTracker.loadHistory(service);
        assertEquals(2, FlowTracker.history.size());
        assertEquals(9339, FlowTracker.history.get(0).port);
        assertEquals("198.51.100.0", FlowTracker.history.get(1).address);
        assertNull(FlowTracker.history.get(1).region);
        assertSame(game, FlowTracker.activeFlow);
    }

    @Test
    public void slowFlowIsNoGameAndIdleGameEnds() {
        // At 10 per second the flow is not marked a game, even though it lasts longer than the 11
        // s burst that is.
        play(9339, 10, 15_000);
        assertNull(FlowTracker.activeFlow);
        play(9340, 20, 11_000);
        assertEquals(9340, FlowTracker.activeFlow.remotePort);
        // Back after 30 s of silence: the game has ended and 5 s of burst do not mark it again.
        ShadowSystemClock.advanceBy(30, TimeUnit.SECONDS);
        play(9340, 20, 5_000);
        assertNull(FlowTracker.activeFlow);
        // Only the first detection was recorded.
        assertEquals(1, FlowTracker.history.size());
    }

    @Test
    public void historyKeepsTheTenNewest() throws Exception {
        storeHistory(10);
        play(9339, 20, 11_000);
        assertEquals(10, FlowTracker.history.size());
        assertEquals(9339, FlowTracker.history.get(0).port);
        assertEquals("198.51.100.8", FlowTracker.history.get(9).address);
        assertEquals(10, new JSONArray(prefs.getString("games", null)).length());
    }
}
