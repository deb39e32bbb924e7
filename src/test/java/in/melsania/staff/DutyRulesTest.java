/*
 * Checks the rules behind duty tracking by calling DutyScheduler and SessionGuard directly and
 * reading their stored state back. It covers which windows save keeps and where the next alarm
 * lands, when an alarm may start the location service, and which accounts and roles are allowed.
 * It also checks that the page's bridge refuses bad input and a foreign page.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules duty tracking rests on: windows, alarms, tokens, accounts and the page's input. */
@RunWith(RobolectricTestRunner.class)
public class DutyRulesTest {
    private static final long MIN = 60_000L, HOUR = 60 * MIN;
    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();

    /**
     * Pairs consecutive numbers into {s, e} windows, so the argument count must be even:
     * windows(a, b, c, d) gives two windows.
     */
    private static JSONArray windows(long... startEnd) throws Exception {
        JSONArray a = new JSONArray();
        for (int i = 0; i < startEnd.length; i += 2) a.put(new org.json.JSONObject().put("s", startEnd[i]).put("e", startEnd[i + 1]));
        return a;
    }

    private boolean save(long tokenExp, JSONArray windows) {
        return DutyScheduler.save(app, "COACH", "https://api.company.example", "tok", tokenExp, windows);
    }

    @Test
    public void saveKeepsLiveWindowsUpToTwentyAndAnInvalidCallChangesNothing() throws Exception {
        // The list holds a past window, one starting at 0 and one of zero length. The assertion
        // below holds only if save drops all three.
        JSONArray w = windows(now - 2 * HOUR, now - HOUR, 0, now + 3 * HOUR, now + HOUR / 2, now + HOUR / 2);
        for (int i = 0; i < 19; i++) w.put(windows(now + 2 * HOUR + i * MIN, now + 3 * HOUR).get(0));
        w.put(windows(now + HOUR, now + 2 * HOUR).get(0));
        w.put(windows(now + HOUR / 4, now + 2 * HOUR).get(0));
        assertTrue(save(now + HOUR, w));
        // After those are dropped, the nineteen windows from now+2h plus the now+HOUR window make
        // twenty. The now+HOUR/4 window is the twenty-first, so it is cut and the earliest start
        // is now+HOUR.
        assertEquals("the twentieth kept window counts, the twenty-first does not", now + HOUR, DutyScheduler.nextAlarmMs(app));

        // The role must be an upper-case staff role and the token must not be empty. Each refused
        // save leaves the earlier schedule, and its now+HOUR alarm, in place.
        assertFalse(DutyScheduler.save(app, "PARENT", "https://api.company.example", "tok", now + HOUR, windows(now + MIN, now + HOUR)));
        assertFalse(DutyScheduler.save(app, "coach", "https://api.company.example", "tok", now + HOUR, windows(now + MIN, now + HOUR)));
        assertFalse(DutyScheduler.save(app, "ADMIN", "https://api.company.example", "", now + HOUR, windows(now + MIN, now + HOUR)));
        assertEquals(now + HOUR, DutyScheduler.nextAlarmMs(app));
    }

    @Test
    public void alarmStartsTheServiceOnlyInsideAWindowWithAFreshToken() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The token expired a minute ago, and the window opens HOUR/120 = 30 000 ms from now.
        assertTrue(save(now - MIN, windows(now + HOUR / 120, now + HOUR)));
        DutyScheduler.onAlarm(app);
        assertEquals("token-expired", DutyScheduler.lastError(app));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue("re-armed", DutyScheduler.nextAlarmMs(app) > now);

        // The renewed token lasts an hour. The window still opens 30 s ahead, yet the next
        // assertion expects the service to start.
        DutyScheduler.updateToken(app, "tok2", now + HOUR);
        DutyScheduler.onAlarm(app);
        assertEquals("starts within the minute's slack", "tok2", shadowOf(app).getNextStartedService().getStringExtra("token"));
        assertEquals("", DutyScheduler.lastError(app));

