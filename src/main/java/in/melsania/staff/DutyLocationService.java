/*
 * Foreground service of type location that reports a staff member's position while on duty. It is
 * started by StaffLocationBridge (with a trip) or by DutyScheduler's alarm (without one), shows an
 * ongoing notification, and sends each fix from the GPS and network providers as
 * POST <apiBase>/duty/location with the current bearer token, off the main thread. A newer token
 * arrives through updateToken. It stops itself when the duty window ends; a failed send is only
 * logged.
 */
package in.melsania.staff;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Android keeps one instance of a service, so a second start reaches this same object:
 * onStartCommand reads the api base, token, trip and window end again, replaces the earlier values
 * and re-arms the stop timer.
 */
public class DutyLocationService extends Service {

    /** True from the service's start until it is destroyed. */
    static volatile boolean running;

    /**
     * An intent with this action carries only a new token, and onStartCommand handles it before
     * any other setup.
     */
    private static final String ACTION_UPDATE_TOKEN = "in.melsania.staff.DUTY_TOKEN";
    private static final String CHANNEL_ID = "duty_location";
    private static final int NOTIFICATION_ID = 7425;
    /** Shortest time between fixes asked of each provider. */
    private static final long FIX_INTERVAL_MS = 30_000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the main handler for the time left in the window, so the service stops itself when
     * the window closes.
     */
    private final Runnable windowEnd = this::stopSelf;
    /**
     * A single thread sends the posts one at a time, in the order the locations arrived, and keeps
     * network work off the main looper that delivers location updates.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * The same listener instance is registered with both providers, so one removeUpdates call in
     * requestUpdates or onDestroy unregisters both.
     */
    private final LocationListener listener = this::send;
    private String apiBase;
    private volatile String token;
    private String tripId;

    /**
     * A foreground start is used so that a start from the background or from an alarm is accepted.
     * Android then expects startForeground soon after, which is why onStartCommand calls
     * goForeground before anything else.
     */
    static void start(Context c, String apiBase, String token, String tripId, long windowEndMs) {
        Intent i = new Intent(c, DutyLocationService.class)
                .putExtra("apiBase", apiBase)
                .putExtra("token", token)
                .putExtra("tripId", tripId)
                .putExtra("windowEndMs", windowEndMs);
        ContextCompat.startForegroundService(c, i);
    }

    /**
     * Scheduled starts carry no trip, so their posts leave out tripId.
     */
    static void startFromSchedule(Context c, String apiBase, String token, long windowEndMs) {
        start(c, apiBase, token, null, windowEndMs);
    }

    /** A running service sends this token from its next fix on. */
    static void updateToken(Context c, String token) {
        // Only a running service is sent the token. An empty or null token leaves the current one
        // in place.
        if (!running || token == null || token.isEmpty()) return;
        c.startService(new Intent(c, DutyLocationService.class)
                .setAction(ACTION_UPDATE_TOKEN).putExtra("token", token));
    }

    static void stop(Context c) {
        c.stopService(new Intent(c, DutyLocationService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent brings no api base or window end, so the service stops rather than run
        // without them.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        // A token update changes only the token. The providers, the stop timer and the window stay
        // as they were.
        if (ACTION_UPDATE_TOKEN.equals(intent.getAction())) {
            token = intent.getStringExtra("token");
            return START_NOT_STICKY;
        }
        // This runs before either early return below, so even a start whose window has already
        // ended has called startForeground before it stops.
        goForeground();
        running = true;
        apiBase = intent.getStringExtra("apiBase");
        token = intent.getStringExtra("token");
        tripId = intent.getStringExtra("tripId");
        // This is the number of milliseconds left in the window. A missing extra counts as 0,
        // which makes left negative, and the service stops at once. For example, a windowEndMs 90
        // 000 ms ahead posts the stop 90 s later.
        long left = intent.getLongExtra("windowEndMs", 0) - System.currentTimeMillis();
        // Clears the timer set by an earlier start, so only the newest window end stops the
        // service.
        handler.removeCallbacks(windowEnd);
        if (left <= 0) { stopSelf(); return START_NOT_STICKY; }
        handler.postDelayed(windowEnd, left);
        // requestUpdates first removes the listener, so a repeated start does not register it
        // twice.
        requestUpdates();
        return START_NOT_STICKY;
    }

    private void goForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Notification channels exist only from API 26. Low importance keeps the ongoing notice
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "Duty location", NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle("On duty")
                .setContentText("Your location is shared with the academy until your duty ends.")
                .setOngoing(true)
                .build();
        // The location type is passed only from API 29, where foreground service types exist.
        // Below that, 0 is passed.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0);
    }

    /**
     * Permission is not checked here. A refused request throws, and the loop below catches that
     * for each provider separately.
     */
    @SuppressLint("MissingPermission")
    private void requestUpdates() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return;
        lm.removeUpdates(listener);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            // A missing provider or a withdrawn permission leaves the other provider running.
            try {
                // The settings are a 30 s minimum interval and a 0 m distance, so a reading can
                // arrive every 30 s even when the phone is still. Updates are delivered on the
                // main looper, the same thread that onStartCommand writes the fields on.
                lm.requestLocationUpdates(provider, FIX_INTERVAL_MS, 0f, listener, Looper.getMainLooper());
            } catch (RuntimeException e) {
                Log.w("DutyLocationService", provider + " updates unavailable: " + e.getMessage());
            }
        }
    }

    private void send(Location fix) {
        // The fields are copied on the main thread when the location arrives. A later start or
        // token update therefore does not change a post that is already queued.
        final String base = apiBase, bearer = token, trip = tripId;
        sender.execute(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("lat", fix.getLatitude())
                        .put("lng", fix.getLongitude())
                        .put("accuracy", fix.getAccuracy())
                        .put("at", fix.getTime());
                if (trip != null) body.put("tripId", trip);
                HttpURLConnection conn = (HttpURLConnection) new URL(base + "/duty/location").openConnection();
                // Connecting and reading get 15 s each, so a stalled server can hold the single
                // sender thread for up to about that long per step while later posts wait.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the code sends the request and waits for the answer. code / 100 is 2 for
                // any code from 200 to 299: 204 / 100 = 2, while 401 gives 4 and is logged.
                int code = conn.getResponseCode();
                conn.disconnect();
                if (code / 100 != 2) Log.w("DutyLocationService", "Location not accepted: " + code);
            } catch (Exception e) {
                // Any failure is logged and the location is dropped, with no retry.
                Log.w("DutyLocationService", "Location not sent: " + e.getMessage());
            }
        });
    }

    @Override
    public void onDestroy() {
        running = false;
        // Drops a pending window-end stop so that it cannot run after the service is gone.
        handler.removeCallbacks(windowEnd);
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) lm.removeUpdates(listener);
        // shutdown lets posts already queued finish but accepts no new ones.
        sender.shutdown();
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}
