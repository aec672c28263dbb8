/*
 * Drives BiasVpnService.onStartCommand under Robolectric with START and STOP intents. The tests
 * check the foreground notification title built from the selected regions and the delay taken from
 * the intent. They also check that a repeated START during start-up launches no second start
 * thread and that STOP ends the service. The static running flag is reset before each test because
 * it outlives a single test.
 */
package com.mivavel.regionlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BiasVpnServiceTest {
    private BiasVpnService service;

    @Before
    public void setUp() {
        BiasVpnService.running = false;
        service = Robolectric.buildService(BiasVpnService.class).create().get();
    }

    /**
     * Sets the region selection, sends a START with 1800 ms and returns the title of the last
     * foreground notification.
     */
    private String startWith(String... regions) {
        RegionRanges.selectedRegions = regions;
        service.onStartCommand(new Intent(BiasVpnService.ACTION_START).putExtra(BiasVpnService.EXTRA_DELAY_MS, 1800), 0, 1);
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startUpdatesDelayAndTitlesNotificationFromRegions() {
        // Already running: a START only changes the delay and the notification.
        BiasVpnService.running = true;
        // Two regions are joined with a plus, three or more are shown as a count, and hongkong is
        // shown as Hong Kong.
        assertEquals("Sydney + Tokyo Region Lock Active", startWith("sydney", "tokyo"));
        assertEquals(1800, BiasVpnService.delayMs);
        assertEquals("3 Regions Region Lock Active", startWith("sydney", "singapore", "tokyo"));
        assertEquals("Hong Kong Region Lock Active", startWith("hongkong"));
    }

    @Test
    public void startWhileStartingStartsNoSecondTunnel() throws Exception {
        // On a JVM the start thread dies at the tun builder; held in its uncaught handler, it is
        // still starting when the second START arrives.
        AtomicInteger starts = new AtomicInteger();
        // The failed start thread is held inside the handler until release, so the service still
        // counts as starting.
        CountDownLatch release = new CountDownLatch(1);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            // Only the thread named sydney-start is counted; errors from other threads are
            // ignored.
            if (!"sydney-start".equals(thread.getName())) return;
            starts.incrementAndGet();
            try { release.await(); } catch (InterruptedException ignore) {}
        });
        try {
            startWith("sydney");
            // Polls for up to 5 s (500 rounds of 10 ms) for the first start thread to fail.
            for (int i = 0; i < 500 && starts.get() == 0; i++) Thread.sleep(10);
            startWith("sydney");
            Thread.sleep(500);
            // Exactly one start thread died, so the second START launched none.
            assertEquals(1, starts.get());
        } finally {
            // Releases the held thread and restores the old handler even when an assertion above
            // fails.
            release.countDown();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void stopCommandStopsTheService() {
        service.onStartCommand(new Intent(BiasVpnService.ACTION_STOP), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(BiasVpnService.running);
    }
}
