/*
 * Keeps the staff policy in a private SharedPreferences file and applies its screenshot rule to
 * activity windows. Every getter re-reads the stored role and checks it with
 * DutyScheduler.isStaffRole, so a missing or non-staff role makes them return null or false
 * whatever flags are stored. The writers refuse to store anything without a staff role, and apply
 * sets or clears FLAG_SECURE from the current flag.
 */
package in.melsania.staff;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.WindowManager;

/**
 * Stored staff policy: the staff role, whether alerts are mandatory, and
 * whether screenshots are blocked. Every getter yields its default unless
 * the stored role is a staff role.
 */
final class StaffPolicy {

    private static final String PREFS = "staff_policy";

    private StaffPolicy() { }

    /**
     * Using the application context means activities and services all read the same preferences
     * file.
     */
    private static SharedPreferences prefs(Context context) {
        return context
            .getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isStaff(Context context) {
        return DutyScheduler.isStaffRole(prefs(context).getString("role", null));
    }

    /** The stored role, or null when it isn't a staff role. */
    static String role(Context context) {
        return isStaff(context) ? prefs(context).getString("role", null) : null;
    }

    static boolean mandatory(Context context) {
        return isStaff(context) && prefs(context).getBoolean("mandatory", false);
    }

    static boolean screenshotBlocked(Context context) {
        return isStaff(context) && prefs(context).getBoolean("screenshotBlocked", false);
    }

    /**
     * Stores the inverse of screenshotAllowed, so passing false blocks screenshots; for a
     * non-staff role it writes nothing and returns false.
     */
    static boolean save(Context context, String role, boolean mandatory, boolean screenshotAllowed) {
        if (!DutyScheduler.isStaffRole(role)) return false;
        prefs(context)
            .edit()
            .putString("role", role)
            .putBoolean("mandatory", mandatory)
            .putBoolean("screenshotBlocked", !screenshotAllowed)
            .apply();
        return true;
    }

    /**
     * Requires a staff role to be stored already, so it has no effect before save.
     */
    static boolean setScreenshotBlocked(Context context, boolean blocked) {
        if (!isStaff(context)) return false;
        prefs(context).edit().putBoolean("screenshotBlocked", blocked).apply();
        return true;
    }

    /**
     * After clearing, role is null and every getter returns its default.
     */
    static void clear(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** Reconcile FLAG_SECURE on the activity's window with the current policy. */
    static void apply(Activity activity) {
        // Call after any policy change to keep the window in step; a failure such as a missing
        // window is logged instead of thrown.
        try {
            if (screenshotBlocked(activity)) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        } catch (RuntimeException e) {
            Log.w("StaffPolicy", "Screen protection not applied: " + e.getMessage());
        }
    }
}
