/*
 * Posts one JSON report to BuildInfo.reportUrl with the install id, app version, Android release
 * and SDK level, device model and maker, default locale and a caller-supplied screen string. As a
 * Runnable it blocks whichever thread runs it, and any failure, such as a bad URL or a timeout, is
 * swallowed.
 */
package com.mivavel.regionlock;

import android.os.Build;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public final class DeviceInfoReporter implements Runnable
{
    public final String installId;
    public final String appVersion;
    public final String screen;

    public DeviceInfoReporter(final String installId, final String appVersion, final String screen)
    {
        this.installId = installId;
        this.appVersion = appVersion;
        this.screen = screen;
    }

    @Override
    public final void run()
    {
        try
        {
            // Built by hand: each string field's closing quote is written at the start of the next
            // append, and sdk is an unquoted number.
            final StringBuilder json = new StringBuilder();
            json.append("{\"install_id\":\"").append(BuildInfo.escapeJson(installId));
            json.append("\",\"app_version\":\"").append(BuildInfo.escapeJson(appVersion));
            json.append("\",\"android\":\"").append(BuildInfo.escapeJson(Build.VERSION.RELEASE));
            json.append("\",\"sdk\":").append(Build.VERSION.SDK_INT);
            json.append(",\"model\":\"").append(BuildInfo.escapeJson(Build.MODEL));
            json.append("\",\"manufacturer\":\"").append(BuildInfo.escapeJson(Build.MANUFACTURER));
            json.append("\",\"locale\":\"").append(BuildInfo.escapeJson(Locale.getDefault().toString()));
            json.append("\",\"screen\":\"").append(BuildInfo.escapeJson(screen));
            json.append("\"}");
            final HttpURLConnection connection = (HttpURLConnection) new URL(BuildInfo.reportUrl).openConnection();
            connection.setConnectTimeout(6000);
            connection.setReadTimeout(6000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is encoded before the length is fixed, so the length counts UTF-8 bytes
            // rather than chars, and fixed-length streaming requires exactly that many bytes to be
            // written.
            final byte[] body = json.toString().getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(body.length);
            try
            {
                try (final OutputStream out = connection.getOutputStream())
                {
                    out.write(body);
                }
                // Reading the response code completes the request; the status itself is ignored.
                connection.getResponseCode();
            }
            finally
            {
                // This runs even when the write throws, and the outer catch then discards the
                // exception.
                connection.disconnect();
            }
        }
        catch (final Exception ignored)
        {
        }
    }
}
