package com.mivavel.regionlock;

import java.net.Socket;

public interface TunnelCallback
{
    /** keeps the socket's traffic out of the tun. */
    boolean protect(Socket socket);
}
