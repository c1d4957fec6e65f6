/*
 * Runs location sharing as a foreground service that outlives the web view. onStartCommand stores
 * the config from a fresh start or reloads it after an OS restart, shows the ongoing notification,
 * subscribes to GPS and network updates and arms a heartbeat. Each accepted fix goes to the plugin
 * for the JS side and, throttled by lastSent, is posted as JSON on one background thread. A server
 * answer of false wipes the config and stops the service. Fields are touched only on the main
 * looper, apart from the copies handed to the post task.
 */
package app.fendania.owner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Foreground service that receives location fixes and posts each one to the
 * configured endpoint itself, independently of the WebView.
 */
public class LiveLocationService extends Service implements LocationListener {

    private static final String CHANNEL_ID = "live_trip_sharing";
    private static final int NOTIFICATION_ID = 4501;

    // Fixes are requested every 3 s and posted at most every 15 s. Android
    // doesn't repeat a fix when the phone stands still: when nothing has been
    // sent for a while, the last known position is re-sent.
    private static final long HEARTBEAT_MS = 30_000L;
    private static final long SEND_EVERY_MS = 15_000L;
    private static final long MIN_TIME_MS = 3_000L;

    /**
     * Window, measured in fix time, during which a GPS fix outranks later network fixes;
     * onLocationChanged applies it.
     */
    private static final long PREFER_GPS_MS = 20_000L;
    // A last known fix older than this isn't used as a starting point.
    private static final long MAX_LAST_KNOWN_AGE_MS = 2 * 60_000L;

    /**
     * Preference file that holds the last config under the same keys as the intent extras, so a
     * sticky restart can resume.
     */
    private static final String PREFS = "live_location";

    static final String EXTRA_TITLE = "title";
    static final String EXTRA_MESSAGE = "message";
    static final String EXTRA_DISTANCE = "distance";
    static final String EXTRA_POST_URL = "postUrl";
    static final String EXTRA_API_KEY = "apiKey";
    static final String EXTRA_LOCATION_KEY = "locationKey";

    private LocationManager lm;
    /**
     * Location callbacks and the heartbeat both run on the main thread, so last and lastSent are
     * never read by the post thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so posts go out one at a time in the order they were queued.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private Location last;
    /**
     * Starts at 0, so the very first accepted fix is posted at once.
     */
    private long lastSent;
    private String postUrl;
    private String apiKey;
    private String locationKey;

    /**
     * Re-posts itself every 30 s but sends only when nothing has gone out for 30 s, so a still
     * phone is re-sent roughly every 30 to 60 s. For example, sent at t=1 s: the tick at 30 s sees
     * 29 s and skips, and the tick at 60 s sees 59 s and sends.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            if (last != null && System.currentTimeMillis() - lastSent >= HEARTBEAT_MS) {
                send(last);
            }
            handler.postDelayed(this, HEARTBEAT_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is driven only through start intents.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {}

    /**
     * Once the prefs are cleared, a later sticky restart finds no title and stops itself at once.
     */
    static void forget(Context context) {
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // The plugin always puts a title, so a start from it overwrites the whole stored config. A
        // null intent comes from a sticky restart and uses the stored branch.
        if (intent != null && intent.hasExtra(EXTRA_TITLE)) {
            prefs.edit()
                    .putString(EXTRA_TITLE, intent.getStringExtra(EXTRA_TITLE))
                    .putString(EXTRA_MESSAGE, intent.getStringExtra(EXTRA_MESSAGE))
                    .putFloat(EXTRA_DISTANCE, intent.getFloatExtra(EXTRA_DISTANCE, 0f))
                    .putString(EXTRA_POST_URL, intent.getStringExtra(EXTRA_POST_URL))
                    .putString(EXTRA_API_KEY, intent.getStringExtra(EXTRA_API_KEY))
                    .putString(EXTRA_LOCATION_KEY, intent.getStringExtra(EXTRA_LOCATION_KEY))
                    .apply();
        } else if (!prefs.contains(EXTRA_TITLE)) {
            // A restart with nothing stored has nothing to resume.
            stopSelf();
            return START_NOT_STICKY;
        }

        String title = prefs.getString(EXTRA_TITLE, "Scholar'Go is sharing your location");
        String message = prefs.getString(EXTRA_MESSAGE, "");
        float distance = prefs.getFloat(EXTRA_DISTANCE, 0f);
        // Null when absent, which makes send return without posting.
        postUrl = prefs.getString(EXTRA_POST_URL, null);
        apiKey = prefs.getString(EXTRA_API_KEY, null);
        locationKey = prefs.getString(EXTRA_LOCATION_KEY, null);

        Notification notification = buildNotification(title, message);
        try {
            // Android 10+ needs the location service type declared here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // When the service can't go foreground, it stops and asks not to be restarted.
            stopSelf();
            return START_NOT_STICKY;
        }

        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Re-requesting replaces the previous listener: the service can be
            // started several times without piling up duplicate updates.
            lm.removeUpdates(this);

            // The seed is the newest last-known fix across the providers that exist on this
            // device.
            Location seed = null;
            for (String provider : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
                if (!lm.getAllProviders().contains(provider)) continue;
                // Updates every 3 s, using the stored distance filter, with callbacks on the main
                // looper.
                lm.requestLocationUpdates(provider, MIN_TIME_MS, distance, this, Looper.getMainLooper());
                Location known = lm.getLastKnownLocation(provider);
                if (known != null && (seed == null || known.getTime() > seed.getTime())) seed = known;
            }
            // Example: a seed taken 90 s ago is under the 120 s limit and is handled like a live
            // fix; one taken 3 minutes ago is ignored.
            if (seed != null && System.currentTimeMillis() - seed.getTime() < MAX_LAST_KNOWN_AGE_MS) {
                // Passed through onLocationChanged so it reaches JS and, since lastSent may still
                // be 0, is posted right away.
                onLocationChanged(seed);
            }
        } catch (SecurityException e) {
            // Missing location permission stops the service, and it is not restarted.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Removing first keeps exactly one heartbeat chain alive across repeated starts.
        handler.removeCallbacks(heartbeat);
        handler.postDelayed(heartbeat, HEARTBEAT_MS);

        // START_STICKY: if the OS kills the service, it comes back by itself
        // and resumes from the stored config.
        return START_STICKY;
    }

