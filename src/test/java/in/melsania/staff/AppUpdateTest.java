/*
 * Tests the AppUpdate plugin end to end against a local AcademyServer that serves a built update
 * file. It covers version info, the install permission check and its settings screen, and a
 * download whose progress reaches the page and which ends in an installer intent through the
 * FileProvider. The same URL with an unpadded file is refused, as are foreign and plain-http URLs.
 */
package in.melsania.staff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import academy.AcademyServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** In-app update from the academy's server through the FileProvider to the installer. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    /** An update package for this app: the build's resource APK, padded past the 1 MB floor. */
    private static void writeUpdate(Path to, boolean pad) throws Exception {
        // target/resources.ap_ must already exist, so a build that has packaged the resources has
        // to run first.
        try (ZipFile apk = new ZipFile("target/resources.ap_");
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to.toFile()))) {
            for (ZipEntry e : java.util.Collections.list(apk.entries())) {
                out.putNextEntry(new ZipEntry(e.getName()));
                apk.getInputStream(e).transferTo(out);
            }
            if (pad) {
                out.putNextEntry(new ZipEntry("assets/padding.bin"));
                // 1 << 20 is 1 048 576 bytes. Random bytes barely compress, so the padded entry
                // keeps the file above the 1 MB floor, and seed 7 writes the same bytes on every
                // run.
                byte[] noise = new byte[1 << 20];
                new java.util.Random(7).nextBytes(noise);
                out.write(noise);
            }
        }
    }

    @Test
    public void versionInstallSettingsAndDownloadOpenTheInstaller() throws Exception {
        Path file = Files.createTempDirectory("update").resolve("staff.apk");
        writeUpdate(file, true);
        // Port 0 lets the system choose a free port, which is read back through server.port().
        try (AcademyServer server = new AcademyServer(0, file)) {
            Page page = Page.open();
            JSONObject version = page.call("AppUpdate", "getVersionInfo", "{}").getJSONObject("data");
            assertEquals(1, version.getLong("versionCode"));
            assertEquals("1.0", version.getString("versionName"));
            // Installing from this app is not allowed at first, which is why the settings screen
            // is opened next.
            assertFalse(page.call("AppUpdate", "canInstall", "{}").getJSONObject("data").getBoolean("allowed"));
            page.call("AppUpdate", "openInstallSettings", "{}");
            Intent settings = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            assertEquals("package:in.melsania.staff", settings.getDataString());

            // The returned call id names the progress listener, and scripts sent to the page for
            // it contain that id.
            String progress = page.post("AppUpdate", "addListener", "{\"eventName\":\"progress\"}");
            String url = "https://files.academy.example:" + server.port() + "/staff.apk";
            // Allows up to 20 s for the download and the hand-off to the installer.
            JSONObject done = page.answer(page.post("AppUpdate", "downloadAndInstall", "{\"url\":\"" + url + "\"}"), 20000);
            assertTrue(done.toString(), done.getJSONObject("data").getBoolean("installing"));
            assertTrue(page.scripts.stream().anyMatch(s -> s.contains(progress) && s.contains("\"percent\":100")));
            Intent install = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file is offered from the provider's updates path under a fixed name, whatever
            // name the URL has.
            assertEquals("content://in.melsania.staff.fileprovider/updates/academy-update.apk", install.getDataString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

            // Rewrites the served file without padding, so the same URL now fails the size check.
            writeUpdate(file, false);
            assertTrue(page.call("AppUpdate", "downloadAndInstall", "{\"url\":\"" + url + "\"}")
                    .getJSONObject("error").getString("message").contains("too small"));
            for (String foreign : new String[] { "https://files.evilacademy.example/a.apk", "http://files.academy.example/a.apk" }) {
                assertFalse(page.call("AppUpdate", "downloadAndInstall", "{\"url\":\"" + foreign + "\"}").getBoolean("success"));
            }
        }
    }
}
