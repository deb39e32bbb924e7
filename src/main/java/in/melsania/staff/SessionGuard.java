/*
 * Ties the on-device staff state to one account id held in its own preference file, separate from
 * DutyScheduler's, so clearing either file leaves the other intact. set compares the incoming id
 * with the stored one and, on a change, clears DutyScheduler and StaffPolicy before recording the
 * new id and roles. allows is a pure check over an active id and roles against an optional
 * tethered id and target group, with targetRoleOf mapping each reported role name to a group.
 */
package in.melsania.staff;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records which account owns the on-device staff state, so the native
 * background scheduler's cached schedule and token are dropped when a
 * DIFFERENT account signs in on the same device.
 *
 * Hygiene only — not authentication: it mirrors the user id the web client
 * reports, so a rooted device could forge it trivially.
 */
final class SessionGuard {
  private static final String PREFS = "session_guard";

  private SessionGuard() {}

  private static SharedPreferences prefs(Context c) {
    return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /** Roles this account holds, comma-joined (e.g. "Teacher,Admin"); empty if unknown. */
  static String roles(Context c) {
    return prefs(c).getString("roles", "");
  }

  /** The recorded user id, or null if none is recorded yet. */
  static String userId(Context c) {
    return prefs(c).getString("userId", null);
  }

  /**
   * Record the active account. When it DIFFERS from the previously recorded
   * one, the prior account's cached schedule and policy state are wiped
   * BEFORE the new id is stored. Empty ids and ids longer than 64 characters
   * are ignored.
   */
  static void set(Context c, String userId, String roles) {
    // A rejected id changes nothing; the stored roles are not updated either.
    if (userId == null || userId.isEmpty() || userId.length() > 64) return;
    String prev = userId(c);
    // The first sign-in (no stored id) wipes nothing, and the same id again only updates the
    // roles.
    if (prev != null && !prev.equals(userId)) {
      try {
        // Forget the outgoing account's schedule and stop its service.
        DutyScheduler.clearAll(c);
        StaffPolicy.clear(c);
      } catch (RuntimeException ignored) {}
    }
    prefs(c).edit().putString("userId", userId).putString("roles", roles == null ? "" : roles).apply();
  }

  /** Forget everything (explicit reset). */
  static void clear(Context c) {
    // Clears only this file; DutyScheduler's state is left as is.
    prefs(c).edit().clear().apply();
  }

  /** Maps a reported role name to its target role group, or null if unknown. */
  static String targetRoleOf(String role) {
    if (role == null) return null;
    // Names are trimmed but case-sensitive: " Admin" maps to ADMIN, "admin" to null.
    switch (role.trim()) {
      case "Teacher":
        return "COACH";
      case "Admin":
      case "SuperAdmin":
        return "ADMIN";
      case "Parent":
        return "PARENT";
      case "Student":
        return "STUDENT";
      default:
        return null;
    }
  }

  /**
   * Pure policy: allowed when nothing is tethered, or when the active account
   * matches the tethered account (if any) and, if a target role is set, holds
   * a role that maps to it.
   */
  static boolean allows(String activeUserId, String activeRoles,
                        String tetheredUserId, String targetRole) {
    boolean noTether = tetheredUserId == null || tetheredUserId.isEmpty();
    boolean noTarget = targetRole == null || targetRole.isEmpty();
    // Neither an account nor a target group recorded.
    if (noTether && noTarget) return true;
    // Once a tether or a target exists, an unknown active account is refused.
    if (activeUserId == null || activeUserId.isEmpty()) return false;
    if (!noTether && !tetheredUserId.equals(activeUserId)) return false;
    if (noTarget) return true;
    if (activeRoles == null) return false;
    // Example: activeRoles "Parent, Teacher" with target COACH: " Teacher" trims to Teacher, maps
    // to COACH and returns true.
    for (String r : activeRoles.split(",")) {
      if (targetRole.equals(targetRoleOf(r))) return true;
    }
    return false;
  }

  /** Convenience over {@link #allows} using the recorded account. */
  static boolean allows(Context c, String tetheredUserId, String targetRole) {
    return allows(userId(c), roles(c), tetheredUserId, targetRole);
  }
}
