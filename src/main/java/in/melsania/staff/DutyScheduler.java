/*
 * Keeps a staff member's duty session (role, API base, token and its expiry) and a list of duty
 * time windows in one private preference file, and drives a single alarm from them. save filters
 * and stores the windows, then arms the alarm through reschedule. When the alarm fires, onAlarm
 * starts DutyLocationService inside an active window if the token is still valid and the service
 * is not running, then always re-arms. Inside a window the alarm acts as a watchdog; between
 * windows it targets the next start; with no future window it is cancelled and nextAlarm is 0.
 * Without a staff role and a stored token, every path cancels the alarm, and lastError keeps the
 * most recent failure for display.
 */
package in.melsania.staff;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

final class DutyScheduler {

    /**
     * All state lives in this one file, so clearAll's clear() wipes the session, windows,
     * nextAlarm and lastError together.
     */
    private static final String PREFS = "duty_schedule";
    static final String ACTION_ALARM = "in.melsania.staff.DUTY_ALARM";
    /**
     * Building the same explicit intent with this same request code each time yields a matching
     * PendingIntent, so a new set replaces the previous alarm instead of adding a second, and
     * cancelAlarm removes whatever reschedule armed.
     */
    private static final int ALARM_CODE = 7422;

    /** Grace before a duty window opens at which the service may already start. */
    private static final long EARLY_SLACK_MS = 60L * 1000L;
    /** Longest gap between alarms while inside a duty window. */
    private static final long WATCHDOG_MS = 10L * 60L * 1000L;
    /** How soon to start after a reboot (lets the app process settle first). */
    private static final long BOOT_START_DELAY_MS = 3_000L;
    /** Safety cap — never store more windows than this, however large the
     *  schedule handed in. */
    private static final int MAX_WINDOWS = 20;

    private DutyScheduler() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Exact, case-sensitive match; any other string, including null, is not staff.
     */
    static boolean isStaffRole(String role) {
        return "COACH".equals(role) || "ADMIN".equals(role) || "SUPER_ADMIN".equals(role);
    }

    /**
     * Needs both a staff role and a stored token; reschedule and onAlarm cancel the alarm when
     * this is false.
     */
    static boolean isStaffSession(Context c) {
        SharedPreferences p = prefs(c);
        return isStaffRole(p.getString("role", null)) && p.getString("token", null) != null;
    }

    static String role(Context c) {
        return prefs(c).getString("role", null);
    }

    /** Why duty scheduling last failed ("token-expired", "alarm: …", "start: …").
     *  Empty when healthy. */
    static String lastError(Context c) {
        return prefs(c).getString("lastError", "");
    }

    /** Store a fresh schedule and (re)arm the alarm. */
    static boolean save(Context c, String role, String apiBase, String token,
                        long tokenExp, JSONArray windows) {
        // An invalid call writes nothing, so the previous schedule and alarm stay as they were.
        if (!isStaffRole(role) || apiBase == null || token == null || token.isEmpty()
                || windows == null) return false;
        JSONArray keep = new JSONArray();
        long now = System.currentTimeMillis();
        // The cap counts kept windows, not scanned ones, so skipped entries do not use up any of
        // the 20 slots.
        for (int i = 0; i < windows.length() && keep.length() < MAX_WINDOWS; i++) {
            JSONObject w = windows.optJSONObject(i);
            if (w == null) continue;
            long s = w.optLong("s", 0), e = w.optLong("e", 0);
            // With now = 1000: {s:500,e:2000} is kept; {s:500,e:900} has ended, {s:0,e:2000} has
            // no start and {s:2000,e:2000} is empty, so those are dropped. Kept entries are
            // rebuilt with only s and e.
            if (s > 0 && e > s && e >= now) {
                try { keep.put(new JSONObject().put("s", s).put("e", e)); }
                catch (Exception ignored) {}
            }
        }
        // apply() updates the in-memory preferences immediately, so the reschedule call below
        // already sees the new windows and token.
        prefs(c).edit()
                .putString("role", role)
                .putString("apiBase", apiBase)
                .putString("token", token)
                .putLong("tokenExp", tokenExp)
                .putString("windows", keep.toString())
                .putString("lastError", "")
                .apply();
        reschedule(c, false);
        return true;
    }

    /**
     * Record/refresh the logged-in staff session WITHOUT touching the
     * schedule or the alarm.
     */
    static boolean ensureSession(Context c, String role, String apiBase,
                                 String token, long tokenExp) {
        if (!isStaffRole(role) || apiBase == null || token == null || token.isEmpty()) {
            return false;
        }
        // Unlike save, leaves windows, nextAlarm and lastError untouched, so an armed alarm keeps
        // its time.
        prefs(c).edit()
                .putString("role", role)
                .putString("apiBase", apiBase)
                .putString("token", token)
                .putLong("tokenExp", tokenExp)
                .apply();
        return true;
    }

    /**
     * Same role/host, freshly-rotated token. Without this the service would
     * keep sending the first token it ever saw.
     */
    static void updateToken(Context c, String token, long tokenExp) {
        // Only refreshes an existing staff session; with no stored session, or a null or empty
        // token, nothing is written, so this can never create one.
        if (!isStaffSession(c) || token == null || token.isEmpty()) return;
        prefs(c).edit()
                .putString("token", token)
                .putLong("tokenExp", tokenExp)
                .apply();
    }

    /** Forget everything and stop the service. */
    static void clearAll(Context c) {
        // After the clear, isStaffSession is false, so any alarm or reschedule that still runs
        // cancels itself instead of restarting the service.
        cancelAlarm(c);
        prefs(c).edit().clear().apply();
        DutyLocationService.stop(c.getApplicationContext());
    }

