/*
 * Switches the launcher icon among a fixed set of activity aliases for the web layer. VARIANTS and
 * ALIASES are parallel arrays: indexOf maps a variant name to an index, and component builds that
 * alias's ComponentName. changeAppIcon enables the chosen alias and then disables all others,
 * while getAppIcon reports the first alias that the package manager shows as enabled.
 */
package in.melsania.staff;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Switches the launcher icon between the approved variants by enabling one
 * activity alias and disabling the others.
 */
@CapacitorPlugin(name = "AppIcon")
public class AppIconPlugin extends Plugin {

    /** Variant names; each lines up with the alias at the same index. */
    private static final String[] VARIANTS = {
        "default", "christmas", "diwali", "holi", "eid", "vaisakhi", "custom1", "custom2"
    };
    /**
     * Must keep the same length and order as VARIANTS, since one index is used for both arrays.
     */
    private static final String[] ALIASES = {
        "MainActivityDefault", "MainActivityChristmas", "MainActivityDiwali",
        "MainActivityHoli", "MainActivityEid", "MainActivityVaisakhi",
        "MainActivityCustom1", "MainActivityCustom2"
    };

    /**
     * Alias classes are named under the fixed Java package, while the component's package part is
     * the runtime package name.
     */
    private ComponentName component(String alias) {
        return new ComponentName(getContext().getPackageName(),
                "in.melsania.staff." + alias);
    }

    private int indexOf(String variant) {
        for (int i = 0; i < VARIANTS.length; i++) {
            if (VARIANTS[i].equals(variant)) return i;
        }
        // -1 for an unknown or empty name, which changeAppIcon rejects.
        return -1;
    }

    private int enabledIndex() {
        PackageManager pm = getContext().getPackageManager();
        for (int i = 0; i < ALIASES.length; i++) {
            int state = pm.getComponentEnabledSetting(component(ALIASES[i]));
            if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return i;
            // DEFAULT means whatever the manifest declares, which is alias 0.
            if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && i == 0) return 0;
        }
        // When no alias reports enabled, the default variant is reported.
        return 0;
    }

    @PluginMethod
    public void changeAppIcon(PluginCall call) {
        // A missing variant defaults to the empty string, which matches nothing and is rejected.
        int target = indexOf(call.getString("variant", ""));
        if (target < 0) {
            call.reject("variant must be one of: " + String.join(", ", VARIANTS));
            return;
        }

        try {
            PackageManager pm = getContext().getPackageManager();
            // Enable first. If this throws, nothing is disabled yet and the
            // current icon stays.
            pm.setComponentEnabledSetting(component(ALIASES[target]),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
            // Disables every other alias so only one launcher entry remains; DONT_KILL_APP keeps
            // the running process alive through the change.
            for (int i = 0; i < ALIASES.length; i++) {
                if (i != target) {
                    pm.setComponentEnabledSetting(component(ALIASES[i]),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP);
                }
            }
            JSObject result = new JSObject();
            result.put("variant", VARIANTS[target]);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("Could not change the app icon: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getAppIcon(PluginCall call) {
        JSObject result = new JSObject();
        result.put("variant", VARIANTS[enabledIndex()]);
        call.resolve(result);
    }
}
