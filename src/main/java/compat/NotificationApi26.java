/*
 * Supplies the service's low-importance notification channel and a notification builder. On API 26
 * and later the builder names that channel; below that it uses the channel-less constructor.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The service's notification channel, from API 26 on. */
public final class NotificationApi26 {
    public static final String CHANNEL_ID = "region_lock";

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Region Lock", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * The suppression covers the one-argument constructor, which is deprecated from API 26 and
     * only reached below it.
     */
    @SuppressWarnings("deprecation")
    public static Notification.Builder newBuilder(Context context) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
    }
}
