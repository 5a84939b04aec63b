/*
 * Holds the shared state of the in-app update flow: the cancel and in-progress flags, the single
 * background executor, the verified APK file and the status sink that every task reports through.
 * The task classes read and write these public fields directly. openConnection gives every request
 * the same timeouts and turns off redirect following, and verifyApk is the last check before a
 * downloaded file is accepted. showInstallPrompt and install act only once downloadedApk has been
 * set and the flow has not been cancelled.
 */
package app.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import ink.ident.workspace.MainActivity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdater {
    public static final String UPDATE_MANIFEST_URL = "https://lumenor.example/downloads/android/workspace/launcher/update.json";
    public final MainActivity activity;
    /**
     * Read on the executor thread and by dialog handlers, hence volatile. Once it is true,
     * prompts, installs and in-flight downloads stop.
     */
    public volatile boolean cancelled;
    public File downloadedApk;
    /**
     * Set by the Download button before a download task is queued and cleared in the tasks'
     * finally blocks, so repeated taps do not start a second download.
     */
    public volatile boolean downloading;
    /**
     * Tasks queued here run one after another on a single worker thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final StatusConsumer statusListener;

    public AppUpdater(MainActivity activity, StatusConsumer statusListener) {
        this.activity = activity;
        this.statusListener = statusListener;
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, a 3xx answer comes back as its own status code. Both callers treat
        // it as a failure because they accept only 200, or 404 for the manifest.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        // Only an exact match with the manifest address asks for JSON. Every other URL, such as
        // the APK link taken from the manifest, asks for the APK media type.
        connection.setRequestProperty("Accept", url.equals(UPDATE_MANIFEST_URL) ? "application/json" : "application/vnd.android.package-archive");
        return connection;
    }

    public final void showInstallPrompt() {
        // A dialog cannot be shown on a finishing activity, and without a verified file there is
        // nothing to install.
        if (cancelled || downloadedApk == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Update ready")
                .setMessage("Save your work, then continue to Android's installer. Installation requires your approval.")
                .setNegativeButton("Later", null)
                .setPositiveButton("Continue", new InstallClickListener(this))
                .show();
    }

    /**
     * Continues the install once the permission screen has allowed it: opens the installer for the
     * verified APK.
     */
    public final void install() {
        new InstallClickListener(this).onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    public final void verifyApk(File apkFile, int expectedVersionCode) throws PackageManager.NameNotFoundException {
        PackageManager pm = activity.getPackageManager();
        // API 28 replaced GET_SIGNATURES with GET_SIGNING_CERTIFICATES. The same flag is used for
        // both lookups so that the two signer lists are comparable.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo update = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
        // The archive must parse and must name the running app's own package.
        if (update == null || !activity.getPackageName().equals(update.packageName)) {
            throw new SecurityException();
        }
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? update.getLongVersionCode() : update.versionCode;
        // Example: a manifest versionCode of 12 with an APK built as 12 passes. An APK built as
        // 11, or any code of 9 or below, is refused.
        if (versionCode != expectedVersionCode || versionCode <= 9) {
            throw new SecurityException();
        }
        Signature[] newSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? update.signingInfo.getApkContentsSigners() : update.signatures;
        Signature[] oldSigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        // Exactly one signer is required on each side, with byte-identical certificates. A missing
        // or multi-signer list is rejected rather than partially compared.
        if (newSigs == null || oldSigs == null || newSigs.length != 1 || oldSigs.length != 1 || !Arrays.equals(newSigs[0].toByteArray(), oldSigs[0].toByteArray())) {
            throw new SecurityException();
        }
    }
}
