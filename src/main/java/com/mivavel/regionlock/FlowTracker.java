/*
 * Detects a game session from the shape of its traffic. Each packet passed to recordPacket adds
 * its arrival time to a 128-slot ring for that address and port. A rate above 15 packets per
 * second held for 10 seconds marks the flow active. Only one flow is active at a time, and
 * detecting a new one resets the old one. Detection looks up the region of the address, prepends
 * an entry to a history capped at ten and writes the whole history as JSON to shared preferences.
 * Idle flows are pruned from inside recordPacket at most every 5 seconds.
 */
package com.mivavel.regionlock;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game-flow detection from traffic shape: a flow to one remote endpoint that
 * keeps a high packet rate for long enough is marked as a game, and detected
 * games are kept in a short history in shared preferences.
 */
public abstract class FlowTracker {
    /**
     * Only arrival times newer than now minus this window stay in the ring when the rate is
     * computed.
     */
    private static final long BURST_WINDOW_MILLIS = 2_000;
    /** packet rate above which a flow counts as a burst. */
    private static final double BURST_PPS_THRESHOLD = 15.0;
    /**
     * The rate must stay above the threshold this long, counted from burstStartMillis, before the
     * flow is marked as a game.
     */
    private static final long BURST_MIN_SUSTAIN_MILLIS = 10_000;
    /** no further packets at all this long = we treat the game as gone. */
    private static final long IDLE_TIMEOUT_MILLIS = 30_000;
    private static final long PRUNE_INTERVAL_MILLIS = 5_000;
    /**
     * The history keeps the newest entries, both when loading and after each detection.
     */
    private static final int MAX_HISTORY = 10;

    /**
     * Keyed by the unsigned address shifted left 16 bits OR'd with the port, so each address and
     * port pair gets its own key.
     */
    public static final HashMap<Long, FlowState> flows = new HashMap<>();
    /** the flow currently marked as a game, if any. */
    public static FlowState activeFlow;
    public static long lastPruneMillis;
    public static final ArrayList<GameEntry> history = new ArrayList<>();
    /**
     * Set before reading, so an empty, missing or unreadable stored history is not retried later.
     */
    public static volatile boolean historyLoaded;

