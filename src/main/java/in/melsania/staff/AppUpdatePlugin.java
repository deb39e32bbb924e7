/*
 * Reports the installed version and whether this app may install packages, and fetches an update
 * package to hand to the system installer. downloadAndInstall checks the address on the calling
 * thread. It then downloads on a background thread into the cache while emitting progress events,
 * checks the file's size and package name, and opens the installer through a FileProvider content
 * URI. The busy flag stops overlapping downloads and is cleared however the thread ends.
 */
package in.melsania.staff;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * In-place app updates: downloads the release APK into the app cache and hands
 * it to the system package installer.
 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {

    // Only ever download from the academy's own host.
    private static final String ALLOWED_HOST_SUFFIX = "academy.example";
    // Reject anything smaller than this — a truncated file or an error page
    // would otherwise be handed to the installer.
    private static final long MIN_APK_BYTES = 1L << 20; // 1 MB

    /**
     * volatile because it is set on the calling thread and cleared on the download thread.
     */
    private volatile boolean busy = false;

    /** Current installed version. */
    @PluginMethod
    public void getVersionInfo(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            long code;
            // getLongVersionCode exists from API 28; older releases only have the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = info.getLongVersionCode();
            } else {
                @SuppressWarnings("deprecation")
                int legacy = info.versionCode;
                code = legacy;
            }
            JSObject ret = new JSObject();
            ret.put("versionCode", code);
            ret.put("versionName", info.versionName);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not read the app version: " + e.getMessage());
        }
    }

    /** Whether this app is allowed to install APKs (Android 8+ per-source permission). */
    @PluginMethod
    public void canInstall(PluginCall call) {
        // Before Android 8 there is no per-app install permission, so true is reported.
        boolean allowed = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                || getContext().getPackageManager().canRequestPackageInstalls();
        JSObject ret = new JSObject();
        ret.put("allowed", allowed);
        call.resolve(ret);
    }

    /** Open this app's "install unknown apps" settings page. */
    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        try {
            // The package: URI opens the page for this app in particular; FLAG_ACTIVITY_NEW_TASK
            // is needed because the context here need not be an activity.
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            call.reject("Could not open the settings: " + e.getMessage());
        }
    }

    /** Download the release APK to app cache, then launch the system package installer. */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        final String urlStr = call.getString("url", "");
        if (busy) { call.reject("An update is already downloading."); return; }

        // Host allowlist — https only, academy domain only.
        final URL url;
        try { url = new URL(urlStr); } catch (Exception e) {
            call.reject("That is not a valid address."); return;
        }
        // The host is compared in lower case; a missing host becomes empty and fails the check
        // below.
        String host = url.getHost() == null ? "" : url.getHost().toLowerCase();
        // Exact host or subdomain only: a name that merely ends with the suffix fails, because a
        // dot must come right before it.
        if (!"https".equals(url.getProtocol()) || !(host.equals(ALLOWED_HOST_SUFFIX) || host.endsWith("." + ALLOWED_HOST_SUFFIX))) {
            call.reject("Updates can only be downloaded from the academy's own server.");
            return;
        }

        // Set before the thread starts so a second call arriving meanwhile is turned away.
        busy = true;
        new Thread(() -> {
            File out = null;
            try {
                File dir = new File(getContext().getCacheDir(), "updates");
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new Exception("Could not create the download folder.");
                }
                out = new File(dir, "academy-update.apk");
                // A leftover file from an earlier attempt is removed so its bytes cannot be taken
                // for this download.
                if (out.exists()) out.delete();

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(30000);
                conn.connect();
                // Any status other than 200 aborts, and the catch deletes the partial file.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("The server answered " + conn.getResponseCode() + ".");
                }
                // -1 when the server sends no length, in which case no progress events are sent.
                long total = conn.getContentLengthLong();

                try (InputStream in = conn.getInputStream();
                     FileOutputStream fos = new FileOutputStream(out)) {
                    byte[] buf = new byte[32768];
                    long got = 0; int n; int lastPct = -1;
                    while ((n = in.read(buf)) != -1) {
                        fos.write(buf, 0, n);
                        got += n;
                        if (total > 0) {
                            // Computed in long arithmetic, multiplying before dividing: 5 MB
                            // received of 20 MB gives 25. An event fires only when the whole
                            // percent changes, so there are at most about 101 events.
                            int pct = (int) (got * 100 / total);
                            if (pct != lastPct) {
                                lastPct = pct;
                                JSObject p = new JSObject(); p.put("percent", pct);
                                notifyListeners("progress", p);
                            }
                        }
                    }
                }

                // The size and package checks run after the try-with-resources has closed the
                // streams, so the file on disk is complete.
                if (out.length() < MIN_APK_BYTES) {
                    throw new Exception("The downloaded file is too small to be the app.");
                }
                // Sanity-check the file is a package for THIS app before installing it.
                PackageInfo pi = getContext().getPackageManager()
                    .getPackageArchiveInfo(out.getAbsolutePath(), 0);
                // getPackageArchiveInfo returns null for a file that is not a readable package.
                if (pi == null || !getContext().getPackageName().equals(pi.packageName)) {
                    throw new Exception("The downloaded file is not an update for this app.");
                }

                // The installer gets a content URI with read permission granted; the authority
                // must match a FileProvider declared for this app.
                Uri apkUri = FileProvider.getUriForFile(getContext(),
                    getContext().getPackageName() + ".fileprovider", out);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(install);

                JSObject done = new JSObject(); done.put("installing", true);
                // Resolves once the installer is launched; the outcome of the install itself is
                // not reported.
                call.resolve(done);
            } catch (Exception e) {
                // Any failure removes the partial or rejected file before the call is rejected.
                if (out != null && out.exists()) out.delete();
                call.reject("The update could not be downloaded: " + e.getMessage());
            } finally {
                // Cleared in finally so a failed download never blocks later attempts.
                busy = false;
            }
        }).start();
    }
}
