/*
 * Hands the verified APK to the system installer when the user continues. If the app may not yet
 * request package installs, it opens this package's settings screen through startActivityForResult
 * instead, and install() later reuses this listener to try again. A failure to start either screen
 * is reported as status text.
 */
package app.update;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final AppUpdater updater;

    public InstallClickListener(AppUpdater updater) {
        this.updater = updater;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        if (updater.downloadedApk == null || updater.cancelled) {
            return;
        }
        try {
            if (updater.activity.getPackageManager().canRequestPackageInstalls()) {
                // The installer is granted read access to this FileProvider URI.
                Uri uri = FileProvider.getUriForFile(updater.activity, updater.activity.getPackageName() + ".updates", updater.downloadedApk);
                updater.activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } else {
                // canRequestPackageInstalls stays false until the user allows installs from this
                // app on the settings screen opened here.
                updater.activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + updater.activity.getPackageName())), 92);
            }
        } catch (Exception unused) {
            updater.statusListener.accept("Android could not open the installer. Your existing app remains installed.");
        }
    }
}
