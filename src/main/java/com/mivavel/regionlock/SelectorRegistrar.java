/*
 * Registers a session's socket channel with a selector and stores the returned key on the session.
 * It runs as a task, and the interest set depends on hasPending: connect interest when false, read
 * or read+write interest when true.
 */
package com.mivavel.regionlock;

import android.util.Log;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public final class SelectorRegistrar implements Runnable
{
    public final TunnelSession session;
    public final SocketChannel channel;
    public final boolean hasPending;
    public final Selector selector;

    public SelectorRegistrar(final TunnelSession session, final SocketChannel channel, final boolean hasPending, final Selector selector)
    {
        this.session = session;
        this.channel = channel;
        this.hasPending = hasPending;
        this.selector = selector;
    }

    @Override
    public final void run()
    {
        try
        {
            // A channel closed before this task runs is skipped, so session.selectionKey stays
            // unset.
            if (channel.isOpen())
            {
                int ops;
                if (hasPending)
                {
                    // writeLock is the lock writeUpstream holds while filling pendingWrite, so the
                    // write-interest decision matches the buffer's state at that moment.
                    synchronized (session.writeLock)
                    {
                        ops = session.pendingWrite.hasRemaining()
                            ? (SelectionKey.OP_READ | SelectionKey.OP_WRITE)
                            : SelectionKey.OP_READ;
                    }
                }
                else
                {
                    ops = SelectionKey.OP_CONNECT;
                }
                session.selectionKey = channel.register(selector, ops, session);
            }
        }
        catch (final Exception e)
        {
            // A register failure, such as a closed selector, is only logged, and the session gets
            // no key.
            Log.w("", "tcp register", e);
        }
    }
}
