/*
 * Filters incoming Firebase pushes for the staff app and adds cancellation handling before handing
 * each message to the Capacitor push plugin. onMessageReceived first asks SessionGuard whether the
 * message's target user and role apply here, and rejected messages stop there. For a
 * session-cancelled message it derives the ids of that session's before and start reminders with
 * alarmNotificationId. It then cancels their alarms, shown notifications and stored entries, and
 * for data-only pushes builds its own notice on a high-importance chat channel. Every accepted
 * message still reaches the plugin's own handler afterwards.
 */
package in.melsania.staff;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.capacitorjs.plugins.localnotifications.TimedNotificationPublisher;
import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Push receiver for staff. Pushes not addressed to the current session are
 * dropped. A "session-cancelled" push cancels the local alarms armed for that
 * session and, when it carries no notification of its own, shows a notice
 * built from its data. Everything else is handed to the plugin's service.
 */
public class StaffMessagingService extends MessagingService {

    /**
     * Compared against the data field kind; any other value skips the cancellation steps entirely.
     */
    static final String CALLED_OFF_KIND = "session-cancelled";
    private static final String CHAT_CHANNEL_ID = "chat_messages";
    /**
     * Fixed origin that relative deep-link paths from a payload are appended to; its host is the one
     * MainActivity opens deep links for.
     */
    private static final String APP_ORIGIN = "https://app.academy.example";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (!SessionGuard.allows(this, data.get("targetUserId"), data.get("targetRole"))) {
            // Meant for another account or role: ignore it entirely.
            return;
        }
        if (CALLED_OFF_KIND.equals(data.get("kind"))) {
            // Failures while cancelling are swallowed so that the notice and the plugin handoff
            // below still run.
            try {
                cancelClassAlarms(this, data.get("sessionId"));
            } catch (Exception ignored) { }
            if (message.getNotification() == null) {
                // Data-only delivery: nothing else will show the
                // cancellation, so post the notice ourselves.
                showCalledOffNotice(this, data);
            }
        }
        // Runs for every accepted message, cancellations included, so the plugin still receives
        // them after the local cleanup.
        super.onMessageReceived(message);
    }

    /** FNV-1a hash of "sessionId:kind", reduced to a non-negative notification id. */
    static int alarmNotificationId(String sessionId, String kind) {
        // A null sessionId would hash the text null:kind, but cancelClassAlarms filters out null
        // and empty ids before calling.
        String key = sessionId + ":" + kind;
        int hash = 0x811c9dc5;
        for (int i = 0; i < key.length(); i++) {
            hash ^= key.charAt(i);
            hash *= 0x01000193;
        }
        // Reading the hash as unsigned and taking it modulo two billion keeps the id in
        // 0..1,999,999,999, below Integer.MAX_VALUE; for example a hash of -1 becomes 4294967295,
        // then 294967295.
        return (int) (Integer.toUnsignedLong(hash) % 2_000_000_000L);
    }

    /**
     * The ids are recomputed from sessionId and the kinds before and start, so only alarms
     * scheduled under the same hash of the same key are matched.
     */
    static void cancelClassAlarms(Context context, String sessionId) {
        if (sessionId == null || sessionId.isEmpty()) return;
        AlarmManager alarmManager =
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        NotificationStorage storage = new NotificationStorage(context);
        for (String kind : new String[] { "before", "start" }) {
            int id = alarmNotificationId(sessionId, kind);
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_MUTABLE is
            // passed there; older versions take no flag.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0;
            // Without FLAG_NO_CREATE this lookup creates a PendingIntent when none exists.
            // Cancelling matches on the request code and an intent for the same receiver class, so
            // a scheduled alarm with this id is removed if present.
            PendingIntent existing = PendingIntent.getBroadcast(
                context,
                id,
                new Intent(context, TimedNotificationPublisher.class),
                flags
            );
            if (existing != null && alarmManager != null) {
                alarmManager.cancel(existing); // matches the scheduled intent
            }
            // Also removes a reminder that has already fired and is still showing, then drops its
            // stored copy, keyed by the id as a decimal string.
            NotificationManagerCompat.from(context).cancel(id);
            storage.deleteNotification(Integer.toString(id));
        }
    }

    private static void ensureChatChannel(Context context) {
        // Notification channels exist only from Android 8; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returning when the channel already exists keeps this idempotent across repeated notices.
        if (manager == null || manager.getNotificationChannel(CHAT_CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHAT_CHANNEL_ID,
            "Chat Messages",
            NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("New messages from coaches, parents and the academy");
        channel.enableVibration(true);
        manager.createNotificationChannel(channel);
    }

    private static void showCalledOffNotice(Context context, Map<String, String> data) {
        String title = data.get("title");
        String body = data.get("body");
        // A notice with neither title nor body is skipped; one with only a body gets the fallback
        // title below.
        if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())) return;

        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Nothing is posted when the user has turned off notifications for the app.
        if (!manager.areNotificationsEnabled()) return;
        ensureChatChannel(context);

        // Only a relative path from the payload is honored, always resolved
        // against the fixed app origin; anything else opens the launcher.
        Intent launch = new Intent(context, MainActivity.class);
        String url = data.get("url");
        // A path such as /schedule/42 becomes APP_ORIGIN/schedule/42; absolute URLs and paths
        // starting with // fall through to the launcher intent.
        if (url != null && url.startsWith("/") && !url.startsWith("//")) {
            launch.setAction(Intent.ACTION_VIEW);
            launch.setData(Uri.parse(APP_ORIGIN + url));
        } else {
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP reuses
        // MainActivity when it is already on top.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Time-based id so each notice gets its own notification and intent.
        int requestCode = (int) (System.currentTimeMillis() % 2_000_000_000L);
        // IMMUTABLE keeps the launch intent from being altered by the receiver; UPDATE_CURRENT
        // refreshes extras if the same request code recurs.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent opener = PendingIntent.getActivity(
            context,
            requestCode,
            launch,
            pendingFlags
        );

        // A null body leaves the text and the big-text style empty.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_icon)
            .setContentTitle(title == null || title.isEmpty() ? "Academy Staff" : title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setAutoCancel(true)
            .setContentIntent(opener);
        // The notice is posted under requestCode, which is also the intent's request code, so two
        // notices in the same millisecond share an id and the second replaces the first.
        try {
            // notify() can throw when the notification permission is missing.
            manager.notify(requestCode, builder.build());
        } catch (SecurityException ignored) { }
    }
}