        assertTrue(save(now + HOUR, windows(now - HOUR, now + 4 * MIN)));
        // A window ending 4 min from now gets its alarm 30 000 ms after that end.
        assertEquals("inside a window that ends soon", now + 4 * MIN + 30_000, DutyScheduler.nextAlarmMs(app));
        assertTrue(save(now + HOUR, windows(now - HOUR, now + HOUR)));
        // A longer open window gets a watchdog alarm. It is measured from a later clock reading,
        // so the gap is just over 9 and at most 10 minutes.
        long watchdog = DutyScheduler.nextAlarmMs(app) - System.currentTimeMillis();
        assertTrue(watchdog > 9 * MIN && watchdog <= 10 * MIN);

        assertTrue(save(now + HOUR, new JSONArray()));
        // With no windows left, the next alarm reads 0 and none is scheduled.
        assertEquals(0, DutyScheduler.nextAlarmMs(app));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void accountsAndRolesDecideWhatIsAllowedAndWiped() throws Exception {
        // Each case names one outcome of allows. The last one expects lower-case teacher not to
        // count.
        assertTrue(SessionGuard.allows(null, null, null, null));
        assertFalse(SessionGuard.allows(null, "Teacher", null, "COACH"));
        assertFalse(SessionGuard.allows("u2", "Teacher", "u1", null));
        assertTrue(SessionGuard.allows("u1", "Parent, Teacher", "u1", "COACH"));
        assertTrue(SessionGuard.allows("u1", "SuperAdmin", "", "ADMIN"));
        assertFalse(SessionGuard.allows("u1", "teacher,Student", null, "COACH"));

        assertTrue(save(now + HOUR, windows(now + HOUR, now + 2 * HOUR)));
        SessionGuard.set(app, "u1", "Teacher");
        SessionGuard.set(app, "", "Admin");
        // An empty id and a 65-character id are both ignored, so u1 and Teacher stay stored.
        SessionGuard.set(app, "x".repeat(65), "Admin");
        assertEquals("u1", SessionGuard.userId(app));
        assertEquals("Teacher", SessionGuard.roles(app));
        assertTrue("the first sign-in wipes nothing", DutyScheduler.isStaffSession(app));
        SessionGuard.clear(app);
        assertTrue("a reset leaves the schedule", DutyScheduler.isStaffSession(app));
    }

    @Test
    public void pageInputOutsideTheRulesIsRefused() throws Exception {
        Page page = Page.open();
        StaffLocationBridge spartans = page.spartans();
        String ok = "{\"apiBase\":\"https://api.company.example\",\"token\":\"t\",\"role\":\"COACH\",\"windowEndMs\":" + (now + HOUR) + "}";
        assertFalse("no location permission", spartans.startDutyService(ok));
        // Coarse location permission is enough for a start to pass the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Each pair swaps one part of the valid payload for a bad value: the role, the host, the
        // scheme, an empty token, or a window that ended 1 ms ago.
        for (String[] bad : new String[][] { { "COACH", "PARENT" }, { "api.company.example", "api.othercompany.example" },
                { "https:", "http:" }, { "\"t\"", "\"\"" }, { String.valueOf(now + HOUR), String.valueOf(now - 1) } }) {
            assertFalse(bad[1], spartans.startDutyService(ok.replace(bad[0], bad[1])));
        }
        assertTrue(spartans.startDutyService(ok));

        // Once the WebView has loaded another origin, the session, schedule and policy calls are
        // refused.
        page.webView.loadUrl("https://evil.example/");
        assertFalse(spartans.setActiveSession("u1", "Teacher"));
        assertFalse(spartans.setDutySchedule("{\"role\":\"COACH\",\"apiBase\":\"https://api.company.example\",\"token\":\"t\",\"windows\":[]}"));
        assertFalse(spartans.setStaffPolicy("{\"role\":\"COACH\"}"));
    }
}
