/*
 * Runs an Android VpnService whose tun captures the IPv4 traffic of one allowed application and
 * relays it through protected local sockets. readLoop pulls packets from the tun. TCP goes to a
 * TunnelSession per flow. UDP gets a DatagramChannel flow and is sent at once, unless all selected
 * region ranges are loaded and the destination lies outside them; then it is queued in a
 * DelayQueue that egressLoop drains. selectorLoop owns the Selector: it runs queued registrations,
 * turns replies into IPv4/UDP packets for the tun, and sweeps idle flows; stopEverything and
 * teardownTunnelOnly stop all three workers and close every flow.
 */
package com.mivavel.regionlock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import compat.NotificationApi26;
import compat.VpnBuilderApi29;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.DelayQueue;

/**
 * VPN service that routes only Brawl Stars through a local tun.
 *
 * A 5-tuple flow table holds the sockets for every flow:
 *   - UDP flows: UdpFlow (DatagramChannel on the selector)
 *   - TCP: TunnelSession (SocketChannel on the selector)
 *
 * Outbound UDP to a selected region passes straight through; other outbound UDP is held
 * for delayMs (at most MAX_EFFECTIVE_DELAY_MS) by the egress thread before it is sent.
 * Once the ranges are loaded, egressLoop sends each held packet when its delay is up.
 */
public class BiasVpnService extends VpnService {

    private static final String TAG = "SydneyBias";

    /**
     * Upper bound on the hold applied to a delayed UDP packet; handleUdp uses the smaller of this
     * and delayMs.
     */
    static final int  MAX_EFFECTIVE_DELAY_MS = 2000;
    static final String ACTION_START = "com.mivavel.regionlock.START";
    static final String ACTION_STOP = "com.mivavel.regionlock.STOP";
    static final String EXTRA_DELAY_MS = "delayMs";
    private static final String TUN_ADDR = "10.111.222.2";
    private static final String BS_PACKAGE = AppConstants.BRAWL_STARS_PACKAGE;

    static volatile boolean startFailed = false; // set true if the tun was never acquired
    /**
     * Hold time for out-of-region UDP, replaced by the delayMs extra of each start intent; a value
     * above MAX_EFFECTIVE_DELAY_MS is capped when used.
     */
    static volatile int  delayMs = 1000;
    static volatile boolean starting = false;
    static volatile boolean running = false;
    /**
     * Reset in startTunnel; tcpConns counts SYNs that opened a session, passedCount and
     * delayedCount count UDP packets sent at once or queued.
     */
    static volatile long tcpConns = 0, passedCount = 0, delayedCount = 0;

    private ParcelFileDescriptor tun;
    private FileInputStream tunIn;
    private FileOutputStream tunOut;
    /**
     * Raw descriptor number of the tun, handed to TunPoll.waitReadable by readLoop; -1 until
     * startTunnel sets it.
     */
    private int tunRawFd = -1;
    private Selector selector;
    private Thread readerThread, selectorThread, egressThread, startThread;
    /**
     * Set by teardownTunnelOnly and checked by every worker loop; startTunnel clears it before
     * establishing.
     */
    private volatile boolean stop = false;

    /** UDP: flow key from key5(srcIp, srcPort, dstIp, dstPort) -> UdpFlow */
    private final ConcurrentHashMap<Long, UdpFlow> udpFlows = new ConcurrentHashMap<>();
    /** TCP: flow key from key5(srcIp, srcPort, dstIp, dstPort) -> TunnelSession */
    private final ConcurrentHashMap<Long, TunnelSession> tcpConnMap = new ConcurrentHashMap<>();

    /** Packets waiting out their delay window */
    private final DelayQueue<DelayedPacket> delayQ = new DelayQueue<>();

    /**
     * Selector-thread-only registration queue. Every channel.register() is dispatched here so
     * a registration from readLoop or egressLoop never races the selector's select().
     */
    private final ConcurrentLinkedQueue<Runnable> regQueue = new ConcurrentLinkedQueue<>();
    /**
     * The wakeup makes a blocked select() return so drainRegQueue runs the task now rather than
     * after the select timeout of up to 15 s.
     */
    public void enqueueSelectorTask(final Runnable task) {
        regQueue.add(task);
        selector.wakeup();
    }

