/*
 * Exposes JavaScript-callable methods on a WebView. They let a page on one fixed https host ask
 * for location, precise, background and notification permissions, start or stop the duty location
 * service, and store duty schedule, session and staff policy data. Calls that change state first
 * read the WebView's URL on the UI thread; calls that return a value block their binder thread for
 * that check through fromTrustedPageNow. Permission outcomes arrive through the package-private
 * onPermissionResult, onBackgroundResult and onNotificationResult and reach the page as dispatched
 * CustomEvents. Instance flags and uptime stamps tie each request to its result and detect a
 * request that was answered without a dialog, in which case a settings screen is opened.
 */
package in.melsania.staff;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

public class StaffLocationBridge {
    private static final String APP_HOST = "erp.company.example";
    /**
     * Request codes passed to requestPermissions; results with these codes are the ones
     * onPermissionResult, onBackgroundResult and onNotificationResult interpret.
     */
    static final int REQUEST_CODE = 7421;
    static final int BACKGROUND_REQUEST_CODE = 7423;
    static final int NOTIFICATION_REQUEST_CODE = 7424;
    /**
     * A result arriving sooner than this after its request is treated as answered without a
     * dialog. For example, a request at uptime 10000 and a result at 10500 give 500 < 800, so it
     * counts as suppressed and settings may open.
     */
    private static final long BACKGROUND_SUPPRESSED_MS = 800;
    /**
     * How long askBackgroundLocation waits, with the activity never paused, before assuming no
     * background dialog appeared.
     */
    private static final long BACKGROUND_SILENT_MS = 2000;
    /**
     * Private preferences file holding only the three asked flags below; clearDutySchedule wipes
     * it so the dialogs are offered again.
     */
    private static final String PREFS = "spartans_duty_setup";
    private static final String PREF_BG_ASKED = "bgAsked";
    private static final String PREF_PRECISE_ASKED = "preciseAsked";
    private static final String PREF_NOTIF_ASKED = "notifAsked";
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private final Activity activity;
    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set when background location was requested before any foreground grant; onPermissionResult
     * then continues into askBackgroundLocation.
     */
    private boolean backgroundAfterLocation;
    /**
     * Together with activityPaused, this lets the delayed check in askBackgroundLocation tell a
     * shown dialog, which pauses the activity, from no dialog at all.
     */
    private boolean backgroundAwaiting;
    private boolean activityPaused;
    private long backgroundRequestedAt;
    private boolean preciseAwaiting;
    private long preciseRequestedAt;
    private boolean notifAwaiting;
    private long notifRequestedAt;
    /**
     * Stops a second fine/coarse dialog while one is pending; it is cleared only in
     * onPermissionResult.
     */
    private boolean locationRequestActive;

    StaffLocationBridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * True if either fine or coarse location is granted, so an approximate-only grant still counts
     * as location access.
     */
    private boolean granted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private boolean preciseGranted() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Any runtime failure from the notification manager is reported as notifications disabled.
     */
    private boolean notificationsEnabled() {
        try {
            return NotificationManagerCompat.from(activity).areNotificationsEnabled();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Staff if either a duty session or a stored staff policy says so; every setup prompt is gated
     * on this.
     */
    private boolean staffContext() {
        return DutyScheduler.isStaffSession(activity) || StaffPolicy.isStaff(activity);
    }

    @JavascriptInterface
    public boolean hasStaffLocationPermission() { return granted(); }

    /**
     * The body runs on the UI thread because webView.getUrl must be read there. If location is
     * already granted, the page gets a granted event and no dialog is shown.
     */
    @JavascriptInterface
    public void requestStaffLocationPermission() {
        activity.runOnUiThread(() -> {
            try {
                if (!fromTrustedPage()) return;
                if (granted()) { notifyPage(true, false); return; }
                requestForegroundLocation();
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Location request skipped: " + e.getMessage());
            }
        });
    }

    /**
     * Single entry point for the fine+coarse dialog. Plain, precise and background-chained
     * requests all share it, so at most one is pending at a time.
     */
    private void requestForegroundLocation() {
        if (locationRequestActive) return;
        locationRequestActive = true;
        ActivityCompat.requestPermissions(activity, LOCATION_PERMISSIONS, REQUEST_CODE);
    }

    @JavascriptInterface
    public boolean isDutyServiceRunning() { return DutyLocationService.running; }

    @JavascriptInterface
    public boolean startDutyService(String payloadJson) {
        try {
            if (!granted()) return false;
            JSONObject payload = new JSONObject(payloadJson);
            String apiBase = payload.optString("apiBase", "");
            String token = payload.optString("token", "");
            String role = payload.optString("role", "");
            if (!DutyScheduler.isStaffRole(role)) return false;
            long windowEnd = payload.optLong("windowEndMs", 0);
            Uri base = Uri.parse(apiBase);
            // Passes only for https on the bare domain or one of its subdomains; a host such as
            // othercompany.example fails because the suffix test needs the leading dot.
            if (!"https".equals(base.getScheme()) || base.getHost() == null ||
                    (!base.getHost().equals("company.example") && !base.getHost().endsWith(".company.example"))) {
                return false;
            }
            if (token.isEmpty() || windowEnd <= System.currentTimeMillis()) return false;
            String trimmed = apiBase.replaceAll("/+$", "");
            // Both an absent key and an explicit JSON null give a null trip id.
            String tripId = payload.isNull("tripId") ? null : payload.optString("tripId", null);
            // Default expiry is twelve hours ahead: now + 12 × 3,600,000 = now + 43,200,000 ms.
            long tokenExp = payload.optLong("tokenExpiresMs", System.currentTimeMillis() + 12L * 3600000L);
            activity.runOnUiThread(() -> {
                try {
                    if (!fromTrustedPage()) return;
                    if (DutyScheduler.ensureSession(activity, role, trimmed, token, tokenExp)) {
                        DutyLocationService.start(activity, trimmed, token, tripId, windowEnd);
                    }
                } catch (RuntimeException e) {
                    android.util.Log.w("StaffLocationBridge", "Duty service not started: " + e.getMessage());
                }
            });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public void updateDutyToken(String token) {
        // Requires an existing duty session plus the page check. The same token goes to the
        // service and the scheduler, with the scheduler's expiry set six days ahead (518,400,000
        // ms).
        if (!DutyScheduler.isStaffSession(activity) || !fromTrustedPageNow()) return;
        DutyLocationService.updateToken(activity, token);
        DutyScheduler.updateToken(activity, token, System.currentTimeMillis() + 6L * 24L * 3600000L);
    }

    @JavascriptInterface
    public void stopDutyService() {
        // No result reaches the page; the URL check happens on the UI thread before stopping.
        activity.runOnUiThread(() -> { if (fromTrustedPage()) DutyLocationService.stop(activity); });
    }

    @JavascriptInterface
    public boolean setDutySchedule(String scheduleJson) {
        try {
            if (!fromTrustedPageNow()) return false;
            JSONObject schedule = new JSONObject(scheduleJson);
            String role = schedule.optString("role", "");
            String apiBase = schedule.optString("apiBase", "").replaceAll("/+$", "");
            String token = schedule.optString("token", "");
            Uri base = Uri.parse(apiBase);
            if (!DutyScheduler.isStaffRole(role)) return false;
            if (!"https".equals(base.getScheme()) || base.getHost() == null ||
                    (!base.getHost().equals("company.example") && !base.getHost().endsWith(".company.example"))) {
                return false;
            }
            return DutyScheduler.save(activity, role, apiBase, token, schedule.optLong("tokenExpiresMs", 0),
                    schedule.optJSONArray("windows"));
        } catch (Exception e) { return false; }
    }

    @JavascriptInterface
    public boolean setActiveSession(String sessionId, String sessionToken) {
        try {
            if (!fromTrustedPageNow()) return false;
            SessionGuard.set(activity, sessionId, sessionToken);
            return true;
        } catch (RuntimeException e) { return false; }
    }

    @JavascriptInterface
    public void clearActiveSession() {
        try { if (fromTrustedPageNow()) SessionGuard.clear(activity); }
        catch (RuntimeException e) { android.util.Log.w("StaffLocationBridge", "Session clear skipped: " + e.getMessage()); }
    }

    @JavascriptInterface
    public void clearDutySchedule() {
        try {
            if (!fromTrustedPageNow()) return;
            DutyScheduler.clearAll(activity);
            StaffPolicy.clear(activity);
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
            activity.runOnUiThread(() -> StaffPolicy.apply(activity));
        } catch (RuntimeException e) {
            android.util.Log.w("StaffLocationBridge", "Clear skipped: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public boolean setStaffPolicy(String policyJson) {
        try {
            if (!fromTrustedPageNow()) return false;
            JSONObject policy = new JSONObject(policyJson);
            String role = policy.optString("role", "");
            // A non-staff role wipes all duty state, including the asked flags, before returning
            // false; clearDutySchedule repeats its own page check.
            if (!DutyScheduler.isStaffRole(role)) { clearDutySchedule(); return false; }
            // Absent fields default to permissions not mandatory and screenshots allowed.
            boolean ok = StaffPolicy.save(activity, role,
                    policy.optBoolean("mandatoryPermissions", false),
                    policy.optBoolean("allowScreenshots", true));
            // The policy is applied on the UI thread after saving, so the returned flag reflects
            // only the save.
            activity.runOnUiThread(() -> StaffPolicy.apply(activity));
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean setScreenshotBlocked(boolean blocked) {
        try {
            if (!fromTrustedPageNow()) return false;
            // The stored flag changes first; apply then pushes it to the activity on the UI
            // thread.
            boolean ok = StaffPolicy.setScreenshotBlocked(activity, blocked);
            activity.runOnUiThread(() -> StaffPolicy.apply(activity));
            return ok;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @JavascriptInterface
    public void requestNotificationPermission() {
        activity.runOnUiThread(() -> {
            try {
                if (!fromTrustedPage() || !staffContext()) { notifySetup("notifications", false); return; }
                if (notificationsEnabled()) { notifySetup("notifications", true); return; }
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                boolean asked = prefs.getBoolean(PREF_NOTIF_ASKED, false);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || asked) {
                    openNotificationSettings();
                    return;
                }
                // The asked flag is stored before the dialog, so any later call goes to settings
                // instead.
                prefs.edit().putBoolean(PREF_NOTIF_ASKED, true).apply();
                notifAwaiting = true;
                notifRequestedAt = SystemClock.uptimeMillis();
                ActivityCompat.requestPermissions(activity,
                        new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_REQUEST_CODE);
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Notification request skipped: " + e.getMessage());
            }
        });
    }

    /**
     * Suppressed means empty results or an answer under 800 ms. The page is told ok if the dialog
     * granted or notifications are enabled now, e.g. after the user changed them in settings.
     */
    void onNotificationResult(int[] results) {
        boolean granted = results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        boolean suppressed = results == null || results.length == 0 ||
                SystemClock.uptimeMillis() - notifRequestedAt < BACKGROUND_SUPPRESSED_MS;
        notifAwaiting = false;
        if (!granted && suppressed && staffContext() && !notificationsEnabled()) openNotificationSettings();
        notifySetup("notifications", granted || notificationsEnabled());
    }

    /**
     * Falls back to the app details screen if the notification settings screen cannot be started.
     */
    private void openNotificationSettings() {
        try {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, activity.getPackageName()));
        } catch (RuntimeException e) {
            openAppSettings();
        }
    }

    @JavascriptInterface
    public void requestPreciseLocation() {
        activity.runOnUiThread(() -> {
            try {
                if (!fromTrustedPage() || !staffContext()) { notifySetup("precise", false); return; }
                if (preciseGranted()) { notifySetup("precise", true); return; }
                if (locationRequestActive) return;
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                boolean asked = prefs.getBoolean(PREF_PRECISE_ASKED, false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && asked) {
                    openAppSettings();
                    return;
                }
                prefs.edit().putBoolean(PREF_PRECISE_ASKED, true).apply();
                preciseAwaiting = true;
                preciseRequestedAt = SystemClock.uptimeMillis();
                requestForegroundLocation();
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Precise location request skipped: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void pauseDutyTracking() {
        try { if (fromTrustedPageNow()) DutyScheduler.clearAll(activity); }
        catch (RuntimeException e) { android.util.Log.w("StaffLocationBridge", "Pause skipped: " + e.getMessage()); }
    }

    @JavascriptInterface
    public String getDutyStatus() {
        try {
            JSONObject status = new JSONObject();
            boolean staff = staffContext();
            status.put("staff", staff);
            status.put("role", staff ? (DutyScheduler.isStaffSession(activity)
                    ? DutyScheduler.role(activity) : StaffPolicy.role(activity)) : JSONObject.NULL);
            status.put("sdk", Build.VERSION.SDK_INT);
            status.put("location", granted());
            status.put("preciseLocation", preciseGranted());
            status.put("notifications", notificationsEnabled());
            status.put("policyStaff", StaffPolicy.isStaff(activity));
            status.put("mandatory", StaffPolicy.mandatory(activity));
            status.put("screenshotBlocked", StaffPolicy.screenshotBlocked(activity));
            // Below Android 10 background access comes with the foreground grant, so it is
            // reported as true.
            status.put("backgroundLocation", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                            == PackageManager.PERMISSION_GRANTED);
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager is reported as not exempt.
            status.put("batteryUnrestricted", pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName()));
            status.put("exactAlarm", DutyScheduler.canScheduleExact(activity));
            status.put("nextAlarmMs", staff ? DutyScheduler.nextAlarmMs(activity) : 0L);
            status.put("lastError", staff ? DutyScheduler.lastError(activity) : "");
            status.put("serviceRunning", DutyLocationService.running);
            return status.toString();
        } catch (Exception e) { return "{}"; }
    }

    private boolean backgroundGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public void requestBackgroundLocation() {
        activity.runOnUiThread(() -> {
            try {
                if (!fromTrustedPage() || !staffContext()) { notifySetup("background", false); return; }
                if (backgroundGranted()) { notifySetup("background", true); return; }
                if (!granted()) {
                    backgroundAfterLocation = true;
                    requestForegroundLocation();
                    return;
                }
                askBackgroundLocation();
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Background location request skipped: " + e.getMessage());
            }
        });
    }

    /**
     * On Android 11 and later a second ask goes straight to app settings. Otherwise the dialog is
     * requested and a delayed check guards against a dialog the system never showed.
     */
    private void askBackgroundLocation() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean asked = prefs.getBoolean(PREF_BG_ASKED, false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && asked) {
            openAppSettings();
            return;
        }
        prefs.edit().putBoolean(PREF_BG_ASKED, true).apply();
        backgroundAwaiting = true;
        // Reset so that a pause from before this request is not mistaken for the dialog appearing.
        activityPaused = false;
        backgroundRequestedAt = SystemClock.uptimeMillis();
        ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION }, BACKGROUND_REQUEST_CODE);
        // For example, a request at uptime 5000 is checked at 7000. If no result has arrived and
        // the activity never paused, settings open unless access was granted meanwhile.
        handler.postDelayed(() -> {
            // Still resumed, no dialog shown -> assume suppressed
            if (backgroundAwaiting && !activityPaused) {
                backgroundAwaiting = false;
                if (!backgroundGranted()) openAppSettings();
            }
        }, BACKGROUND_SILENT_MS);
    }

    /**
     * Opens the app details screen where permissions can be changed by hand; a failure is only
     * logged.
     */
    private void openAppSettings() {
        try {
            activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null)));
        } catch (RuntimeException e) {
            android.util.Log.w("StaffLocationBridge", "App settings screen skipped: " + e.getMessage());
        }
    }

    @JavascriptInterface
    public void requestBatteryExemption() {
        activity.runOnUiThread(() -> {
            try {
                if (!fromTrustedPage() || !staffContext()) return;
                PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                if (pm != null && pm.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
                // Fall back to the system list if the direct request screen is unavailable.
                try { activity.startActivity(new Intent(
                        android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + activity.getPackageName()))); }
                catch (RuntimeException ex) {
                    activity.startActivity(new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Battery screen skipped: " + e.getMessage());
            }
        });
    }

    @JavascriptInterface
    public void requestExactAlarmAccess() {
        activity.runOnUiThread(() -> {
            try {
                if (!fromTrustedPage() || !staffContext()) return;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || DutyScheduler.canScheduleExact(activity)) return;
                activity.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Exact alarm screen skipped: " + e.getMessage());
            }
        });
    }

    /**
     * Clearing backgroundAwaiting before anything else stops the pending delayed check from
     * opening settings a second time.
     */
    void onBackgroundResult(int[] results) {
        boolean granted = results != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // empty results mean the request could not even be shown -> treat as suppressed
        boolean suppressed = results == null || results.length == 0 ||
                SystemClock.uptimeMillis() - backgroundRequestedAt < BACKGROUND_SUPPRESSED_MS;
        backgroundAwaiting = false;
        if (!granted && suppressed && staffContext() && !backgroundGranted()) {
            openAppSettings();
        }
        notifySetup("background", granted || backgroundGranted());
    }

    /**
     * A permission dialog pauses the activity; the delayed background check reads this flag.
     */
    void onActivityPaused() { activityPaused = true; }

    /**
     * Sends a "resume" event carrying the current background state, so the page can refresh after
     * the user returns from settings.
     */
    void onActivityResumed() {
        activityPaused = false;
        try { if (staffContext()) notifySetup("resume", backgroundGranted()); }
        catch (RuntimeException e) { android.util.Log.w("StaffLocationBridge", "Resume check skipped: " + e.getMessage()); }
    }

    /**
     * The what value is always a fixed literal from this class. Posting to the WebView runs the
     * script on the UI thread whatever thread the caller is on.
     */
    private void notifySetup(String what, boolean granted) {
        String js = "window.dispatchEvent(new CustomEvent('spartans-duty-setup',{detail:{what:'" + what + "',ok:" + granted + "}}));";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * If the UI thread does not run the check within two seconds, the result stays false. On
     * interruption the flag is restored and false is returned. Called on the UI thread,
     * runOnUiThread runs the check at once, so the latch is already open.
     */
    private boolean fromTrustedPageNow() {
        // JavascriptInterface methods run on a WebView binder thread; read the URL
        // on the UI thread while blocking this thread for up to two seconds.
        final boolean[] result = { false };
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try { result[0] = fromTrustedPage(); } finally { latch.countDown(); }
        });
        try { latch.await(2, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        return result[0];
    }

    /**
     * The flag is cleared first, so a new foreground request is possible again even if later steps
     * throw.
     */
    void onPermissionResult(String[] permissions, int[] results) {
        locationRequestActive = false;
        boolean cancelled = results == null || results.length == 0;
        boolean granted = false;
        // Granted if any entry was granted; e.g. coarse granted and fine denied gives true. The
        // page is also told true whenever location is held now.
        if (!cancelled) for (int result : results) if (result == PackageManager.PERMISSION_GRANTED) granted = true;
        notifyPage(granted || granted(), cancelled);
        // Finishes a precise request: empty results or a result under 800 ms counts as no dialog,
        // and app settings open if fine access is still missing.
        if (preciseAwaiting) {
            // An empty or near-instant result means no dialog was shown -> open Settings.
            boolean suppressed = cancelled || SystemClock.uptimeMillis() - preciseRequestedAt < BACKGROUND_SUPPRESSED_MS;
            preciseAwaiting = false;
            try {
                if (!preciseGranted() && suppressed && staffContext()) openAppSettings();
                notifySetup("precise", preciseGranted());
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Precise result skipped: " + e.getMessage());
            }
        }
        // Continues a background request that first needed foreground access. If foreground is now
        // held, the background dialog follows; otherwise the page gets the current background
        // state.
        if (backgroundAfterLocation) {
            backgroundAfterLocation = false;
            try {
                if (granted() && staffContext() && !backgroundGranted()) askBackgroundLocation();
                else notifySetup("background", backgroundGranted());
            } catch (RuntimeException e) {
                android.util.Log.w("StaffLocationBridge", "Background location request skipped: " + e.getMessage());
            }
        }
    }

    /**
     * Must run on the UI thread because it reads webView.getUrl. The host must match exactly,
     * ignoring case, with no subdomains, and a null URL is rejected.
     */
    private boolean fromTrustedPage() {
        String current = webView.getUrl();
        if (current == null) return false;
        Uri uri = Uri.parse(current);
        return "https".equals(uri.getScheme()) && APP_HOST.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Tells the page the foreground outcome; cancelled is true when the result arrays were empty.
     */
    private void notifyPage(boolean granted, boolean cancelled) {
        String js = "window.dispatchEvent(new CustomEvent('spartans-location-permission',{detail:{granted:"
                + granted + ",cancelled:" + cancelled + "}}));";
        webView.post(() -> webView.evaluateJavascript(js, null));
    }
}
