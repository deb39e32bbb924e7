/*
 * Drives MainActivity through Page with intents and checks where each one ends up: view links for
 * the app's host load in the WebView, PDF links go to a browser, and other hosts or plain http are
 * ignored. It also reads the shortcuts XML resource into intents and replays each through
 * newIntent. It calls the AppIcon plugin over the bridge and checks which launcher alias
 * components are enabled. Finally it follows a class-nudge notification's tap intent into a fresh
 * launch, where DeviceFeatures hands back its batch id once. Page.settle runs after each intent so
 * queued main-thread and plugin work lands before the assertions read the WebView.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Deep links and launcher shortcuts, the launcher icon, and class-nudge launches. */
@RunWith(RobolectricTestRunner.class)
public class LauncherAndLinksTest {
    /**
     * The namespace getAttributeValue needs to read android:-prefixed attributes from the
     * shortcuts XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * A plain ACTION_VIEW intent with the link as its data, the shape a tapped link arrives in.
     */
    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    @Test
    public void linksLoadInTheWebViewOrABrowserAndOthersAreIgnored() throws Exception {
        // The link carries a query and a fragment, so the assertion shows the whole link reaches
        // the WebView unchanged.
        String link = "https://app.academy.example/batches/7?tab=attendance#today";
        Page page = Page.open(StaffAppStart.launcherIntent(link));
        page.settle();
        assertEquals(link, page.web().getLastLoadedUrl());

        // Later links go to the same running activity through newIntent instead of a new launch.
        ActivityController<MainActivity> running = page.controller;
        // The host in upper case still loads, so host matching ignores case, and the URL is passed
        // on as written rather than lowercased.
        running.newIntent(view("https://APP.academy.example/messages"));
        page.settle();
        assertEquals("https://APP.academy.example/messages", page.web().getLastLoadedUrl());

        // A .pdf path is not loaded in the page; the activity starts an intent whose selector has
        // CATEGORY_APP_BROWSER and whose data is the link. It is read without settle, so the start
        // happens inside the newIntent call.
        running.newIntent(view("https://app.academy.example/downloads/fees.pdf"));
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertTrue(browser.getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertEquals("https://app.academy.example/downloads/fees.pdf", browser.getDataString());
        // An upper-case .PDF extension takes the same browser route, so the extension check
        // ignores case too.
        running.newIntent(view("https://app.academy.example/report.PDF"));
        assertEquals("/report.PDF", shadowOf(page.activity).getNextStartedActivity().getData().getPath());

        // Another host and plain http are both treated as foreign: neither changes the last loaded
        // URL nor starts any activity.
        for (String ignored : new String[] { "https://evil.example/messages", "http://app.academy.example/messages" }) {
            running.newIntent(view(ignored));
            page.settle();
            // Still the upper-case link from before, which shows nothing new was loaded.
            assertEquals("https://APP.academy.example/messages", page.web().getLastLoadedUrl());
            assertNull(shadowOf(page.activity).getNextStartedActivity());
        }
    }

    @Test
    public void eachShortcutOpensItsPage() throws Exception {
        Page page = Page.open();
        List<Intent> shortcuts = new ArrayList<>();
        XmlResourceParser xml = page.activity.getResources().getXml(R.xml.shortcuts);
        // Walks the parser's events up to END_DOCUMENT and turns each intent tag into an explicit
        // intent with its action, data and target class.
        for (int e = xml.next(); e != XmlResourceParser.END_DOCUMENT; e = xml.next()) {
            if (e == XmlResourceParser.START_TAG && "intent".equals(xml.getName())) {
                shortcuts.add(new Intent(xml.getAttributeValue(ANDROID, "action"), Uri.parse(xml.getAttributeValue(ANDROID, "data")))
                        .setClassName(xml.getAttributeValue(ANDROID, "targetPackage"), xml.getAttributeValue(ANDROID, "targetClass")));
            }
        }
        // The resource is expected to hold exactly three shortcut intents.
        assertEquals(3, shortcuts.size());
        for (Intent shortcut : shortcuts) {
            // Each shortcut must target MainActivity, and its data URL must then be what the
            // WebView loads.
            assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
            page.controller.newIntent(shortcut);
            page.settle();
            assertEquals(shortcut.getDataString(), page.web().getLastLoadedUrl());
        }
        // The last intent in the resource is the batches page, so this line depends on the order
        // of entries in the XML.
        assertEquals("https://app.academy.example/batches", page.web().getLastLoadedUrl());
    }

    @Test
    public void appIconSwitchesTheLauncherAlias() throws Exception {
        Page page = Page.open();
        PackageManager pm = page.activity.getPackageManager();
        // Before any change the plugin reports the default variant; call unwraps the {success,
        // data} answer.
        assertEquals("default", page.call("AppIcon", "getAppIcon", "{}").getJSONObject("data").getString("variant"));
        // The variant is given in lower case, and the answer echoes the variant now in use.
        assertEquals("diwali", page.call("AppIcon", "changeAppIcon", "{\"variant\":\"diwali\"}").getJSONObject("data").getString("variant"));
        // Of these eight activity aliases, only the Diwali alias ends up enabled and the rest are
        // disabled, so one launcher entry shows. Alias names are capitalised while variants are
        // lower case.
        for (String alias : new String[] { "Default", "Christmas", "Diwali", "Holi", "Eid", "Vaisakhi", "Custom1", "Custom2" }) {
            int state = pm.getComponentEnabledSetting(new ComponentName(page.activity, "in.melsania.staff.MainActivity" + alias));
            assertEquals(alias, alias.equals("Diwali") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
        assertEquals("diwali", page.call("AppIcon", "getAppIcon", "{}").getJSONObject("data").getString("variant"));
        // The capitalised "Diwali" is not accepted as a variant: the call fails, and the next line
        // shows the current variant is unchanged.
        assertFalse(page.call("AppIcon", "changeAppIcon", "{\"variant\":\"Diwali\"}").getBoolean("success"));
        assertEquals("diwali", page.call("AppIcon", "getAppIcon", "{}").getJSONObject("data").getString("variant"));
    }

    @Test
    public void tappedClassNudgeHandsThePageItsBatchOnce() throws Exception {
        Page page = Page.open();
        // Schedules an immediate notification on the nudge_bell channel, with the batch id in its
        // extra.
        assertTrue(page.call("LocalNotifications", "schedule", "{\"notifications\":[{\"id\":41,\"title\":\"Batch 7 is running\","
                + "\"body\":\"Mark attendance\",\"channelId\":\"nudge_bell\",\"extra\":{\"batchId\":\"batch-7\"}}]}").getBoolean("success"));
        // Takes the first posted notification; its content intent is the intent a tap would send.
        android.app.Notification shown = shadowOf(page.activity.getSystemService(android.app.NotificationManager.class))
                .getAllNotifications().get(0);
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();

        // A cold start from the tap intent, as when the app is not already running.
        Page cold = Page.open(tapped);
        JSONObject batch = cold.call("DeviceFeatures", "getLaunchBatch", "{}").getJSONObject("data");
        assertEquals("batch-7", batch.getString("batchId"));
        // A second read returns a null batchId, so the launch batch is consumed by the first read.
        assertTrue("handed over once", cold.call("DeviceFeatures", "getLaunchBatch", "{}").getJSONObject("data").isNull("batchId"));

        // Redelivering the tap and then a plain launcher intent leaves batch-7 pending, so the
        // launcher intent does not clear it.
        cold.controller.newIntent(tapped);
        cold.controller.newIntent(StaffAppStart.launcherIntent(null));
        assertEquals("batch-7", cold.call("DeviceFeatures", "getLaunchBatch", "{}").getJSONObject("data").getString("batchId"));

        // A tap whose notification object is on the chat_messages channel does not set a launch
        // batch, even though its extra holds batch-8.
        cold.controller.newIntent(new Intent(tapped).putExtra(
                com.capacitorjs.plugins.localnotifications.LocalNotificationManager.NOTIFICATION_OBJ_INTENT_KEY,
                "{\"id\":42,\"channelId\":\"chat_messages\",\"extra\":{\"batchId\":\"batch-8\"}}"));
        assertTrue(cold.call("DeviceFeatures", "getLaunchBatch", "{}").getJSONObject("data").isNull("batchId"));
    }
}
