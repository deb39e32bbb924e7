/*
 * Hands the web layer the batch of a class nudge that opened the app. A class nudge is a local
 * notification scheduled by the page on one of the nudge channels with extra.batchId; tapping it
 * opens MainActivity with the notification's JSON, which rememberLaunchIntent reads. The batch is
 * kept until getLaunchBatch hands it over once.
 */
package in.melsania.staff;

import android.content.Intent;

import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "DeviceFeatures")
public class DeviceFeaturesPlugin extends Plugin {

    /** Static because MainActivity records the intent, not the plugin instance. */
    private static volatile String launchBatchId;

    /** Keeps the batch of a tapped class nudge; any other intent, null included, changes nothing. */
    static void rememberLaunchIntent(Intent intent) {
        String json = intent == null ? null
                : intent.getStringExtra(LocalNotificationManager.NOTIFICATION_OBJ_INTENT_KEY);
        if (json == null) return;
        try {
            JSONObject notification = new JSONObject(json);
            JSONObject extra = notification.optJSONObject("extra");
            String batchId = extra == null ? "" : extra.optString("batchId", "");
            if (notification.optString("channelId", "").startsWith("nudge_") && !batchId.isEmpty()) {
                launchBatchId = batchId;
            }
        } catch (Exception e) {
            android.util.Log.w("DeviceFeatures", "Launch intent skipped: " + e.getMessage());
        }
    }

    /** Resolves {batchId}, null when none, and forgets it once handed over. */
    @PluginMethod
    public void getLaunchBatch(PluginCall call) {
        String batchId = launchBatchId;
        launchBatchId = null;
        JSObject ret = new JSObject();
        ret.put("batchId", batchId == null ? JSONObject.NULL : batchId);
        call.resolve(ret);
    }
}