    static void cancelAlarm(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            // Failures are swallowed so clearAll and reschedule carry on.
            if (am != null) am.cancel(alarmIntent(c));
        } catch (RuntimeException ignored) {}
    }

    private static PendingIntent alarmIntent(Context c) {
        // Explicit intent: the alarm is our receiver for our broadcast, never
        // handed to another component.
        Intent i = new Intent(c, DutyAlarmReceiver.class).setAction(ACTION_ALARM);
        // FLAG_IMMUTABLE gives the PendingIntent an explicit mutability, which the platform
        // requires from Android 12 on.
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return PendingIntent.getBroadcast(c.getApplicationContext(), ALARM_CODE, i, flags);
    }

    /** {startMs, endMs} of the duty window covering [now - slack, end), or null. */
    private static long[] windowAt(Context c, long now) {
        // Example: for a window 10:00–11:00, 9:59:30 matches thanks to the one-minute slack, while
        // 11:00 does not because the end is exclusive. The first matching stored window is
        // returned; a parse error yields null, the same as no active window.
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("windows", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.getJSONObject(i);
                long s = w.getLong("s"), e = w.getLong("e");
                if (now >= s - EARLY_SLACK_MS && now < e) return new long[]{s, e};
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** Earliest window start after `now`, or -1 if none. */
    private static long nextStart(Context c, long now) {
        // Every entry is scanned because the stored order is not sorted. A start equal to now does
        // not count as after now. An empty list or a parse error gives -1.
        long best = -1;
        try {
            JSONArray arr = new JSONArray(prefs(c).getString("windows", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                long s = arr.getJSONObject(i).getLong("s");
                if (s > now && (best < 0 || s < best)) best = s;
            }
        } catch (Exception ignored) {}
        return best;
    }

    /**
     * 0 means no alarm is armed.
     */
    static long nextAlarmMs(Context c) {
        return prefs(c).getLong("nextAlarm", 0);
    }

    /**
     * Whether the platform will honour an exact alarm right now.
     * Always true below Android 12; from Android 12 on it depends on the
     * user's "Alarms & reminders" grant.
     */
    static boolean canScheduleExact(Context c) {
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return false;
            // The version test short-circuits, so canScheduleExactAlarms is only called on API 31
            // and up, where it exists.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * (Re)arm the next alarm. Inside a window check back at the earlier of the
     * watchdog interval and the window's end (+30s), or shortly after a
     * reboot; between windows fire at the next start. Uses an exact alarm
     * when permitted, an inexact one otherwise.
     */
    static void reschedule(Context c, boolean afterBoot) {
        if (!isStaffSession(c)) {
            cancelAlarm(c);
            return;
        }
        long now = System.currentTimeMillis();
        long[] active = windowAt(c, now);
        long at;
        if (active != null) {
            // Example: at 10:00, with a window ending 10:04, the alarm is set to min(10:10,
            // 10:04:30) = 10:04:30. By then windowAt finds nothing, so that reschedule targets the
            // next start. For a window ending at 12:00 the alarm is 10:10, so a stopped service is
            // retried at least every ten minutes.
            at = afterBoot ? now + BOOT_START_DELAY_MS
                    : Math.min(now + WATCHDOG_MS, active[1] + 30_000L);
        } else {
            at = nextStart(c, now);
        }
        // Reached when nextStart found no future window and returned -1.
        if (at <= 0) {
            cancelAlarm(c);
            prefs(c).edit().putLong("nextAlarm", 0).apply();
            return;
        }
        try {
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            PendingIntent pi = alarmIntent(c);
            if (canScheduleExact(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            } else {
                // Inexact: the OS may batch and delay it.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
            }
            // nextAlarm is written only after the set call has succeeded.
            prefs(c).edit().putLong("nextAlarm", at).apply();
        } catch (RuntimeException e) {
            // Scheduling failure must never take the app down.
            Log.w("DutyScheduler", "Alarm not set: " + e.getMessage());
            prefs(c).edit().putString("lastError", "alarm: " + e.getMessage()).apply();
        }
    }

    /** Alarm fired: ensure service liveness, then re-arm the next one. */
    static void onAlarm(Context c) {
        try {
            if (!isStaffSession(c)) { cancelAlarm(c); return; }
            long now = System.currentTimeMillis();
            long[] active = windowAt(c, now);
            SharedPreferences p = prefs(c);
            if (active != null) {
                // A missing tokenExp reads as 0 and counts as expired, so the service is not
                // started; the alarm is still re-armed in finally.
                if (p.getLong("tokenExp", 0) < now) {
                    // Token stale → can't authenticate.
                    p.edit().putString("lastError", "token-expired").apply();
                } else if (!DutyLocationService.running) {
                    DutyLocationService.startFromSchedule(c,
                            p.getString("apiBase", ""),
                            p.getString("token", ""),
                            active[1]);
                    p.edit().putString("lastError", "").apply();
                }
            }
        } catch (RuntimeException e) {
            // The OS may refuse a foreground-service start; record it quietly
            // and let the next alarm retry.
            Log.w("DutyScheduler", "Service not started: " + e.getMessage());
            prefs(c).edit().putString("lastError",
                    "start: " + e.getClass().getSimpleName()).apply();
        } finally {
            // Runs after every outcome, including thrown exceptions and the early return for a
            // lost session, where reschedule simply cancels again.
            reschedule(c, false);
        }
    }
}
