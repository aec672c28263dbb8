/*
 * Drives one TunnelSession through a TCP exchange with a loopback server socket, and checks every
 * packet the session writes back into a temporary file. The test opens and registers the upstream
 * channel itself, then sends app segments in through handleFrame and server bytes in through
 * readChannel. After each step it asserts the flags, sequence and acknowledgement numbers. Packets
 * are read back in the order they were written, so nextTunPacket must be called once for each
 * packet expected.
 */
package com.mivavel.regionlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TunnelSessionTest {
    private static final int APP_IP = 0x0A6FDE02;
    private static final int SERVER_IP = 0x7F000001;

    private File tun;
    /**
     * Byte offset of the first unread packet in the file, advanced by each nextTunPacket call.
     */
    private int tunRead;

    /** the next packet the session wrote into the tun, after checking its IPv4 and TCP sums. */
    private byte[] nextTunPacket() throws Exception {
        byte[] all = Files.readAllBytes(tun.toPath());
        // Takes the packet length from the IPv4 total-length field at bytes 2 and 3, assuming a
        // 20-byte IP header followed directly by TCP.
        int length = RegionRanges.readUint16(all, tunRead + 2);
        byte[] packet = Arrays.copyOfRange(all, tunRead, tunRead + length);
        tunRead += length;
        // Folding a header over its own stored checksum gives 0xFFFF when the checksum is right.
        assertEquals(0xFFFF, ChecksumCheck.fold(packet, 0, 20, 0));
        // Pseudo-header sum with the server as source, since these packets travel toward the app,
        // plus protocol 6 and the TCP length; the 45-byte "world" reply gives a TCP length of 25.
        long pseudo = (SERVER_IP >>> 16) + (SERVER_IP & 0xFFFF) + (APP_IP >>> 16) + (APP_IP & 0xFFFF) + 6 + (length - 20);
        assertEquals(0xFFFF, ChecksumCheck.fold(packet, 20, length, pseudo));
        return packet;
    }

    private void assertSegment(byte[] packet, int flags, long seq, long ack) {
        // Byte 33 is the TCP flags byte (20 + 13): 0x10 ACK, 0x18 PSH|ACK, 0x11 FIN|ACK, 0x04 RST.
        assertEquals(flags, packet[33] & 0xFF);
        assertEquals(seq, RegionRanges.readUint32(packet, 24) & 0xFFFFFFFFL);
        assertEquals(ack, RegionRanges.readUint32(packet, 28) & 0xFFFFFFFFL);
    }

    private static byte[] segment(String payload) {
        byte[] data = payload.getBytes(StandardCharsets.US_ASCII);
        // Header bytes stay zero, because the payload offset, length, sequence and flags are
        // passed to handleFrame as separate arguments.
        byte[] packet = new byte[40 + data.length];
        System.arraycopy(data, 0, packet, 40, data.length);
        return packet;
    }

    private static void await(Selector selector) throws Exception {
        selector.selectedKeys().clear();
        // Fails the test if nothing becomes ready within five seconds.
        assertTrue(selector.select(5000) > 0);
    }

    @Test
    public void proxiesDataBothWaysAndClosesOnFinAndRst() throws Exception {
        tun = File.createTempFile("tun", ".bin");
        tun.deleteOnExit();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Selector selector = Selector.open()) {
            TunnelSession session = new TunnelSession(APP_IP, 40000, SERVER_IP, server.getLocalPort(), new FileOutputStream(tun));
            // Sets the app's next expected sequence number directly, in place of a handshake.
            session.rcvNext = 1000;
            session.channel = SocketChannel.open();
            session.channel.configureBlocking(false);
            session.channel.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            new SelectorRegistrar(session, session.channel, false, selector).run();
            Socket peer = server.accept();
            await(selector);
            session.completeConnect();
            assertTrue(session.connected);
            long local = session.sndNext;

            session.handleFrame(segment("hello"), 40, 5, 1000, 0x18);
            byte[] upstream = new byte[5];
            new DataInputStream(peer.getInputStream()).readFully(upstream);
            assertEquals("hello", new String(upstream, StandardCharsets.US_ASCII));
            // Ack 1005 is 1000 plus the five bytes of "hello"; the session's sequence stays at
            // local because it has sent no data yet.
            assertSegment(nextTunPacket(), 0x10, local, 1005);

            // Out of order: acknowledged with the expected number, nothing sent upstream.
            session.handleFrame(segment("late"), 40, 4, 3000, 0x18);
            // Sequence 3000 lies ahead of the expected 1005, so the acknowledgement does not move.
            assertSegment(nextTunPacket(), 0x10, local, 1005);

            peer.getOutputStream().write("world".getBytes(StandardCharsets.US_ASCII));
            await(selector);
            session.readChannel();
            byte[] reply = nextTunPacket();
            assertSegment(reply, 0x18, local, 1005);
            assertArrayEquals("world".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(reply, 40, reply.length));

            // The app's FIN is acknowledged and half-closes the upstream socket.
            session.handleFrame(segment(""), 40, 0, 1005, 0x11);
            // The sequence is now local + 5 after "world"; the ack is 1006 because the FIN takes
            // one sequence number.
            assertSegment(nextTunPacket(), 0x10, local + 5, 1006);
            // End of stream on the server side shows that the upstream socket was half-closed.
            assertEquals(-1, peer.getInputStream().read());

            // The server's close comes back as FIN|ACK.
            peer.close();
            await(selector);
            session.readChannel();
            assertSegment(nextTunPacket(), 0x11, local + 5, 1006);
            // The session's own FIN also takes one number: local + 5 + 1.
            assertEquals(local + 6, session.sndNext);

            // A RST segment (flag 0x04) ends the session and closes the upstream channel.
            session.handleFrame(segment(""), 40, 0, 1006, 0x04);
            assertTrue(session.closed);
            assertFalse(session.channel.isOpen());
        }
    }
}
