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

/**
 * Downloads the manifest's APK to a cache file and checks its size, SHA-256, package, version and
 * signer before publishing it as downloadedApk.
 */
public final class DownloadTask implements Runnable {
    public final int action;
    public final AppUpdater updater;
    public final JSONObject manifest;

    public DownloadTask(AppUpdater updater, JSONObject jSONObject, int action) {
        this.action = action;
        this.updater = updater;
        this.manifest = jSONObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppUpdater appUpdater = this.updater;
        JSONObject jSONObject = this.manifest;
        // Action 0 asks the user; any other action performs the download
        if (action == 0) {
            if (appUpdater.cancelled || appUpdater.activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(appUpdater.activity).setTitle("Update Lumenor").setMessage("A verified update is available. Download it now? Android will ask you before installing. Save any unsaved work before installation.").setNegativeButton("Later", null).setPositiveButton("Download", new ClickAction(appUpdater, jSONObject, 0)).show();
            return;
        }
        HttpURLConnection connection = null;
        File file = null;
        try {
            File file3 = new File(appUpdater.activity.getCacheDir(), "updates");
            if (!file3.isDirectory() && !file3.mkdir()) {
                throw new IOException();
            }
            // Writes go to a .part file first and replace the final APK only after all checks
            // pass; the finally block deletes the .part file on every path.
            file = new File(file3, "download.part");
            File file4 = new File(file3, "lumenor-update.apk");
            connection = AppUpdater.openConnection(jSONObject.getString("url"));
            if (connection.getResponseCode() != 200) {
                throw new IOException();
            }
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            long j = 0;
            try (InputStream inputStream = connection.getInputStream();
                 OutputStream outputStream = new FileOutputStream(file)) {
                byte[] bArr = new byte[32768];
                while (true) {
                    int i = inputStream.read(bArr);
                    if (i == -1) {
                        break;
                    }
                    // Cancellation is checked once per chunk of up to 32 KiB.
                    if (appUpdater.cancelled) {
                        throw new IOException();
                    }
                    j += i;
                    // Stops as soon as the stream exceeds the manifest size, so an oversized
                    // response cannot fill the cache.
                    if (j > jSONObject.getLong("bytes")) {
                        throw new IOException();
                    }
                    outputStream.write(bArr, 0, i);
                    messageDigest.update(bArr, 0, i);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest.digest()) {
                // Builds lowercase two-digit hex; b & 255 turns -1 into "ff". The manifest hash
                // must match in exactly this form.
                sb.append(String.format(Locale.ROOT, "%02x", Integer.valueOf(b & 255)));
            }
            // A short download is caught here, because the loop only rejects overflow.
            if (j != jSONObject.getLong("bytes") || !sb.toString().equals(jSONObject.getString("sha256"))) {
                throw new SecurityException();
            }
            appUpdater.verifyApk(file, jSONObject.getInt("versionCode"));
            // renameTo can fail if the target exists, so the old APK is removed first.
            if (file4.exists() && !file4.delete()) {
                throw new IOException();
            }
            if (!file.renameTo(file4)) {
                throw new IOException();
            }
            appUpdater.downloadedApk = file4;
            // Action 1 of UpdateCheckTask only shows the install prompt.
            appUpdater.activity.runOnUiThread(new UpdateCheckTask(appUpdater, 1));
        } catch (Exception unused) {
            appUpdater.statusListener.accept("The download failed verification. Nothing was installed; check again later.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (file != null && file.exists()) {
                file.delete();
            }
            appUpdater.downloading = false;
        }
    }
}
