/*
 * Calls the SpartansAndroid bridge's request methods, plays Android's part by calling
 * onRequestPermissionsResult directly, and checks both the dialog request codes and the
 * CustomEvents that Page.got finds in the page's scripts. Setup prompts (background, precise,
 * notifications, battery, exact alarms) report under spartans-duty-setup and are refused until
 * setStaffPolicy stores a staff role. When a dialog is answered empty, or a refused prompt is
 * asked again, the code opens a settings screen, which nextSettingsScreen reads from the
 * activity's started intents. Each test starts from a fresh Page opened in the @Before method.
 */
package in.melsania.staff;

import static in.melsania.staff.StaffLocationBridge.BACKGROUND_REQUEST_CODE;
import static in.melsania.staff.StaffLocationBridge.NOTIFICATION_REQUEST_CODE;
import static in.melsania.staff.StaffLocationBridge.REQUEST_CODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Permission and setup prompts, their results and the page's events. */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptsTest {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * A newly launched page for each test; activity is its shadow, used to read requested
     * permissions and started activities.
     */
    private Page page;
    private ShadowActivity activity;

    /**
     * Runs before each test, so no prompt state from one test reaches the next.
     */
    @Before
    public void open() {
        page = Page.open();
        activity = shadowOf(page.activity);
    }

    /** Android's part: the dialog was answered after a while, as a person does. */
    private void answer(int code, String permission, int... results) {
        // Moves the clock one second forward before answering, so the result comes after a delay
        // rather than instantly.
        SystemClock.sleep(1000);
        // A grant is also applied to the app's permission state, because the code's later checks
        // read it there and not from the results array.
        if (results.length > 0 && results[0] == GRANTED) shadowOf(page.activity.getApplication()).grantPermissions(permission);
        page.activity.onRequestPermissionsResult(code, new String[] { permission }, results);
    }

    /**
     * The action of the next started activity, or null if none; each call consumes one recorded
     * start.
     */
    private String nextSettingsScreen() {
        Intent next = activity.getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    @Test
    public void locationRequestReachesTheDialogAndItsResultTheEvent() throws Exception {
        // No location permission is granted at first.
        assertFalse(page.spartans().hasStaffLocationPermission());
        page.spartans().requestStaffLocationPermission();
        // Fine and coarse location are asked together under REQUEST_CODE.
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        assertEquals(REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
                request.requestedPermissions);
        // Empty arrays stand for a dismissed dialog, and the event reports cancelled:true with
        // granted:false.
        page.activity.onRequestPermissionsResult(REQUEST_CODE, new String[0], new int[0]);
        assertTrue(page.got("spartans-location-permission", "granted:false,cancelled:true"));

        page.spartans().requestStaffLocationPermission();
        // Fine is denied and coarse granted, yet the event reports granted:true, so either
        // location grant is enough.
        page.activity.onRequestPermissionsResult(REQUEST_CODE, request.requestedPermissions, new int[] { DENIED, GRANTED });
        assertTrue(page.got("spartans-location-permission", "granted:true,cancelled:false"));
    }

    @Test
    public void setupPromptsNeedStaffThenAskAndReport() throws Exception {
        // Without a stored staff role the request reports ok:false at once and shows no dialog.
        page.spartans().requestBackgroundLocation();
        assertTrue("no staff context, no prompt", page.got("spartans-duty-setup", "what:'background',ok:false"));
        assertTrue(page.spartans().setStaffPolicy("{\"role\":\"COACH\"}"));

        // Background location first needs the foreground grant, then asks its own dialog.
        page.spartans().requestBackgroundLocation();
        // With foreground location not yet granted, the first dialog is the foreground one under
        // REQUEST_CODE.
        assertEquals(REQUEST_CODE, activity.getLastRequestedPermission().requestCode);
        answer(REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION, GRANTED);
        // After the foreground grant, the background dialog follows under its own code with no
        // further call from the page.
        assertEquals(BACKGROUND_REQUEST_CODE, activity.getLastRequestedPermission().requestCode);
        answer(BACKGROUND_REQUEST_CODE, Manifest.permission.ACCESS_BACKGROUND_LOCATION, DENIED);
        assertTrue(page.got("spartans-duty-setup", "what:'background',ok:false"));
        // Asking again after a refusal does not show the dialog again; it opens the app details
        // settings.
        page.spartans().requestBackgroundLocation();
        assertEquals("a second ask opens app settings", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextSettingsScreen());

        // Fine location was granted above, so this reports ok:true without any dialog being
        // checked.
        page.spartans().requestPreciseLocation();
        assertTrue(page.got("spartans-duty-setup", "what:'precise',ok:true"));

        // Notifications are switched off so that the request has to ask.
        shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        page.spartans().requestNotificationPermission();
        assertEquals(NOTIFICATION_REQUEST_CODE, activity.getLastRequestedPermission().requestCode);
        answer(NOTIFICATION_REQUEST_CODE, Manifest.permission.POST_NOTIFICATIONS, GRANTED);
        assertTrue(page.got("spartans-duty-setup", "what:'notifications',ok:true"));

        // The battery and exact-alarm requests open their settings screens rather than dialogs.
        page.spartans().requestBatteryExemption();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, nextSettingsScreen());
        // Exact alarms are set as not allowed, so the request has something to ask for.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        page.spartans().requestExactAlarmAccess();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, nextSettingsScreen());

        // Coming back through pause and resume posts a resume event, here with ok:false.
        page.activity.onPause();
        page.activity.onResume();
        assertTrue(page.got("spartans-duty-setup", "what:'resume',ok:false"));
    }

    @Test
    public void answersWithoutADialogOpenSettings() throws Exception {
        // The staff role goes first, since setup prompts are refused without one.
        assertTrue(page.spartans().setStaffPolicy("{\"role\":\"COACH\"}"));
        // Fine location is already granted, so the background request goes straight to its own
        // dialog.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.spartans().requestBackgroundLocation();
        // An empty answer to the background dialog leads to the app details settings.
        page.activity.onRequestPermissionsResult(BACKGROUND_REQUEST_CODE, new String[0], new int[0]);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextSettingsScreen());

        // A background dialog that never showed: no pause and no result within two seconds.
        page.activity.getSharedPreferences("spartans_duty_setup", 0).edit().clear().commit();
        page.spartans().requestBackgroundLocation();
        // Two seconds pass on the main looper with neither a pause nor a result; the code then
        // treats the dialog as never shown and opens settings.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextSettingsScreen());

        shadowOf(page.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        page.spartans().requestNotificationPermission();
        // A denied notification dialog opens the app's notification settings and posts an ok:false
        // event.
        page.activity.onRequestPermissionsResult(NOTIFICATION_REQUEST_CODE, new String[] { Manifest.permission.POST_NOTIFICATIONS }, new int[] { DENIED });
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextSettingsScreen());
        assertTrue(page.got("spartans-duty-setup", "what:'notifications',ok:false"));
    }
}