    private Notification buildNotification(String title, String message) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only once, on O+; low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, getString(R.string.live_sharing_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        }
        // Reopens the app on tap.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = null;
        // Without a launch intent the notification has no tap action.
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent each time the
            // notification is rebuilt.
            pi = PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_location)
                .setContentTitle(title)
                .setContentText(message)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentIntent(pi)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A non-GPS fix arriving shortly after a GPS one is ignored.
        if (last != null
                && LocationManager.GPS_PROVIDER.equals(last.getProvider())
                && !LocationManager.GPS_PROVIDER.equals(location.getProvider())
                && location.getTime() - last.getTime() < PREFER_GPS_MS) {
            return;
        }
        last = location;
        // Every accepted fix goes to JS, including those that are not posted.
        LiveLocationPlugin.deliver(location);

        // Example: after a send at t=0, the fixes at 3 to 12 s are only delivered to JS and the
        // one at 15 s is posted.
        if (System.currentTimeMillis() - lastSent >= SEND_EVERY_MS) {
            send(location);
        }
    }

    /** Posts the fix to the configured endpoint. Never raises: a failed post
     *  is dropped, the next one follows seconds later. */
    private void send(Location location) {
        // With any of the three missing nothing is posted and lastSent stays unchanged, so every
        // later heartbeat tries again.
        if (postUrl == null || apiKey == null || locationKey == null) return;
        // Stamped before the post runs, so a failed or slow post still holds back the next one for
        // the full throttle window.
        lastSent = System.currentTimeMillis();

        // Captured on the main thread so the post task never reads fields that onStartCommand may
        // reassign.
        final String url = postUrl;
        final String key = apiKey;
        final String loc = locationKey;
        io.execute(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject body = new JSONObject();
                body.put("p_key", loc);
                body.put("p_lat", location.getLatitude());
                body.put("p_lng", location.getLongitude());
                // A missing bearing or speed is sent as JSON null, not left out.
                body.put("p_heading", location.hasBearing() ? (double) location.getBearing() : JSONObject.NULL);
                body.put("p_speed", location.hasSpeed() ? (double) location.getSpeed() : JSONObject.NULL);
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setDoOutput(true);
                // The same key goes out both as an apikey header and as a bearer token.
                connection.setRequestProperty("apikey", key);
                connection.setRequestProperty("Authorization", "Bearer " + key);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
                int status = connection.getResponseCode();
                // An answer of `false` means the position is no longer to be
                // shared: forget the config and stop.
                if (status == HttpURLConnection.HTTP_OK) {
                    String answer;
                    try (InputStream in = connection.getInputStream()) {
                        // Trimmed and lower-cased, so "FALSE" or "false" followed by a newline
                        // also count.
                        answer = new String(readAll(in), StandardCharsets.UTF_8).trim()
                                .toLowerCase(Locale.ROOT);
                    }
                    if (answer.equals("false")) {
                        // Switched back to the main thread, where the other config reads and
                        // stopSelf run.
                        handler.post(() -> {
                            forget(this);
                            stopSelf();
                        });
                    }
                }
            } catch (Exception ignored) {
                // The next fixes try again.
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        // Reads to the end of the stream in 512-byte chunks.
        for (int n; (n = in.read(chunk)) != -1; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    @Override
    public void onDestroy() {
        // Both event sources are stopped before shutdown; posts already queued on io still run to
        // completion.
        handler.removeCallbacks(heartbeat);
        if (lm != null) lm.removeUpdates(this);
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}


}
