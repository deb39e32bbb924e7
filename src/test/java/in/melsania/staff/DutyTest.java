/*
 * Drives duty tracking as the page would, through StaffLocationBridge, against a local
 * AcademyServer that records each location post. It covers an on-demand start with a trip,
 * scheduled starts from the alarm and after a boot, and the wipe when another account signs in.
 * Robolectric does not run started services, so deliver hands the recorded start intent to a
 * ServiceController, and each test destroys the service itself after a stop.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import academy.AcademyServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Duty tracking on demand, on a schedule, and across an account switch. */
@RunWith(RobolectricTestRunner.class)
public class DutyTest {
    private static final long HOUR = 3_600_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private AcademyServer server;
    private String api;
    private Page page;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system choose a free port, and null means no update file is served.
        server = new AcademyServer(0, null);
        api = "https://api.company.example:" + server.port();
        // Fine location is granted here so that starts pass the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page = Page.open();
    }

    @After
    public void close() { server.close(); }

    /** Android's part: hands the service the intent the app last started it with. */
    private ServiceController<DutyLocationService> deliver(ServiceController<DutyLocationService> running) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service start", intent);
        // With running given, withIntent sends the intent to the same instance, which is how a
        // token update reaches the live service. startCommand(0, 1) runs onStartCommand with flags
        // 0 and start id 1.
        ServiceController<DutyLocationService> c = running != null ? running.withIntent(intent)
                : Robolectric.buildService(DutyLocationService.class, intent).create();
        return c.startCommand(0, 1);
    }

    private AcademyServer.Posted fix(String provider, double lat) throws Exception {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(77.2);
        l.setAccuracy(12f);
        l.setTime(System.currentTimeMillis());
        // Delivery runs once the main looper is idled. The post then leaves from the service's
        // sender thread, so nextLocation waits up to 5 s for the server to record it.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        return server.nextLocation(5000);
    }

    private AlarmManager alarms() { return app.getSystemService(AlarmManager.class); }

    private String schedule(long s, long e) {
        // The apiBase ends in /api/, and the token lasts 24 hours, well past every window these
        // tests use.
        return "{\"role\":\"COACH\",\"apiBase\":\"" + api + "/api/\",\"token\":\"sched-token\",\"tokenExpiresMs\":"
                + (System.currentTimeMillis() + HOUR * 24) + ",\"windows\":[{\"s\":" + s + ",\"e\":" + e + "}]}";
    }

    @Test
    public void dutyServiceSendsEachFixWithTheCurrentTokenUntilStopped() throws Exception {
        // The payload carries a trip, so each post is expected to include tripId, and the apiBase
        // ends in a slash.
        String payload = "{\"apiBase\":\"" + api + "/\",\"token\":\"t1\",\"role\":\"COACH\",\"tripId\":\"trip-9\","
                + "\"windowEndMs\":" + (System.currentTimeMillis() + HOUR) + "}";
        assertTrue(page.spartans().startDutyService(payload));
        ServiceController<DutyLocationService> service = deliver(null);
        assertTrue(page.spartans().isDutyServiceRunning());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        AcademyServer.Posted first = fix(LocationManager.GPS_PROVIDER, 28.6);
        assertEquals("t1", first.token());
        JSONObject body = new JSONObject(first.body());
        assertEquals(28.6, body.getDouble("lat"), 1e-9);
        assertEquals(77.2, body.getDouble("lng"), 1e-9);
        assertEquals(12.0, body.getDouble("accuracy"), 1e-6);
        assertEquals("trip-9", body.getString("tripId"));
        assertTrue(body.getLong("at") > 0);

        page.spartans().updateDutyToken("t2");
        // updateDutyToken only starts a service intent, so deliver(service) hands it to the live
        // instance before the next reading.
        deliver(service);
        // A network provider reading is posted as well, now with the new token.
        assertEquals("t2", fix(LocationManager.NETWORK_PROVIDER, 28.7).token());

        page.spartans().stopDutyService();
        assertNotNull(shadowOf(app).getNextStoppedService());
        // Robolectric records the stop but does not destroy the service. destroy runs onDestroy,
        // which clears running and removes the listener.
        service.destroy();
        assertFalse(page.spartans().isDutyServiceRunning());
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void scheduleArmsTheAlarmWhichStartsTheServiceInsideAWindowAndBootReArms() throws Exception {
        long now = System.currentTimeMillis();
        assertTrue(page.spartans().setDutySchedule(schedule(now + HOUR, now + 2 * HOUR)));
        // A window in the future is armed at its start.
        assertEquals(now + HOUR, shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime);

        // A window that is already open: the alarm watches over it and starts the service.
        assertTrue(page.spartans().setDutySchedule(schedule(now - 60_000, now + HOUR)));
        ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // Sending the pending intent and idling runs DutyAlarmReceiver, which is expected to start
        // the service because the window opened a minute ago.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<DutyLocationService> service = deliver(null);
        assertEquals("sched-token", fix(LocationManager.GPS_PROVIDER, 28.6).token());
        assertTrue(new JSONObject(page.spartans().getDutyStatus()).getBoolean("serviceRunning"));
        long rearmed = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime;
        // While the window stays open, the alarm is re-armed within 10 minutes.
        assertTrue(rearmed > System.currentTimeMillis() && rearmed <= System.currentTimeMillis() + 10 * 60_000);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        long afterBoot = shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime;
        // After a boot inside an open window, the alarm is set to fire within 3 s.
        assertTrue(afterBoot - System.currentTimeMillis() <= 3_000);

        // Pausing is expected to cancel the alarm, stop the service and end the staff session, so
        // nextAlarmMs reads 0.
        page.spartans().pauseDutyTracking();
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        JSONObject status = new JSONObject(page.spartans().getDutyStatus());
        assertFalse(status.getBoolean("staff"));
        assertEquals(0, status.getLong("nextAlarmMs"));
    }

    @Test
    public void anotherAccountWipesThePreviousSchedule() {
        assertTrue(page.spartans().setActiveSession("user-1", "Teacher"));
        long now = System.currentTimeMillis();
        assertTrue(page.spartans().setDutySchedule(schedule(now + HOUR, now + 2 * HOUR)));
        // The same user with more roles keeps the schedule and its alarm.
        assertTrue(page.spartans().setActiveSession("user-1", "Teacher,Admin"));
        assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

        // A different user wipes the schedule: the alarm is gone, the service is stopped and the
        // new id is stored.
        assertTrue(page.spartans().setActiveSession("user-2", "Teacher"));
        assertNull(shadowOf(alarms()).peekNextScheduledAlarm());
        assertFalse(DutyScheduler.isStaffSession(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals("user-2", SessionGuard.userId(app));
    }
}
