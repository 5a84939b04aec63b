/*
 * Runs one of two steps of the update download, chosen by action. Action 0 is posted to the UI
 * thread after a manifest has been checked; it asks the user with a dialog whose Download button
 * queues this class again with action 1 on the updater's executor. Action 1 streams the APK into a
 * partial file in the cache and checks its length and SHA-256 against the manifest. It then passes
 * the file to verifyApk, renames it into place and posts the install prompt back to the UI thread.
 * Any failure in action 1 ends with one status message, and the partial file and the downloading
 * flag are cleaned up either way.
 */
package app.update;

import android.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public final class DownloadTask implements Runnable {
    public final int action;
    public final AppUpdater updater;
    public final JSONObject manifest;

    public DownloadTask(AppUpdater updater, JSONObject manifest, int action) {
        this.action = action;
        this.updater = updater;
        this.manifest = manifest;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Action 0 asks the user; any other action performs the download
        if (action == 0) {
            if (updater.cancelled || updater.activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(updater.activity).setTitle("Update Lumenor").setMessage("A verified update is available. Download it now? Android will ask you before installing. Save any unsaved work before installation.").setNegativeButton("Later", null).setPositiveButton("Download", new ClickAction(updater, manifest, 0)).show();
            return;
        }
        HttpURLConnection connection = null;
        File file = null;
        try {
            File updatesDir = new File(updater.activity.getCacheDir(), "updates");
            // Only the single updates folder under the cache directory is created. Failing to
            // create it aborts before any network request is made.
            if (!updatesDir.isDirectory() && !updatesDir.mkdir()) {
                throw new IOException();
            }
            // The download goes to a separate partial file, so the final APK name only ever holds
            // a file that passed every check below.
            file = new File(updatesDir, "download.part");
            File apkFile = new File(updatesDir, "lumenor-update.apk");
            connection = AppUpdater.openConnection(manifest.getString("url"));
            if (connection.getResponseCode() != 200) {
                throw new IOException();
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] buffer = new byte[32768];
                while (true) {
                    int count = inputStream.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    // Cancellation is checked once per chunk, so it takes effect after the current
                    // read returns, which the 20-second read timeout bounds.
                    if (updater.cancelled) {
                        throw new IOException();
                    }
                    total += count;
                    // Stopping as soon as the count passes the declared size caps disk use. For
                    // example, with bytes at 1000, a 1001st byte aborts inside this loop, while a
                    // 999-byte stream is caught by the exact-size check after the loop.
                    if (total > manifest.getLong("bytes")) {
                        throw new IOException();
                    }
                    outputStream.write(buffer, 0, count);
                    messageDigest.update(buffer, 0, count);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // b & 255 turns the signed byte into the range 0 to 255, so -1 becomes ff. %02x
                // produces lowercase hex, so the manifest's sha256 must be lowercase to match.
                sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
            }
            if (total != manifest.getLong("bytes") || !sb.toString().equals(manifest.getString("sha256"))) {
                throw new SecurityException();
            }
            updater.verifyApk(file, manifest.getInt("versionCode"));
            // An APK left from an earlier run is removed first because renameTo may fail when the
            // target already exists.
            if (apkFile.exists() && !apkFile.delete()) {
                throw new IOException();
            }
            if (!file.renameTo(apkFile)) {
                throw new IOException();
            }
            // Set on the executor thread before the UI-thread task that reads it is posted.
            updater.downloadedApk = apkFile;
            updater.activity.runOnUiThread(new UpdateCheckTask(updater, 1));
        } catch (Exception unused) {
            updater.statusListener.accept("The download failed verification. Nothing was installed; check again later.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // After a successful rename the partial file no longer exists, so this only removes
            // leftovers from a failed or cancelled download.
            if (file != null && file.exists()) {
                file.delete();
            }
            updater.downloading = false;
        }
    }
}
