/*
 * Hosts the app's Capacitor WebView and adds native pieces around it. onCreate runs in a fixed
 * order: staff policy, the splash and plugin registration come before super.onCreate builds the
 * bridge; WebView settings, the JavaScript bridge and deep-link routing come after, because they
 * need the WebView; notification channels and insets padding follow, each guarded so a failure is
 * only logged. Permission results, resume and pause are forwarded to StaffLocationBridge, which
 * exists only if the WebView was available during onCreate. Deep links arrive through onCreate or
 * onNewIntent and are either loaded in the WebView or handed to a browser.
 */
package in.melsania.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Notification channel IDs. The fee alarm also bypasses Do Not Disturb.
    public static final String ALARM_CHANNEL_ID = "staff_alarm";
    /**
     * Public so code that posts notifications can use the same ids.
     */
    public static final String CHAT_CHANNEL_ID  = "chat_messages";

    // Shortest time the system splash is held on screen; 0 adds no extra hold.
    private static final long SPLASH_MIN_MS = 0L;

    /**
     * Deep links are accepted only for https on this host, compared case-insensitively.
     */
    private static final String APP_HOST = "app.academy.example";

    /**
     * Stays null when the WebView was missing or the bridge setup threw, so every use checks for
     * null.
     */
    private StaffLocationBridge staffLocationBridge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Apply the staff policy before the WebView exists.
        StaffPolicy.apply(this);
        // installSplashScreen() must run before super.onCreate() per the
        // androidx.core.splashscreen contract.
        holdSplashScreen();
        // Registered before super.onCreate because BridgeActivity creates the bridge there with
        // the plugins known at that moment.
        registerPlugin(AlarmAudioPlugin.class);
        registerPlugin(AppIconPlugin.class);
        registerPlugin(AppUpdatePlugin.class);
        registerPlugin(DeviceFeaturesPlugin.class);
        super.onCreate(savedInstanceState);
        // Do NOT let desktop Chrome attach to this app's WebView (chrome://inspect).
        WebView.setWebContentsDebuggingEnabled(false);
        enablePinchZoom();
        installStaffLocationBridge();
        // Handles a link that cold-started the app; onNewIntent covers links that arrive later.
        openDeepLink(getIntent());
        // Record any class nudge that cold-started the app so the bridge can
        // hand the JS layer the batch to deep-link into.
        DeviceFeaturesPlugin.rememberLaunchIntent(getIntent());

        // Channel creation must happen before any notification is posted.
        try {
            createAlarmChannel();
            createChatChannel();
            createNudgeChannels();
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Notification channels deferred: " + e.getMessage());
        }

        try {
            fitInsideSystemBars();
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Insets listener skipped: " + e.getMessage());
        }
    }

    private void holdSplashScreen() {
        try {
            final long startMs = SystemClock.uptimeMillis();
            // The condition is polled while the splash shows; uptimeMillis is monotonic, so clock
            // changes do not affect it. With SPLASH_MIN_MS at 0 the elapsed time is never below
            // it, so the splash is released as soon as the first frame is ready.
            SplashScreen.installSplashScreen(this).setKeepOnScreenCondition(
                    () -> (SystemClock.uptimeMillis() - startMs) < SPLASH_MIN_MS);
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Splash hold skipped: " + e.getMessage());
        }
    }

    private void enablePinchZoom() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            WebSettings s = wv.getSettings();
            // Built-in zoom enables pinch gestures while hiding the on-screen buttons; wide
            // viewport and overview mode make pages honour their viewport meta tag and open zoomed
            // out to the page width.
            s.setSupportZoom(true);
            s.setBuiltInZoomControls(true);
            s.setDisplayZoomControls(false);
            s.setUseWideViewPort(true);
            s.setLoadWithOverviewMode(true);
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Pinch zoom setup skipped: " + e.getMessage());
        }
    }

    private void installStaffLocationBridge() {
        try {
            WebView wv = getBridge() != null ? getBridge().getWebView() : null;
            if (wv == null) return;
            staffLocationBridge = new StaffLocationBridge(this, wv);
            // Page script reaches this object as window.SpartansAndroid; only its methods marked
            // @JavascriptInterface are callable from JavaScript.
            wv.addJavascriptInterface(staffLocationBridge, "SpartansAndroid");
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Location bridge skipped: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so Capacitor plugins still receive their own results. Each request code
        // is checked separately and routed only when the bridge exists.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location permission request
        if (requestCode == StaffLocationBridge.REQUEST_CODE && staffLocationBridge != null) {
            staffLocationBridge.onPermissionResult(permissions, grantResults);
        }
        // Background location request
        if (requestCode == StaffLocationBridge.BACKGROUND_REQUEST_CODE && staffLocationBridge != null) {
            staffLocationBridge.onBackgroundResult(grantResults);
        }
        // Notification permission request
        if (requestCode == StaffLocationBridge.NOTIFICATION_REQUEST_CODE && staffLocationBridge != null) {
            staffLocationBridge.onNotificationResult(grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-assert the staff policy each time the app comes back.
        StaffPolicy.apply(this);
        if (staffLocationBridge != null) {
            staffLocationBridge.onActivityResumed();
        }
    }

    @Override
    public void onPause() {
        // Pair teardown with onResume.
        if (staffLocationBridge != null) {
            // The bridge is paused before super.onPause, mirroring onResume, where it resumes
            // after super.onResume.
            staffLocationBridge.onActivityPaused();
        }
        super.onPause();
    }

    // A deep link tapped while the app is already running arrives via
    // onNewIntent rather than onCreate, so route it through the same helper.
    // It also delivers a re-tapped class-nudge notification, whose batch we
    // capture here.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The launch intent is recorded before routing, so the batch is stored even when the
        // intent is not a deep link.
        DeviceFeaturesPlugin.rememberLaunchIntent(intent);
        openDeepLink(intent);
    }

    /**
     * Opens an https link to the app host in the in-app WebView. Downloads,
     * static assets and well-known files are handed to the browser instead.
     */
    private void openDeepLink(Intent intent) {
        try {
            // Only VIEW intents reach the routing below; notification taps and other intents stop
            // here.
            if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
            Uri data = intent.getData();
            if (data == null || !"https".equals(data.getScheme())
                    || !APP_HOST.equalsIgnoreCase(data.getHost())) return;
            // A link with no path becomes "" and so loads in the WebView.
            String path = data.getPath() == null ? "" : data.getPath();
            // Files and bootstrap assets open in the browser.
            if (path.startsWith("/downloads/")
                    || path.startsWith("/_next/")
                    || path.startsWith("/.well-known/")
                    || path.matches("(?i).*\\.(apk|pdf|png|jpe?g|webp|svg|ico|json|txt|xml)$")) {
                // The selector targets the browser category, so the link is opened by a browser
                // instead of coming back through the app's own VIEW handling.
                Intent browser = Intent.makeMainSelectorActivity(
                        Intent.ACTION_MAIN,
                        Intent.CATEGORY_APP_BROWSER);
                browser.setData(data);
                // Required to start the browser in its own task rather than on top of this
                // activity.
                browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(browser);
                return;
            }
            if (getBridge() == null || getBridge().getWebView() == null) return;
            // Yield one UI-loop turn so the WebView is ready before loadUrl.
            WebView wv = getBridge().getWebView();
            // The full URL, including its query and fragment, is loaded.
            wv.post(() -> wv.loadUrl(data.toString()));
        } catch (RuntimeException e) {
            Log.w("MainActivity", "Deep link skipped: " + e.getMessage());
        }
    }

    /**
     * Keeps the system bars solid with dark icons and pads the content view
     * by exactly the part of each system bar / display cutout that overlaps
     * it. Pads are re-evaluated whenever the content view changes size.
     */
    private void fitInsideSystemBars() {
        Window w = getWindow();
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(w, w.getDecorView());
        // Light appearance means dark icons on the bars.
        controller.setAppearanceLightStatusBars(true);
        controller.setAppearanceLightNavigationBars(true);

        View content = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(content, (v, insets) -> {
            // The display cutout is included so content is also kept clear of a notch, e.g. in
            // landscape.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            padWhereBarsOverlap(v, bars);
            // Insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Re-evaluate pads when this view's size changes without a
        // system-insets dispatch.
        content.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            // Only a change in width or height triggers a new insets pass; moving the view at the
            // same size does not.
            if ((r - l) != (orr - ol) || (b - t) != (ob - ot)) {
                ViewCompat.requestApplyInsets(v);
            }
        });
        // Triggers the first pass; without it padding would wait for the next system dispatch.
        ViewCompat.requestApplyInsets(content);
    }

    private static void padWhereBarsOverlap(View v, Insets s) {
        // Before the first layout the size is 0 and the padding cannot be measured; the layout
        // listener requests insets again once a size exists.
        if (v.getWidth() == 0 || v.getHeight() == 0) return;
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        View root = v.getRootView();
        // Example: with a 63 px status bar and the view at y = 0, pt = 63; if the view already
        // starts at y = 63, pt = 0. Left, right and bottom work the same way against the view's
        // distance from each root edge.
        int pl = Math.max(0, s.left - loc[0]);
        int pt = Math.max(0, s.top - loc[1]);
        // The right gap is the root width minus the view's right edge; bottom uses height the same
        // way, e.g. a full-height view over a 126 px navigation bar gets pb = 126.
        int pr = Math.max(0, s.right - (root.getWidth() - (loc[0] + v.getWidth())));
        int pb = Math.max(0, s.bottom - (root.getHeight() - (loc[1] + v.getHeight())));
        v.setPadding(pl, pt, pr, pb);
    }

    private void createAlarmChannel() {
        // Notification channels exist only from API 26, so older devices skip this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Alarm stream usage so the chime ignores the media volume slider.
        // Content type SONIFICATION because we're delivering a short cue.
        Uri alarmUri = Uri.parse(
            "android.resource://" + getPackageName() + "/" + R.raw.alarm_chime);
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        NotificationChannel ch = new NotificationChannel(
            ALARM_CHANNEL_ID,
            "Fee and class alarms",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Loud alerts for fees received and classes that have started");
        ch.setSound(alarmUri, attrs);
        ch.enableVibration(true);
        // Pattern of off/on pairs in ms: no delay, then three 500 ms pulses with 250 ms pauses.
        ch.setVibrationPattern(new long[]{0, 500, 250, 500, 250, 500});
        ch.enableLights(true);
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        // Override OS-level Do Not Disturb so the alarm always breaks through.
        ch.setBypassDnd(true);
        // Calling this on every launch is fine: for an existing id the system keeps the user's
        // settings and does not change the sound.
        nm.createNotificationChannel(ch);
    }

    private void createChatChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Uses the device's default notification sound. IMPORTANCE_HIGH so
        // messages pop as heads-up banners.
        NotificationChannel ch = new NotificationChannel(
            CHAT_CHANNEL_ID,
            "Chat Messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("New messages from coaches, parents and the academy");
        ch.enableVibration(true);
        // PRIVATE hides the message text on a secure lock screen, unlike the PUBLIC alarm and
        // nudge channels.
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
        nm.createNotificationChannel(ch);
    }

    /**
     * The class-nudge channels. A channel's sound is frozen on first
     * creation, so each bundled sound needs its own channel id.
     * IMPORTANCE_HIGH makes them heads-up, and they bypass Do Not Disturb.
     */
    private void createNudgeChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        String base = "android.resource://" + getPackageName() + "/";
        makeNudgeChannel(nm, "nudge_bell",
            "Class nudge: Martial Bell", Uri.parse(base + R.raw.martial_bell), attrs);
        makeNudgeChannel(nm, "nudge_siren",
            "Class nudge: High Siren", Uri.parse(base + R.raw.high_siren), attrs);
        // No bundled sound — the channel uses the device default notification sound.
        makeNudgeChannel(nm, "nudge_urgent",
            "Class nudge: Default Urgent", null, null);
    }

    private void makeNudgeChannel(NotificationManager nm, String id, String name,
                                  Uri sound, AudioAttributes attrs) {
        NotificationChannel ch = new NotificationChannel(
            id, name, NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Reminder to mark attendance while a class is running");
        if (sound != null) ch.setSound(sound, attrs);
        ch.enableVibration(true);
        // Two 400 ms pulses separated by a 200 ms pause.
        ch.setVibrationPattern(new long[]{0, 400, 200, 400});
        ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(true);
        nm.createNotificationChannel(ch);
    }
}