    /** Keeps sockets opened for a flow out of the tun. */
    private final TunnelCallback protectHook = socket -> protect(socket);


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the stop action the notification is posted first, then stopEverything removes it and
        // stops the service.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            startForegroundNotif();
            // stopEverything() also calls stopSelf().
            stopEverything();
            return START_NOT_STICKY;
        }
        if (intent != null) {
            // Keeps the current delay when the intent carries no delay extra.
            delayMs  = intent.getIntExtra(EXTRA_DELAY_MS, delayMs);
        }
        startForegroundNotif();

        // A second start while running or starting leaves the existing tunnel untouched and only
        // refreshes delayMs and the notification.
        if (running || startThread != null && startThread.isAlive()) {
            // Already running or still starting: tun, threads, sockets and maps stay as they are.
            return START_STICKY;
        }
        // Establishment sleeps and polls for up to several seconds, so it runs off the main thread
        // that delivers onStartCommand.
        startThread = new Thread(this::startTunnel, "sydney-start");
        startThread.start();
        return START_STICKY;
    }

    private VpnService.Builder buildTun() {
        Builder b = new Builder();
        b.setSession("SydneyBias");
        b.addAddress(TUN_ADDR, 32);
        // A default route sends all IPv4 traffic of the allowed application into the tun.
        b.addRoute("0.0.0.0", 0);
        b.addDnsServer("8.8.8.8");
        b.setMtu(1500);
        // addAllowedApplication throws when the package is not installed; the null return ends
        // establishWithRetry without another attempt.
        try { b.addAllowedApplication(BS_PACKAGE); }
        catch (Exception e) {
            Log.e(TAG, "Brawl Stars not installed; refusing to start", e);
            return null;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            VpnBuilderApi29.configure(b);
        }
        return b;
    }

    // True once an interface carrying TUN_ADDR is up, polled until timeoutMs passes.
    private boolean waitForTunUp(int timeoutMs) {
        // Polls every 100 ms, so a 1500 ms timeout gives about 15 checks; an interrupt during the
        // sleep ends the wait with false.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            try {
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces != null && ifaces.hasMoreElements()) {
                    NetworkInterface ni = ifaces.nextElement();
                    Enumeration<InetAddress> addrs = ni.getInetAddresses();
                    while (addrs.hasMoreElements()) {
                        // The tun address must be present and its interface must report up; an
                        // address on a down interface keeps the poll going.
                        if (TUN_ADDR.equals(addrs.nextElement().getHostAddress()) && ni.isUp()) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "waitForTunUp", e);
            }
            try { Thread.sleep(100); } catch (InterruptedException e) { return false; }
        }
        return false;
    }

    private void startTunnel() {
        // A start while already running only clears the starting flag.
        if (running) { starting = false; return; }

        startFailed = false;
        try {
            stop = false;

            tun = establishWithRetry();
            if (tun == null) {
                Log.e(TAG, "no usable tun after 3 attempts; refusing to run a dead tunnel");
                startFailed = true;
                stopEverything();
                return;
            }
            // Both streams wrap the same descriptor as tun; teardownTunnelOnly closes them after
            // closing tun itself.
            tunIn = new FileInputStream(tun.getFileDescriptor());
            tunOut = new FileOutputStream(tun.getFileDescriptor());
            tunRawFd = tun.getFd();
            selector = Selector.open();
            // Clears the guard so stopEverything runs again for this new run.
            stopped = false;
            running = true;
            tcpConns = 0;
            passedCount = 0; delayedCount = 0;

            // Waits for any thread holding the start gate.
            synchronized (StartGate.class) {}

            // Workers start only after the selector and streams exist, since each loop uses them
            // at once.
            readerThread = new Thread(this::readLoop, "sydney-reader");
            egressThread = new Thread(this::egressLoop, "sydney-egress");
            selectorThread = new Thread(this::selectorLoop, "sydney-selector");
            readerThread.start();
            egressThread.start();
            selectorThread.start();

            Log.i(TAG, "tunnel up, delayMs=" + delayMs + ", regions=" + RegionRanges.joinSelectedRegions());

        } catch (Exception e) {
            Log.e(TAG, "startTunnel", e);
            startFailed = true;
            // On an exception only stopSelf is called; startFailed lets other code see that the
            // start did not succeed.
            stopSelf();
        } finally {
            // starting is cleared on every way out, including the early return after a failed
            // establish.
            starting = false;
        }
    }

    /**
     * Establishes the tun and waits until it is actually up, retrying a few times.
     */
    private ParcelFileDescriptor establishWithRetry() {
        // At most three attempts, ended early once stop is set; worst case is 3 × 1500 ms of
        // waiting plus 2 × 500 ms gaps, about 5.5 s, before null.
        for (int attempt = 1; attempt <= ESTABLISH_ATTEMPTS && !stop; attempt++) {
            Builder b = buildTun();
            if (b == null) { return null; } // BS not installed - designed terminal, no retry
            ParcelFileDescriptor t;
            try {
                t = b.establish();
            } catch (Exception e) {
                Log.w(TAG, "establish attempt " + attempt + " threw", e);
                t = null;
            }
            if (t != null) {
                // The iface may come up only after establish() returns; waitForTunUp waits for it.
                if (waitForTunUp(1500)) {
                    if (attempt > 1) Log.i(TAG, "tun UP on attempt " + attempt);
                    return t;
                }
                Log.w(TAG, "attempt " + attempt + ": tun established but never came UP "
                        + "(route add failed? VpnService slot not yet released)");
                // The descriptor from a failed attempt is closed so it is not held while the next
                // establish() runs.
                try { t.close(); } catch (Exception ignore) {}
            } else {
                Log.w(TAG, "attempt " + attempt + ": establish() returned null");
            }
            if (attempt < ESTABLISH_ATTEMPTS) {
                // An interrupt during the gap gives up with null rather than trying again.
                try { Thread.sleep(ESTABLISH_RETRY_GAP_MS); } catch (InterruptedException ie) { return null; }
            }
        }
        return null;
    }

    private static final int ESTABLISH_ATTEMPTS = 3;
    private static final int ESTABLISH_RETRY_GAP_MS = 500;

    /** Keeps stopEverything() from running twice. */
    private volatile boolean stopped = false;
    /** Idle-flow cleanupIdle() timestamp. */
    private long lastCleanup = 0;

    /** How often the selector thread runs cleanupIdle(). */
    private static final long CLEANUP_INTERVAL_MS = 15_000;


    /** Full stop: tears the tunnel down, leaves the foreground and stops the service. */
    private void stopEverything() {
        // Only the first call proceeds; onDestroy, onRevoke, the stop action and readLoop's
        // failure path can all reach here, and startTunnel clears the flag for a new run.
        if (stopped) return;
        stopped = true;

        teardownTunnelOnly();
        try {
            stopForeground(true);
        } catch (Exception ignore) {}
        stopSelf();
        Log.i(TAG, "tunnel down (service stopped)");
    }

    /**
     * Closes the tun, the worker threads and all flows while the service itself stays alive.
     */
    private void teardownTunnelOnly() {
        // Order matters: flags first, then wake, interrupt and close so each blocked worker
        // returns and sees stop, then the joins.
        stop = true;
        running = false;
        try {
            // Wakes a select() so selectorLoop sees stop without waiting out its 15 s timeout.
            if (selector != null) selector.wakeup();
        } catch (Exception ignore) {}
        // egressLoop blocks in delayQ.take(), which only an interrupt ends while no packet is due.
        try { if (egressThread != null) egressThread.interrupt(); } catch (Exception ignore) {}
        // Closing the tun lets readLoop's poll or read return so it can observe stop.
        try { if (tun != null) tun.close(); } catch (Exception ignore) {}
        tun = null;
        // Each join waits at most 300 ms.
        try { if (readerThread != null) readerThread.join(300); } catch (Exception ignore) {}
        try { if (selectorThread != null) selectorThread.join(300); } catch (Exception ignore) {}
        try { if (egressThread != null) egressThread.join(300); } catch (Exception ignore) {}
        selectorThread = egressThread = readerThread = null;

        // Flow channels are closed only after the workers were given the chance to exit.
        for (UdpFlow f : udpFlows.values()) try { f.channel.close(); } catch (Exception ignore) {}
        udpFlows.clear();
        for (TunnelSession c : tcpConnMap.values()) c.closeSession();
        tcpConnMap.clear();
        // Pending registrations are dropped along with the selector they would register on.
        regQueue.clear();
        try { if (selector != null) selector.close(); } catch (Exception ignore) {}
        selector = null;
        try { if (tunIn != null) tunIn.close(); } catch (Exception ignore) {}
        try { if (tunOut != null) tunOut.close(); } catch (Exception ignore) {}

        // Waits for any thread holding the start gate.
        synchronized (StartGate.class) {}
        // Shared flow records in FlowTracker are cleared under its class lock.
        synchronized (FlowTracker.class) {
            FlowTracker.flows.clear();
            FlowTracker.activeFlow = null;
        }

        Log.i(TAG, "tunnel torn down (service alive)");
    }

    /** Idle-flow sweep based on each flow's last activity. */
    private void cleanupIdle() {
        long now = System.currentTimeMillis();

        for (Map.Entry<Long, UdpFlow> e : udpFlows.entrySet()) {
            UdpFlow f = e.getValue();
            // UDP flows go after 30 s with no send or reply; removing while iterating is allowed
            // by ConcurrentHashMap's weakly consistent iterators.
            if (now - f.lastActivityMillis > 30_000) {
                try { f.channel.close(); } catch (Exception ignore) {}
                udpFlows.remove(e.getKey());
            }
        }
        for (Map.Entry<Long, TunnelSession> e : tcpConnMap.entrySet()) {
            TunnelSession c = e.getValue();
            // Closed connections go after 5 s idle, any connection after 120 s idle.
            if ((c.inputClosed && (now - c.lastActivity) > 5_000)
                    || (now - c.lastActivity) > 120_000) {
                c.closeSession();
                tcpConnMap.remove(e.getKey());
            }
        }
    }

    /**
     * Runs every queued task on the selector thread; a task that throws is logged and the rest
     * still run.
     */
    private void drainRegQueue() {
        Runnable task;
        while ((task = regQueue.poll()) != null) {
            try {
                task.run();
            } catch (Exception e) {
                Log.w(TAG, "drainRegQueue", e);
            }
        }
    }

    private void selectorLoop() {
        // One 64 KiB buffer serves every UDP flow, since only this thread reads channels;
        // handleUdpReadable clears and flips it per datagram.
        ByteBuffer readBuf = ByteBuffer.allocate(65535);
        while (!stop) {
            try {
                // The timeout lets cleanup run every 15 s even when nothing is ready; queued
                // registrations run after every wakeup, before keys are handled.
                int n = selector.select(CLEANUP_INTERVAL_MS);
                drainRegQueue();

                long now = System.currentTimeMillis();
                if (now - lastCleanup >= CLEANUP_INTERVAL_MS) {
                    lastCleanup = now;
                    cleanupIdle();
                }

                // With no ready keys the round ends after registrations and cleanup.
                if (n == 0) continue;

                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    // The selector never empties its selected-key set, so each key is removed
                    // before handling to avoid seeing it again next round.
                    it.remove();
                    if (!key.isValid()) continue;
                    Object att = key.attachment();
                    // UdpFlowKey attachments mark UDP flows and TunnelSession attachments TCP
                    // ones; for TCP one readiness event is handled per round, connect first, then
                    // pending writes, then reads.
                    if (att instanceof UdpFlowKey) {
                        UdpFlowKey fk = (UdpFlowKey) att;
                        handleUdpReadable(key, fk.key, readBuf);
                    } else if (att instanceof TunnelSession) {
                        TunnelSession c = (TunnelSession) att;
                        if (key.isConnectable())      c.completeConnect();
                        else if (key.isWritable())  c.writePending();
                        else if (key.isReadable())  c.readChannel();
                    }
                }
            } catch (Exception e) {
                if (!stop) Log.w(TAG, "selectorLoop", e);
            }
        }
    }

    private void readLoop() {
        // Until every selected region's ranges load, handleUdp passes all UDP through; a fetch is
        // started here for each selected region.
        if (!RegionRanges.allRegionsReady()) {
            Log.i(TAG, "ranges not loaded yet; passing all through until they arrive");
            for (String region : RegionRanges.selectedRegions) {
                ProbeRegistry.startFetch(region);
            }
        }
        byte[] buf = new byte[32767];
        while (!stop) {
            try {
                // A negative result is an error unless teardown set stop; zero means no packet is
                // ready and the loop checks stop again.
                int ready = TunPoll.waitReadable(tunRawFd);
                if (ready < 0) {
                    if (stop) return;
                    throw new IOException("poll on tun fd failed");
                }
                if (ready == 0) continue;
                int len = tunIn.read(buf);
                if (len <= 0) continue;
                // The high nibble of byte 0 is the IP version and the low nibble the header length
                // in 32-bit words: 0x45 gives version 4 and 5 × 4 = 20 bytes.
                byte b0 = buf[0];
                if (((b0 & 0xF0) >>> 4) != 4) continue; // IPv4 only
                int ipHl = (b0 & 0x0F) * 4;
                if (ipHl < 20 || len < ipHl) continue;
                // Byte 9 is the protocol: 17 is UDP, needing an 8-byte header, and 6 is TCP,
                // needing at least 20; other protocols are dropped.
                int proto = buf[9] & 0xFF;
                if (proto == 17) {
                    if (len >= ipHl + 8) handleUdp(buf, len, ipHl);
                } else if (proto == 6 && len >= ipHl + 20) {
                    handleTcp(buf, len, ipHl);
                }
            } catch (IOException e) {
                if (stop) return;
                Log.e(TAG, "readLoop io; tearing down (tun unusable)", e);
                // stopEverything joins this reader thread, so it runs on a new thread while this
                // one returns.
                new Thread(this::stopEverything, "sydney-stop").start();
                return;
            } catch (Exception e) {
                if (!stop) Log.w(TAG, "readLoop packet", e);
            }
        }
    }

    private void handleTcp(byte[] pkt, int len, int ipHl) {
        // Addresses sit at bytes 12 and 16 of the IP header, ports at the start of the TCP header,
        // and the sequence number four bytes after them.
        int sip = RegionRanges.readUint32(pkt, 12);
        int dip = RegionRanges.readUint32(pkt, 16);
        int sp  = RegionRanges.readUint16(pkt, ipHl);
        int dp  = RegionRanges.readUint16(pkt, ipHl + 2);
        long seq = RegionRanges.readUint32(pkt, ipHl + 4) & 0xFFFFFFFFL;
        // Data offset is the high nibble of TCP byte 12 in 32-bit words; 0x50 gives 20, so a
        // 40-byte packet with a 20-byte IP header has no payload.
        int tcpHl = ((pkt[ipHl + 12] & 0xF0) >>> 4) * 4;
        if (tcpHl < 20) return;
        int payloadOff = ipHl + tcpHl;
        if (len < payloadOff) return;
        byte flags = pkt[ipHl + 13];
        int payloadLen = Math.max(len - payloadOff, 0);
        capture(pkt, len, ipHl, "OUT", "tcp");
        long key = key5(sip, sp, dip, dp);
        TunnelSession conn = tcpConnMap.get(key);

        // SYN without ACK: open a new connection, replacing any old one for this 5-tuple.
        if ((flags & 0x02) != 0 && (flags & 0x10) == 0) {
            if (conn != null) conn.closeSession();
            TunnelSession c = new TunnelSession(sip, sp, dip, dp, tunOut);
            tcpConnMap.put(key, c);
            tcpConns++;
            Selector sel = selector;
            // The SYN takes one sequence number, so the next byte expected from the app is seq + 1
            // wrapped to 32 bits; seq 0xFFFFFFFF gives 0.
            c.rcvNext = (seq + 1) & 0xFFFFFFFFL;
            c.selectorHolder = new ServiceCallback(this);
            try {
                c.channel = SocketChannel.open();
                // The outgoing socket is protected before connecting so its own traffic does not
                // loop back into the tun.
                protectHook.protect(c.channel.socket());
                c.channel.configureBlocking(false);
                // A non-blocking connect may finish at once or stay pending; the flag tells the
                // registration task which case it has.
                boolean connected = c.channel.connect(
                        new InetSocketAddress(RegionRanges.toAddress(c.destAddr), c.destPort));
                if (connected) {
                    synchronized (c.writeLock) {
                        c.connected = true;
                    }
                }
                // connected is set under writeLock before the registration task is queued.
                enqueueSelectorTask(new SelectorRegistrar(c, c.channel, connected, sel));
            } catch (Exception e) {
                Log.w("SydneyBias/tcp", "onSyn connect", e);
                c.sendControl(4); // RST
                c.closeSession();
                return;
            }
            // The SYN|ACK goes to the app right away, before the remote connect has finished.
            byte[] synAck;
            synchronized (c.sequenceLock) {
                // 18 is 0x12, SYN|ACK. The SYN consumes one sequence number, so sndNext advances
                // under sequenceLock together with building the packet.
                synAck = c.buildPacket(null, 18, 0); // SYN|ACK
                c.sndNext = (c.sndNext + 1) & 0xFFFFFFFFL;
            }
            c.writeTunnel(synAck);
            return;
        }
        // Non-SYN packets for a flow with no session are dropped.
        if (conn == null) return;
        conn.handleFrame(pkt, payloadOff, payloadLen, seq, flags & 0xFF);
    }

    private void handleUdp(byte[] pkt, int len, int ipHl) {
        int dip = RegionRanges.readUint32(pkt, 16);
        FlowTracker.recordPacket(this, dip, RegionRanges.readUint16(pkt, ipHl + 2));
        // The copy is needed because readLoop reuses buf for the next packet while this one may
        // sit in delayQ.
        byte[] copy = new byte[len];
        System.arraycopy(pkt, 0, copy, 0, len);
        // The flow is opened now so its channel is registered for replies even while the packet is
        // held.
        ensureFlow(copy);
        if (RegionRanges.allRegionsReady()) {
            // Widening with the mask makes the address unsigned for the range lookup: 0xC0A80001
            // becomes 3232235521 rather than a negative int.
            long ip = dip & 0xFFFFFFFFL;
            boolean home = false;
            for (String region : RegionRanges.selectedRegions) {
                if (RegionRanges.getTable(region).matchesAddress(ip)) {
                    home = true;
                    break;
                }
            }
            if (!home) {
                delayedCount++;
                capture(copy, len, ipHl, "OUT", "delayed");
                // delayMs 3500 gives a 2000 ms hold; delayMs 500 gives 500 ms.
                int hold = Math.min(delayMs, MAX_EFFECTIVE_DELAY_MS);
                delayQ.add(new DelayedPacket(copy, System.currentTimeMillis() + hold));
                return;
            }
        }
        passedCount++;
        // The tag tells a home-region match apart from passing everything before the ranges load.
        capture(copy, len, ipHl, "OUT", RegionRanges.allRegionsReady() ? "home" : "passthru");
        sendUdpOut(copy);
    }

    private void egressLoop() {
        while (!stop) {
            try {
                DelayedPacket p = delayQ.take();
                if (stop) return;
                sendUdpOut(p.packet);
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                if (!stop) Log.w(TAG, "egressLoop", e);
            }
        }
    }

    private void sendUdpOut(byte[] pkt) {
        try {
            // The UDP length at header offset 4 includes the 8-byte header, so 108 gives a
            // 100-byte payload at ipHl + 8; a length below 8 or past the array end drops the
            // packet.
            int ipHl = (pkt[0] & 0x0F) * 4;
            int udpLen = RegionRanges.readUint16(pkt, ipHl + 4);
            int off = ipHl + 8;
            int n = udpLen - 8;
            if (n < 0 || off + n > pkt.length) return;
            // Usually returns the flow made in handleUdp; a flow closed meanwhile, as by the idle
            // sweep, is reopened here.
            UdpFlow f = ensureFlow(pkt);
            if (f == null) return;
            // Sending counts as activity and keeps the flow out of the 30 s idle sweep.
            f.lastActivityMillis = System.currentTimeMillis();
            try {
                f.channel.write(ByteBuffer.wrap(pkt, off, n));
            } catch (ClosedChannelException e) {
                // Stale channel: drop the flow and retry once on a fresh one.
                int sip = RegionRanges.readUint32(pkt, 12);
                int dip = RegionRanges.readUint32(pkt, 16);
                int sp  = RegionRanges.readUint16(pkt, ipHl);
                int dp  = RegionRanges.readUint16(pkt, ipHl + 2);
                UdpFlow old = udpFlows.remove(key5(sip, sp, dip, dp));
                if (old != null) {
                    try { old.channel.close(); } catch (Exception ignore) {}
                }
                UdpFlow fresh = ensureFlow(pkt);
                if (fresh != null) {
                    // A second failure on the fresh channel falls to the outer catch and is
                    // logged.
                    fresh.channel.write(ByteBuffer.wrap(pkt, off, n));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "sendUdpOut", e);
        }
    }

    private void handleUdpReadable(SelectionKey key, long flowKey, ByteBuffer buf) {
        UdpFlow f = udpFlows.get(flowKey);
        // A key whose flow was removed by the sweep or a send retry is cancelled so the selector
        // stops reporting it.
        if (f == null) {
            key.cancel();
            return;
        }
        try {
            ((Buffer) buf).clear();
            // A read of zero bytes, with no datagram waiting, sends nothing.
            if (f.channel.read(buf) <= 0) return;
            ((Buffer) buf).flip();
            int n = buf.remaining();
            byte[] payload = new byte[n];
            buf.get(payload);
            FlowTracker.recordPacket(this, f.dstIp, f.dstPort);

            // Reply packet back into the tun: remote -> app.
            int total = n + 28;
            // 20-byte IPv4 header plus 8-byte UDP header: a 100-byte payload gives 128 bytes in
            // total and a UDP length of 108.
            byte[] out = new byte[total];
            // Source and destination are swapped relative to the flow, so the app sees the reply
            // come from the address it sent to.
            RegionRanges.writeIpv4Header(total, 17, f.dstIp, f.srcIp, out);
            out[20] = (byte) (f.dstPort >>> 8);
            out[21] = (byte) f.dstPort;
            out[22] = (byte) (f.srcPort >>> 8);
            out[23] = (byte) f.srcPort;
            int udpLen = n + 8;
            out[24] = (byte) (udpLen >>> 8);
            out[25] = (byte) udpLen;
            // The checksum bytes are zeroed before summing so they add nothing to the sum.
            out[26] = 0;
            out[27] = 0;
            System.arraycopy(payload, 0, out, 28, n);
            int sum = RegionRanges.checksum(f.dstIp, f.srcIp, 17, udpLen, out);
            // In UDP a checksum of 0 means none was computed, so a computed 0 is sent as 0xFFFF,
            // the same value in ones' complement.
            if (sum == 0) sum = 0xFFFF;
            out[26] = (byte) (sum >>> 8);
            out[27] = (byte) sum;
            // Writes are made under the tunOut lock so this packet's bytes go out as one unit
            // relative to other writers that take it.
            synchronized (tunOut) {
                tunOut.write(out);
                tunOut.flush();
            }
            f.lastActivityMillis = System.currentTimeMillis();
        } catch (Exception e) {
            Log.w(TAG, "udp readable", e);
        }
    }

    /** Returns the open UDP flow for pkt's 5-tuple, creating and registering one if needed. */
    private UdpFlow ensureFlow(byte[] pkt) {
        DatagramChannel opened = null;
        try {
            int ipHl = (pkt[0] & 0x0F) * 4;
            int sip  = RegionRanges.readUint32(pkt, 12);
            int dip  = RegionRanges.readUint32(pkt, 16);
            int sp   = RegionRanges.readUint16(pkt, ipHl);
            int dp   = RegionRanges.readUint16(pkt, ipHl + 2);
            long key = key5(sip, sp, dip, dp);

            UdpFlow existing = udpFlows.get(key);
            // A closed channel for the key is replaced; put overwrites the stale entry.
            if (existing != null && existing.channel.isOpen()) {
                return existing;
            }

            UdpFlow f = new UdpFlow();
            f.channel = opened = DatagramChannel.open();
            f.channel.configureBlocking(false);
            protect(f.channel.socket()); // keeps the flow's own socket out of the tun
            f.srcIp = sip;  f.srcPort = sp;
            f.dstIp = dip;  f.dstPort = dp;
            // Connecting fixes the remote address, so writes need no address per call and only
            // datagrams from that peer are received.
            f.channel.connect(new InetSocketAddress(RegionRanges.toAddress(dip), dp));
            f.flowKey = key;
            f.lastActivityMillis = System.currentTimeMillis();
            udpFlows.put(key, f);
            // channel.register() runs on the selector thread.
            regQueue.add(() -> registerChannel(f));
            // Wakes select() so the registration runs now rather than at the next timeout.
            selector.wakeup();
            return f;
        } catch (Exception e) {
            Log.w(TAG, "ensureFlow", e);
            // A channel opened before the failure is closed rather than left unregistered.
            if (opened != null) try { opened.close(); } catch (Exception ignore) {}
            return null;
        }
    }

    /** Registers a UDP flow's channel for reads; runs on the selector thread. */
    private void registerChannel(UdpFlow f) {
        try {
            // The channel may have been closed between queueing and this run, by the sweep or
            // teardown; registering a closed channel would throw.
            if (f.channel.isOpen()) {
                // Attachment carries the flow key
                f.channel.register(selector, SelectionKey.OP_READ, new UdpFlowKey(f.flowKey));
            }
        } catch (Exception e) {
            Log.w(TAG, "udp register", e);
        }
    }

    /**
     * Both paths can follow a stop action; the stopped guard makes the later call a no-op.
     */
    @Override public void onDestroy() { stopEverything(); super.onDestroy(); }
    @Override public void onRevoke() { stopEverything(); super.onRevoke(); }

    private void startForegroundNotif() {
        var nm = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26, so creation is skipped below it.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(NotificationApi26.createChannel());
        }
        var pi = PendingIntent.getActivity(
                this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Id 1 is reused on each call, so a repeated start updates the same notification.
        startForeground(1, NotificationApi26.newBuilder(this)
                .setContentTitle(regionsLabel() + " Region Lock Active")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentIntent(pi)
                .setOngoing(true)
                .build());
    }

    private static String regionLabel(String key) {
        // Null or empty gives ""; other keys get their first letter upper-cased, e.g. "europe"
        // becomes "Europe".
        if (key == null || key.isEmpty()) return "";
        if ("hongkong".equals(key)) return "Hong Kong";
        return Character.toUpperCase(key.charAt(0)) + key.substring(1);
    }
    private static String regionsLabel() {
        String[] s = RegionRanges.selectedRegions;
        // One region gives its label, two give "A + B", three or more a count such as "3 Regions".
        if (s.length == 0) return "";
        if (s.length == 1) return regionLabel(s[0]);
        if (s.length == 2) {
            return regionLabel(s[0]) + " + " + regionLabel(s[1]);
        }
        return s.length + " Regions";
    }

    /** Packet capture hook; currently does nothing. */
    private void capture(byte[] pkt, int len, int ipHl, String dir, String tag) {
    }

    /** Flow key; the source IP is not part of it. */
    private static long key5(int sip, int sp, int dip, int dp) {
        // Source port fills bits 16–31, destination port bits 0–15 and destination IP bits 32–63:
        // sp 0x1388, dip 0x0A000001, dp 0x35 give 0x0A00000113880035.
        return ((long) (sp & 0xFFFF) << 16) | ((dip & 0xFFFFFFFFL) << 32) | (dp & 0xFFFF);
    }
}
