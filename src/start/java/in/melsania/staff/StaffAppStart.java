/*
 * Starts the app under Robolectric, this app's Android host, as the launcher's default icon does,
 * and prints what came up. Run: mvn test -Dtest=StaffAppStart [-Dlink=https://app.academy.example/...]
 * The host's part: Robolectric has no WebView package, so one is set before the activity starts.
 */
package in.melsania.staff;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a JUnit test so that Robolectric can host the activity. It asserts nothing and only
 * prints what it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class StaffAppStart {

    /** The launcher's intent for the default icon's alias, with an optional link to open. */
    static Intent launcherIntent(String link) {
        // With a link, the view intent goes straight to MainActivity. Without one, the
        // MAIN/LAUNCHER intent names the MainActivityDefault alias, as the home screen would.
        if (link != null && !link.isEmpty()) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                    .setComponent(new ComponentName("in.melsania.staff", "in.melsania.staff.MainActivity"));
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("in.melsania.staff", "in.melsania.staff.MainActivityDefault"));
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start, resume and visible. Idling the main
        // looper afterwards runs work posted during those steps before anything is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void start() {
        MainActivity activity = launch(launcherIntent(System.getProperty("link"))).get();
        // The last URL handed to the WebView shows which page the start opened.
        System.out.println("Page loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        for (String plugin : new String[] { "AlarmAudio", "AppIcon", "AppUpdate", "DeviceFeatures",
                "LocalNotifications", "PushNotifications" }) {
            // A null handle means the bridge has no plugin registered under that name.
            PluginHandle handle = activity.getBridge().getPlugin(plugin);
            System.out.println("Plugin " + plugin + ": " + (handle == null ? "missing" : "registered"));
        }
        System.out.println("SpartansAndroid: " + (shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("SpartansAndroid") == null ? "missing" : "added"));
        // Prints each notification channel created by now, with its sound URI, or null for a
        // silent channel.
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Channel " + channel.getId() + ": sound " + channel.getSound());
        }
    }
}