    /**
     * Runs only once per process. recordPacket calls it under the class lock. An entry whose "r"
     * is absent or null gets a null region, and loading stops once ten entries are held.
     */
    public static void loadHistory(ContextWrapper context) {
        if (historyLoaded)
            return;
        historyLoaded = true;
        try {
            String stored = context.getSharedPreferences("rl", Context.MODE_PRIVATE).getString("games", null);
            if (stored == null || stored.isEmpty())
                return;
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length() && history.size() < MAX_HISTORY; i++) {
                JSONObject object = array.getJSONObject(i);
                String region = object.isNull("r") ? null : object.getString("r");
                history.add(
                        new GameEntry(region, object.getString("i"), object.getInt("p"), object.getLong("t")));
            }
        } catch (Exception e) {
            // A malformed entry stops loading, but entries added before it are kept.
            Log.w("SydneyBias/game", "could not load history", e);
        }
    }

    /** records one packet to the given remote endpoint and updates game detection. */
    public static synchronized void recordPacket(BiasVpnService context, int remoteAddress, int remotePort) {
        long now = System.currentTimeMillis();
        loadHistory(context);
        long key = ((long) remoteAddress & 0xFFFFFFFFL) << 16 | (remotePort & 0xFFFF);

        FlowState flow = flows.get(key);
        if (flow == null) {
            flow = new FlowState(remoteAddress, remotePort);
            flows.put(key, flow);
        }
        // A new flow starts with lastSeenMillis 0, so its first packet also takes this branch. Any
        // flow silent for 30 seconds starts over with an empty ring and no streak.
        if (now - flow.lastSeenMillis >= IDLE_TIMEOUT_MILLIS) {
            if (flow.active) {
                Log.i("SydneyBias/game", "game ended (idle, flow resumed): " + flow.formatAddress() + ":" + flow.remotePort);
                if (activeFlow == flow)
                    activeFlow = null;
            }
            flow.active = false;
            flow.burstStartMillis = 0;
            flow.ringStart = 0;
            flow.ringCount = 0;
        }
        flow.lastSeenMillis = now;

        // Until the ring is full, the time is appended after the newest slot. Once full, the
        // oldest slot is overwritten and the start advances.
        if (flow.ringCount < flow.packetTimes.length) {
            flow.packetTimes[(flow.ringStart + flow.ringCount) % flow.packetTimes.length] = now;
            flow.ringCount++;
        } else {
            flow.packetTimes[flow.ringStart] = now;
            flow.ringStart = (flow.ringStart + 1) % flow.packetTimes.length;
        }

        long windowStart = now - BURST_WINDOW_MILLIS;
        // The packet just stored has time now, so at least one entry always survives this
        // trimming.
        while (flow.ringCount > 0 && flow.packetTimes[flow.ringStart] < windowStart) {
            flow.ringStart = (flow.ringStart + 1) % flow.packetTimes.length;
            flow.ringCount--;
        }

        // Span from the oldest kept packet to now. With a single packet it is 0, and the rate
        // stays 0 unless the ring is full.
        long spanMillis = now - flow.packetTimes[flow.ringStart];
        // Spans under 500 ms give a rate of 0 unless all 128 slots are filled, so a few close
        // packets cannot spike it. For example, 40 packets over 2000 ms is 20 pps, which counts
        // as a burst.
        double pps = spanMillis >= 500 || flow.ringCount == flow.packetTimes.length
                ? (flow.ringCount * 1000.0) / spanMillis : 0;

        // The streak start is set once. After a flow is active, dropping below the threshold does
        // not clear it, because only inactive flows reset burstStartMillis.
        if (pps > BURST_PPS_THRESHOLD) {
            if (flow.burstStartMillis == 0)
                flow.burstStartMillis = now;
            if (!flow.active && (now - flow.burstStartMillis) >= BURST_MIN_SUSTAIN_MILLIS)
                markGameDetected(context, flow, remoteAddress, now);
        } else if (!flow.active) {
            flow.burstStartMillis = 0;
        }

        // lastPruneMillis is shared by all flows, so pruning runs at most once per interval
        // whoever sends the packet.
        if (now - lastPruneMillis >= PRUNE_INTERVAL_MILLIS) {
            lastPruneMillis = now;
            pruneIdle(now);
        }
    }

    /**
     * Called under recordPacket's lock. The region is the first name in regionNames whose table
     * matches the address. It stays null when no table matches, for example before any prefixes
     * are installed.
     */
    public static void markGameDetected(BiasVpnService context, FlowState flow, int remoteAddress, long now) {
        flow.active = true;
        if (activeFlow != null && activeFlow != flow) {
            // reset the previously active flow
            activeFlow.active = false;
            activeFlow.burstStartMillis = 0;
            activeFlow.ringStart = 0;
            activeFlow.ringCount = 0;
        }
        activeFlow = flow;

        long addressUnsigned = remoteAddress & 0xFFFFFFFFL;
        String region = null;
        for (String name : RegionRanges.regionNames) {
            if (RegionRanges.getTable(name).matchesAddress(addressUnsigned)) {
                region = name;
                break;
            }
        }

        // Newest first, so trimming from the end drops the oldest entries.
        history.add(0, new GameEntry(region, flow.formatAddress(), flow.remotePort, now));
        while (history.size() > MAX_HISTORY)
            history.remove(history.size() - 1);
        try {
            JSONArray array = new JSONArray();
            for (GameEntry entry : history) {
                JSONObject object = new JSONObject();
                // Leaving out "r" for a null region is what loadHistory reads back as null through
                // isNull.
                if (entry.region != null)
                    object.put("r", entry.region);
                object.put("i", entry.address);
                object.put("p", entry.port);
                object.put("t", entry.timeMillis);
                array.put(object);
            }
            // apply() writes asynchronously, so a save error may not reach this catch.
            context.getSharedPreferences("rl", Context.MODE_PRIVATE).edit().putString("games", array.toString()).apply();
        } catch (Exception e) {
            Log.w("SydneyBias/game", "could not save history", e);
        }
        Log.i("SydneyBias/game", "game detected: " + (region == null ? "unknown" : region) + " " + flow.formatAddress() + ":" + flow.remotePort);
    }

    /**
     * Ends the active flow after 30 seconds of silence. It then removes every other flow silent
     * for more than 60 seconds. Because activeFlow is cleared first, a flow that just ended can be
     * removed in the same pass.
     */
    public static void pruneIdle(long now) {
        if (activeFlow != null && now - activeFlow.lastSeenMillis >= IDLE_TIMEOUT_MILLIS) {
            Log.i("SydneyBias/game", "game ended (idle): " + activeFlow.formatAddress() + ":" + activeFlow.remotePort);
            activeFlow.active = false;
            activeFlow.burstStartMillis = 0;
            activeFlow.ringStart = 0;
            activeFlow.ringCount = 0;
            activeFlow = null;
        }
        Iterator<Map.Entry<Long, FlowState>> iterator = flows.entrySet().iterator();
        while (iterator.hasNext()) {
            FlowState flow = iterator.next().getValue();
            if (flow != activeFlow && now - flow.lastSeenMillis > IDLE_TIMEOUT_MILLIS * 2)
                iterator.remove();
        }
    }
}
