/*
 * Opens the app from the launcher intent and checks the start URL, the six named plugins and the
 * SpartansAndroid interface. It also checks that three channels play their raw sounds, that the
 * chat and urgent channels exist, and that screenshots are not blocked before any policy.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.net.Uri;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher starts the app with its web page, plugins, bridge and channels. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheWholeApp() {
        Page page = Page.open();
        assertEquals("https://erp.company.example", page.web().getLastLoadedUrl());
        for (String plugin : new String[] { "AlarmAudio", "AppIcon", "AppUpdate", "DeviceFeatures",
                "LocalNotifications", "PushNotifications" }) {
            assertNotNull(plugin, page.activity.getBridge().getPlugin(plugin));
        }
        assertNotNull(page.spartans());
        NotificationManager nm = page.activity.getSystemService(NotificationManager.class);
        // Channel sounds are android.resource URIs built from the package name and the raw
        // resource id.
        String raw = "android.resource://in.melsania.staff/";
        assertEquals(Uri.parse(raw + R.raw.alarm_chime), nm.getNotificationChannel("staff_alarm").getSound());
        assertEquals(Uri.parse(raw + R.raw.martial_bell), nm.getNotificationChannel("nudge_bell").getSound());
        assertEquals(Uri.parse(raw + R.raw.high_siren), nm.getNotificationChannel("nudge_siren").getSound());
        assertNotNull(nm.getNotificationChannel("chat_messages"));
        assertNotNull(nm.getNotificationChannel("nudge_urgent"));
        // No FLAG_SECURE bit yet, since no policy is stored at launch.
        assertEquals(0, page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
