package in.melsania.staff;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of the app in tests: calls plugins through androidBridge, reaches
 * SpartansAndroid, and collects every script the app evaluates in the page.
 */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView webView;
    final List<String> scripts = new ArrayList<>();
    private String lastSeen;
    private int nextId;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = activity.getBridge().getWebView();
    }

    static Page open(Intent intent) {
        return new Page(StaffAppStart.launch(intent));
    }

    static Page open() {
        return open(StaffAppStart.launcherIntent(null));
    }

    ShadowWebView web() { return shadowOf(webView); }

    StaffLocationBridge spartans() {
        return (StaffLocationBridge) web().getJavascriptInterface("SpartansAndroid");
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    String post(String plugin, String method, String options) {
        String id = "c" + (++nextId);
        ((MessageHandler) web().getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Calls a plugin method and waits for its answer: {success, data} or {success, error}. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        return answer(post(plugin, method, options), 5000);
    }

    /** The first answer to a callback id, waiting up to the given time. */
    JSONObject answer(String callbackId, long timeoutMs) throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        do {
            settle();
            for (String s : scripts) {
                if (s.startsWith("window.Capacitor.fromNative(") && s.contains("\"callbackId\":\"" + callbackId + "\"")) {
                    return new JSONObject(s.substring(s.indexOf('(') + 1, s.lastIndexOf(')')));
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
        throw new AssertionError("No answer to " + callbackId);
    }

    /** Runs the plugin thread and the main thread until both are idle, keeping each evaluated script. */
    void settle() throws Exception {
        Field thread = activity.getBridge().getClass().getDeclaredField("handlerThread");
        thread.setAccessible(true);
        shadowOf(((HandlerThread) thread.get(activity.getBridge())).getLooper()).idle();
        while (true) {
            String js = web().getLastEvaluatedJavascript();
            if (js != null && js != lastSeen) scripts.add(lastSeen = js);
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    /** Whether the page received a CustomEvent of that name whose script contains the text. */
    boolean got(String event, String text) throws Exception {
        settle();
        return scripts.stream().anyMatch(s -> s.contains("'" + event + "'") && s.contains(text));
    }
}
