package com.mivavel.regionlock;

import android.util.Log;

import com.wireguard.android.backend.Tunnel;

/** Minimal WireGuard Tunnel. Just a name + a state callback (we log it). */
public final class WarpTunnel implements Tunnel {
    /**
     * The name is a constant, so every instance reports the same tunnel name.
     */
    @Override public final String getName() { return "warp"; }
    @Override
    public final void onStateChange(Tunnel.State state) {
        Log.i("SydneyBias/warp", "tunnel state: " + state);
    }
}
