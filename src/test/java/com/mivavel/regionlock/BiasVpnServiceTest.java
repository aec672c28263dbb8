package com.mivavel.regionlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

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

    private String startWith(String... regions) {
        RegionRanges.selectedRegions = regions;
        service.onStartCommand(new Intent(BiasVpnService.ACTION_START).putExtra(BiasVpnService.EXTRA_DELAY_MS, 1800), 0, 1);
        return shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void startUpdatesDelayAndTitlesNotificationFromRegions() {
        // Already running: a START only changes the delay and the notification.
        BiasVpnService.running = true;
        assertEquals("Sydney + Tokyo Region Lock Active", startWith("sydney", "tokyo"));
        assertEquals(1800, BiasVpnService.delayMs);
        assertEquals("3 Regions Region Lock Active", startWith("sydney", "singapore", "tokyo"));
        assertEquals("Hong Kong Region Lock Active", startWith("hongkong"));
    }

    @Test
    public void stopCommandStopsTheService() {
        service.onStartCommand(new Intent(BiasVpnService.ACTION_STOP), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(BiasVpnService.running);
    }
}
