/*
 * Plays the messaging side by building StaffMessagingService and feeding it RemoteMessages, with
 * the page registered as a pushNotificationReceived listener over the bridge. A session-cancelled
 * push whose target user or role does not match the session set through SpartansAndroid is
 * dropped. A matching push cancels that session's reminders, finding them by the ids
 * alarmNotificationId derives. It then posts a chat_messages notice whose tap opens the given path
 * in the WebView, and hands the message to the plugin. A push that already carries its own
 * notification payload reaches the plugin without a second notice.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/** Pushes are filtered by account and role; a called-off session drops its reminders. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private Page page;
    /**
     * Callback id of the listener registration; a script answering it that mentions the session id
     * shows the message reached the page.
     */
    private String received;

    /** Whether the push plugin handed the page a message about that session. */
    private boolean reachedPlugin(String sessionId) throws Exception {
        // Settles first so that messages delivered on the plugin thread are in the script list.
        page.settle();
        return page.scripts.stream().anyMatch(s -> s.contains(received) && s.contains(sessionId));
    }

    private static RemoteMessage data(Map<String, String> data) {
        // A data-only message, the kind the service turns into its own notice.
        return new RemoteMessage.Builder("staff@fcm").setData(data).build();
    }

    @Test
    public void calledOffSessionCancelsItsRemindersAndShowsANoticeThatOpensItsPage() throws Exception {
        page = Page.open();
        assertTrue(page.spartans().setActiveSession("user-1", "Parent, Teacher"));
        received = page.post("PushNotifications", "addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        // Reminder ids come from the session id and the reminder kind, so the service can find
        // them from sessionId alone.
        int before = StaffMessagingService.alarmNotificationId("sess-9", "before");
        int start = StaffMessagingService.alarmNotificationId("sess-9", "start");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // One hour ahead, in UTC ISO form, so both reminders become pending alarms instead of
        // showing now.
        String at = iso.format(new Date(System.currentTimeMillis() + 3_600_000));
        assertTrue(page.call("LocalNotifications", "schedule", "{\"notifications\":["
                + "{\"id\":" + before + ",\"title\":\"Class soon\",\"body\":\"Batch 7\",\"schedule\":{\"at\":\"" + at + "\"}},"
                + "{\"id\":77,\"title\":\"Other class\",\"body\":\"Batch 8\",\"schedule\":{\"at\":\"" + at + "\"}}]}").getBoolean("success"));
        // No schedule, so this reminder shows at once and is the active notification counted
        // below.
        assertTrue(page.call("LocalNotifications", "schedule", "{\"notifications\":["
                + "{\"id\":" + start + ",\"title\":\"Class started\",\"body\":\"Batch 7\"}]}").getBoolean("success"));
        AlarmManager alarms = page.activity.getSystemService(AlarmManager.class);
        NotificationManager notices = page.activity.getSystemService(NotificationManager.class);
        // Two alarms: the before reminder and the unrelated id 77.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(1, notices.getActiveNotifications().length);

        StaffMessagingService service = Robolectric.buildService(StaffMessagingService.class).create().get();
        // A different target user, then a STUDENT target role, are both dropped: the alarm count
        // stays at two.
        service.onMessageReceived(data(Map.of("kind", "session-cancelled", "sessionId", "sess-9", "targetUserId", "user-2", "title", "x")));
        service.onMessageReceived(data(Map.of("kind", "session-cancelled", "sessionId", "sess-9", "targetRole", "STUDENT", "title", "x")));
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
        assertFalse("dropped messages reach no plugin", reachedPlugin("sess-9"));

        // User user-1 with role COACH is applied.
        service.onMessageReceived(data(Map.of("kind", "session-cancelled", "sessionId", "sess-9", "targetUserId", "user-1",
                "targetRole", "COACH", "title", "Class called off", "body", "Batch 7 will not meet today", "url", "/sessions/sess-9")));
        // Only the session's before alarm is cancelled; id 77 stays.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Map<String, ?> stored = page.activity.getSharedPreferences("NOTIFICATION_STORE", 0).getAll();
        // The notification store keeps only id 77, so the session's entry is removed.
        assertEquals("[77]", stored.keySet().toString());
        // Still one notice: the shown start reminder is gone and the cancellation notice has taken
        // its place.
        assertEquals(1, notices.getActiveNotifications().length);
        Notification notice = notices.getActiveNotifications()[0].getNotification();
        assertEquals("chat_messages", notice.getChannelId());
        assertEquals("Class called off", notice.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(reachedPlugin("sess-9"));

        // Tapping the notice loads its url path on the app's host.
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        page.controller.newIntent(tap);
        page.settle();
        assertEquals("https://app.academy.example/sessions/sess-9", page.web().getLastLoadedUrl());

        // gcm.n.e set to 1, with a title, marks a message that carries its own notification
        // payload.
        Bundle withNotification = new Bundle();
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "Class called off");
        withNotification.putString("kind", "session-cancelled");
        withNotification.putString("sessionId", "sess-10");
        service.onMessageReceived(new RemoteMessage(withNotification));
        // For such a message the service posts no extra notice, yet the message still reaches the
        // plugin.
        assertEquals("no second notice", 1, notices.getActiveNotifications().length);
        assertTrue(reachedPlugin("sess-10"));
    }
}
