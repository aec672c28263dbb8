package com.mivavel.regionlock;

import java.net.Socket;

/** The running service as a TCP session sees it: protects through it and queues selector tasks on it. */
public final class ServiceCallback implements TunnelCallback {
    public final BiasVpnService service;
    public ServiceCallback(BiasVpnService service) { this.service = service; }
    /**
     * Keeps the session's socket out of the tun so its traffic does not loop back in.
     */
    @Override public final boolean protect(Socket socket) { return service.protect(socket); }
}
