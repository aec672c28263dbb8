/*
 * Relays one TCP flow between the tun device and a real SocketChannel. Segments read from the tun
 * enter through handleFrame, which forwards their payload with writeUpstream and acknowledges it
 * with sendControl. Selector events drive completeConnect, readChannel and writePending, and data
 * read from the socket goes back to the tun as hand-built IPv4/TCP packets. Shared state is split
 * across three locks: sequenceLock guards sndNext and rcvNext, writeLock guards pendingWrite and
 * connected, and tunOut's monitor guards tun writes.
 */
package com.mivavel.regionlock;

import android.util.Log;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public final class TunnelSession
{
    public final int sourceAddr;
    public final int sourcePort;
    public final int destAddr;
    public final int destPort;
    public final FileOutputStream tunOut;
    public final Object sequenceLock = new Object();
    public SocketChannel channel;
    /**
     * Next sequence number sent toward the tun, kept as an unsigned 32-bit value in a long and
     * started at a random value by the constructor.
     */
    public long sndNext;
    /**
     * Next sequence number expected from the tun side; handleFrame compares each incoming seq with
     * it.
     */
    public long rcvNext;
    public boolean inputClosed = false;
    public final Object writeLock = new Object();
    /**
     * Upstream bytes still to be written to the socket, kept in read mode so position-to-limit is
     * the backlog.
     */
    public ByteBuffer pendingWrite = ByteBuffer.allocate(0);
    public volatile SelectionKey selectionKey;
    public volatile boolean connected = false;
    public volatile boolean closed = false;
    /**
     * When set, its service receives SelectorTask objects from queuePending and closeSession.
     */
    public ServiceCallback selectorHolder;
    public long lastActivity;

    public TunnelSession(final int sourceAddr, final int sourcePort, final int destAddr, final int destPort, final FileOutputStream tunOut)
    {
        this.sourceAddr = sourceAddr;
        this.sourcePort = sourcePort;
        this.destAddr = destAddr;
        this.destPort = destPort;
        this.tunOut = tunOut;
        this.sndNext = (long) (Math.random() * Integer.MAX_VALUE);
        this.lastActivity = System.currentTimeMillis();
    }

    // Builds an IPv4/TCP packet travelling from the remote end back into the tunnel.
    public final byte[] buildPacket(final byte[] payload, final int flags, final int payloadLen)
    {
        // No TCP options are written, so the header is 20 bytes; 100 payload bytes give a tcpLen
        // of 120 and a 140-byte packet.
        final int headerLen = 20;
        final int tcpLen = headerLen + payloadLen;
        final int totalLen = 20 + tcpLen;
        final byte[] packet = new byte[totalLen];
        RegionRanges.writeIpv4Header(totalLen, 6, this.destAddr, this.sourceAddr, packet);
        // The ports are swapped relative to the flow: destPort fills the TCP source-port field and
        // sourcePort the destination-port field.
        packet[20] = (byte) (this.destPort >>> 8);
        packet[21] = (byte) this.destPort;
        packet[22] = (byte) (this.sourcePort >>> 8);
        packet[23] = (byte) this.sourcePort;
        packet[24] = (byte) (this.sndNext >>> 24);
        packet[25] = (byte) (this.sndNext >>> 16);
        packet[26] = (byte) (this.sndNext >>> 8);
        packet[27] = (byte) this.sndNext;
        packet[28] = (byte) (this.rcvNext >>> 24);
        packet[29] = (byte) (this.rcvNext >>> 16);
        packet[30] = (byte) (this.rcvNext >>> 8);
        packet[31] = (byte) this.rcvNext;
        // Data offset is counted in 32-bit words in the high nibble: 20/4 = 5, giving 0x50.
        packet[32] = (byte) ((headerLen / 4) << 4);
        // Standard TCP flag bits; callers pass 16 (ACK), 17 (FIN+ACK), 24 (PSH+ACK) and 4 (RST).
        packet[33] = (byte) flags;
        // Advertised window fixed at 65535.
        packet[34] = (byte) 0xFF;
        packet[35] = (byte) 0xFF;
        packet[36] = 0;
        packet[37] = 0;
        packet[38] = 0;
        packet[39] = 0;
        if (payloadLen > 0)
        {
            System.arraycopy(payload, 0, packet, 40, payloadLen);
        }
        // Computed last, once the header and payload are in place; the checksum field is zero at
        // this point.
        final int tcpChecksum = RegionRanges.checksum(this.destAddr, this.sourceAddr, 6, tcpLen, packet);
        packet[36] = (byte) (tcpChecksum >>> 8);
        packet[37] = (byte) tcpChecksum;
        return packet;
    }

    public final void handleFrame(final byte[] packet, final int payloadOffset, final int payloadLen, final long seq, final int flags)
    {
        this.lastActivity = System.currentTimeMillis();
        // RST (bit 4) closes the session at once, and any payload or FIN in the same segment is
        // ignored.
        if ((flags & 4) != 0)
        {
            closeSession();
            return;
        }
        if (payloadLen > 0)
        {
            boolean inOrder;
            synchronized (this.sequenceLock)
            {
                inOrder = seq == this.rcvNext;
            }
            if (!inOrder)
            {
                // Out-of-order or repeated data is dropped, and an ACK carrying the unchanged
                // rcvNext is sent back.
                sendControl(16);
            }
            else
            {
                int pending;
                synchronized (this.writeLock)
                {
                    pending = this.pendingWrite.remaining();
                }
                // Back-pressure: with 256 KiB (262144 bytes) already queued, the segment is
                // dropped and rcvNext stays put, so the sender must resend it.
                if (pending >= 262144)
                {
                    sendControl(16);
                    return;
                }
                // When the session is closed or the write fails, rcvNext is left as is and no ACK
                // is sent.
                if (!writeUpstream(packet, payloadOffset, payloadLen))
                {
                    return;
                }
                synchronized (this.sequenceLock)
                {
                    // Wraps at 2^32; for example, rcvNext 0xFFFFFFF0 plus 32 bytes gives 0x10.
                    this.rcvNext = (this.rcvNext + payloadLen) & 0xFFFFFFFFL;
                }
                sendControl(16);
            }
        }
        // A FIN uses one sequence number, so it is acknowledged at rcvNext+1, after any payload in
        // the same segment. shutdownOutput then passes the half-close to the remote socket.
        if ((flags & 1) != 0)
        {
            synchronized (this.sequenceLock)
            {
                this.rcvNext = (this.rcvNext + 1) & 0xFFFFFFFFL;
            }
            sendControl(16);
            try
            {
                if (this.channel != null)
                {
                    this.channel.shutdownOutput();
                }
            }
            catch (final Exception ignored)
            {
            }
            this.inputClosed = true;
        }
    }

    /**
     * Runs on connect readiness. Setting connected under writeLock means writeUpstream either sees
     * it and writes directly, or has queued beforehand, and the write interest added here then
     * drains that queue.
     */
    public final void completeConnect()
    {
        try
        {
            if (this.channel.finishConnect())
            {
                int ops;
                synchronized (this.writeLock)
                {
                    ops = SelectionKey.OP_READ;
                    this.connected = true;
                    if (this.pendingWrite.hasRemaining())
                    {
                        ops |= SelectionKey.OP_WRITE;
                    }
                }
                this.selectionKey.interestOps(ops);
            }
        }
        catch (final Exception e)
        {
            Log.w("", "finishConnect", e);
            // A failed connect is reported to the tun as RST before the session closes.
            sendControl(4);
            closeSession();
        }
    }

    public final void readChannel()
    {
        this.lastActivity = System.currentTimeMillis();
        // At most 1400 payload bytes per read keep each built packet within 1440 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(1400);
        try
        {
            final int count = this.channel.read(buffer);
            // End of stream: a FIN+ACK (17) is sent and sndNext advances by one for the FIN, then
            // read interest is cleared so the selector stops reporting the closed input.
            if (count < 0)
            {
                byte[] packet;
                synchronized (this.sequenceLock)
                {
                    packet = buildPacket(null, 17, 0);
                    this.sndNext = (this.sndNext + 1) & 0xFFFFFFFFL;
                }
                writeTunnel(packet);
                this.inputClosed = true;
                try
                {
                    this.channel.shutdownInput();
                }
                catch (final Exception ignored)
                {
                }
                if (this.selectionKey != null && this.selectionKey.isValid())
                {
                    this.selectionKey.interestOps(this.selectionKey.interestOps() & (~SelectionKey.OP_READ));
                }
            }
            else if (count == 0)
            {
                return;
            }
            else
            {
                buffer.flip();
                final byte[] data = new byte[count];
                buffer.get(data);
                byte[] packet;
                // Building the packet and advancing sndNext under one lock keeps two packets from
                // reusing one sequence number.
                synchronized (this.sequenceLock)
                {
                    packet = buildPacket(data, 24, count);
                    this.sndNext = (this.sndNext + count) & 0xFFFFFFFFL;
                }
                writeTunnel(packet);
            }
        }
        catch (final ClosedChannelException e)
        {
            closeSession();
        }
        catch (final Exception e)
        {
            Log.w("", "onReadable", e);
            closeSession();
        }
    }

    /**
     * Drains pendingWrite on write readiness; once it is empty, OP_WRITE is cleared so the
     * selector stops reporting an always-writable socket.
     */
    public final void writePending()
    {
        if (this.selectionKey == null || !this.selectionKey.isValid())
        {
            return;
        }
        try
        {
            boolean hasRemaining;
            synchronized (this.writeLock)
            {
                if (this.pendingWrite.hasRemaining())
                {
                    this.channel.write(this.pendingWrite);
                }
                hasRemaining = this.pendingWrite.hasRemaining();
            }
            if (!hasRemaining)
            {
                this.selectionKey.interestOps(this.selectionKey.interestOps() & (~SelectionKey.OP_WRITE));
            }
        }
        catch (final ClosedChannelException e)
        {
            closeSession();
        }
        catch (final Exception e)
        {
            Log.w("", "onWritable", e);
            closeSession();
        }
    }

    /**
     * Preserves byte order. If the channel is not connected or not open, or older bytes are still
     * queued, the new bytes go behind them; otherwise a direct write is tried and any unwritten
     * tail is queued. It returns false when the session is closed or a write throws.
     */
    public final boolean writeUpstream(final byte[] packet, final int offset, final int length)
    {
        final ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(packet, offset, length);
        buffer.flip();
        if (this.closed)
        {
            return false;
        }
        synchronized (this.writeLock)
        {
            if (!this.connected || !this.channel.isOpen() || this.pendingWrite.hasRemaining())
            {
                queuePending(buffer);
                return true;
            }
            try
            {
                this.channel.write(buffer);
                if (buffer.hasRemaining())
                {
                    queuePending(buffer);
                }
            }
            catch (final ClosedChannelException e)
            {
                closeSession();
                return false;
            }
            catch (final Exception e)
            {
                Log.w("", "write upstream", e);
                closeSession();
                return false;
            }
        }
        return true;
    }

    /**
     * Appends buffer to pendingWrite, and writeUpstream calls it while holding writeLock. compact
     * shifts unread bytes to the front so the in-place path fits. Otherwise capacity grows to the
     * largest of required, 4096 and double the old size: 3000 pending plus 2000 new in a 4096
     * buffer gives 8192.
     */
    public final void queuePending(final ByteBuffer buffer)
    {
        final int required = this.pendingWrite.remaining() + buffer.remaining();
        if (this.pendingWrite.capacity() >= required)
        {
            this.pendingWrite.compact();
            this.pendingWrite.put(buffer);
            this.pendingWrite.flip();
        }
        else
        {
            final int capacity = Math.max(required, Math.max(4096, this.pendingWrite.capacity() * 2));
            final ByteBuffer newBuffer = ByteBuffer.allocate(capacity);
            newBuffer.put(this.pendingWrite);
            newBuffer.put(buffer);
            newBuffer.flip();
            this.pendingWrite = newBuffer;
        }
        if (this.selectorHolder != null)
        {
            this.selectorHolder.service.enqueueSelectorTask(new SelectorTask(this, 2));
        }
    }

    /**
     * Sends a header-only segment at the current sndNext and rcvNext without advancing either.
     */
    public final void sendControl(final int flags)
    {
        byte[] packet;
        synchronized (this.sequenceLock)
        {
            packet = buildPacket(null, flags, 0);
        }
        writeTunnel(packet);
    }

    public final void writeTunnel(final byte[] packet)
    {
        try
        {
            // Locking tunOut keeps packets from concurrent callers whole; a failed write is only
            // logged, and the packet is lost.
            synchronized (this.tunOut)
            {
                this.tunOut.write(packet);
                this.tunOut.flush();
            }
        }
        catch (final Exception e)
        {
            Log.w("", "tun write", e);
        }
    }

    public final void closeSession()
    {
        // inputClosed is set even on repeat calls, and the closed flag makes the rest run only
        // once.
        this.inputClosed = true;
        if (this.closed)
        {
            return;
        }
        this.closed = true;
        if (this.selectionKey != null)
        {
            // Cancelling first stops the selector from dispatching this session again.
            this.selectionKey.cancel();
        }
        final SocketChannel toClose = this.channel;
        if (toClose == null)
        {
            return;
        }
        final ServiceCallback holder = this.selectorHolder;
        if (holder != null)
        {
            // With a holder, the channel close is queued as a SelectorTask rather than done on
            // this thread.
            holder.service.enqueueSelectorTask(new SelectorTask(toClose, 1));
            return;
        }
        try
        {
            toClose.close();
        }
        catch (final Exception ignored)
        {
        }
    }
}
