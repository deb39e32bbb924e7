/*
 * Checks FLAG_SECURE on the activity window as the SpartansAndroid bridge applies the screenshot
 * policy. Blocking is refused until setStaffPolicy stores a staff role. It then follows
 * allowScreenshots and later toggles, and onResume puts it back. A non-staff role clears the staff
 * flag, the duty session, its alarm and the duty setup preferences.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page's screenshot policy reaches the window; a non-staff role clears duty state. */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotPolicyTest {

    /**
     * True when FLAG_SECURE is set in the window attributes.
     */
    private static boolean secure(Page page) {
        return (page.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    @Test
    public void policyBlocksAndAllowsScreenshotsAndNonStaffClearsDutyState() {
        Page page = Page.open();
        StaffLocationBridge spartans = page.spartans();
        // Refused before any policy, and the window stays unflagged.
        assertFalse("no policy before a staff role is stored", spartans.setScreenshotBlocked(true));
        assertFalse(secure(page));

        assertTrue(spartans.setStaffPolicy("{\"role\":\"COACH\",\"allowScreenshots\":false,\"mandatoryPermissions\":true}"));
        assertTrue(secure(page));
        assertTrue(spartans.setScreenshotBlocked(false));
        assertFalse(secure(page));
        assertTrue(spartans.setScreenshotBlocked(true));
        // The flag is cleared outside the app, so only the resume step can set it again.
        page.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        page.activity.onPause();
        page.activity.onResume();
        assertTrue("onResume re-applies the policy", secure(page));

        long now = System.currentTimeMillis();
        // A duty window one to two hours ahead, which schedules an alarm that the non-staff role
        // must cancel.
        assertTrue(spartans.setDutySchedule("{\"role\":\"ADMIN\",\"apiBase\":\"https://api.company.example\",\"token\":\"t\","
                + "\"windows\":[{\"s\":" + (now + 3_600_000) + ",\"e\":" + (now + 7_200_000) + "}]}"));
        assertFalse(spartans.setStaffPolicy("{\"role\":\"PARENT\"}"));
        assertFalse(secure(page));
        assertFalse(StaffPolicy.isStaff(page.activity));
        assertFalse(DutyScheduler.isStaffSession(page.activity));
        assertNull(shadowOf(page.activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
        assertEquals("{}", page.activity.getSharedPreferences("spartans_duty_setup", 0).getAll().toString());
    }
}
