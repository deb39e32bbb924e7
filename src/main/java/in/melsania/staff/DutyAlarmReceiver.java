/*
 * Receives DutyScheduler's alarm, which it hands to DutyScheduler.onAlarm, and the device's boot,
 * after which the stored duty schedule is armed again through DutyScheduler.reschedule.
 */
package in.melsania.staff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DutyAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (DutyScheduler.ACTION_ALARM.equals(action)) {
            DutyScheduler.onAlarm(context);
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Alarms do not survive a reboot; inside a window the service starts shortly after.
            DutyScheduler.reschedule(context, true);
        }
    }
}
