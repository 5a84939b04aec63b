/*
 * Drives the direct-APK update flow end to end under Robolectric against a local UpdateServer. The
 * page posts check-updates to IdentAppBridge, and the tests follow the app through the
 * signed-manifest check, the confirm dialog, the download and its verification, the
 * unknown-sources permission round trip and the hand-off to the package installer. device() shapes
 * what the package manager reports for the installed app and for the downloaded archive. dialog(),
 * click() and expectMessage() idle the looper until the app has shown the next dialog or toast and
 * its download flag is clear. The second test walks every rejection path in turn against one
 * server, so its steps depend on the order they run in.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import host.UpdateServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class UpdateTest extends AppTestBase {
    /**
     * Arbitrary bytes, not a real archive: the tests only hash them on the server and compare them
     * with the downloaded file, so the archive's package, version and signer must come from
     * device() instead.
     */
    static final byte[] APK = "workspace 1.0.6 (10)".getBytes();
    /**
     * Hex text of the installed app's signing certificate. An archive signed with the same text
     * passes the signer check, while any other text, as in the rejection test, fails it.
     */
    static final String SIGNER = "308201a2";

    /** The device's state: the installed app's signer, and what the downloaded archive holds. */
    void device(String archiveSigner) {
        PackageManager pm = activity.getPackageManager();
        // Writes the signer straight into Robolectric's own record of the running package, so the
        // app reads it back as the installed signature.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signing(SIGNER);
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        // Version 10 matches the payloads the tests publish for an update, so only the signer and
        // the hash decide whether the download is accepted.
        archive.setLongVersionCode(10);
        archive.signingInfo = signing(archiveSigner);
        // Registered for the path the download is expected to land in,
        // cacheDir/updates/download.part. If the app wrote the file elsewhere, this archive info
        // would not apply to the file it inspects.
        shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), "updates/download.part").getAbsolutePath(), archive);
    }

    /**
     * Wraps one signature built from the given hex text, set through the shadow.
     */
    static SigningInfo signing(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
        return info;
    }

    /**
     * Polls until a dialog with this exact title is the latest one and no download is running. The
     * title check matters because the confirm dialog stays the latest dialog until the next one
     * appears, so without it dialog("Update ready") could return the confirm dialog at once.
     */
    AlertDialog dialog(String title) throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null && !activity.installHelper.downloading
            && title.equals(String.valueOf(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle())));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Idles the main looper so whatever the click posts runs before the test goes on.
     */
    void click(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void expectMessage(String message) throws InterruptedException {
        // Also requires the download flag to be clear, so a check that fails after downloading is
        // only judged once the transfer has ended.
        idleUntil(() -> message.equals(ShadowToast.getTextOfLatestToast()) && !activity.installHelper.downloading);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkDownloadVerifyAndOpenInstallerAfterPermission() throws Exception {
        // Try-with-resources stops the server when the test ends, freeing its port for the next
        // test.
        try (UpdateServer server = UpdateServer.start()) {
            server.publish(server.payload(10, APK));
            device(SIGNER);
            // Installs from unknown sources start out refused, so the first tap on the ready
            // dialog must lead to the settings screen rather than the installer.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
            post("IdentAppBridge", "check-updates");
            click(dialog("Update Lumenor"));
            AlertDialog ready = dialog("Update ready");
            // The saved file must hold exactly the bytes the server published, which shows the
            // download was kept after verification.
            assertArrayEquals(APK, Files.readAllBytes(activity.installHelper.downloadedApk.toPath()));

            click(ready);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            Intent settings = started.intent;
            assertEquals(92, started.requestCode);
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
            // Clearing the recorded starts means the next started activity read below can only be
            // one launched in reaction to the settings result.
            shadowOf(activity).clearNextStartedActivities();
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            // Permission is granted before the result arrives, so the app's handling of RESULT_OK
            // finds installs allowed and opens the installer.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            Intent installer = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, installer.getAction());
            // The APK reaches the installer as a content URI under the app's own authority, not as
            // a file path.
            assertEquals("content://ink.ident.workspace.updates/updates/lumenor-update.apk", installer.getDataString());
            assertEquals("application/vnd.android.package-archive", installer.getType());
        }
    }

    @Test
    public void manifestDownloadAndInstallerRejections() throws Exception {
        try (UpdateServer server = UpdateServer.start()) {
            // Nothing is published yet, so update.json answers 404 and the app reports that no
            // direct APK exists.
            post("IdentAppBridge", "check-updates");
            expectMessage("No direct APK update has been published yet.");

            // Version 9 is not newer than the installed build in this setup, so no download is
            // offered.
            server.publish(server.payload(9, APK));
            post("IdentAppBridge", "check-updates");
            expectMessage("This is the latest published direct APK.");

            String text = server.payload(10, APK).toString();
            // Each payload is validly signed, since publish(JSONObject) signs the altered text,
            // yet each breaks one rule: a channel other than direct, an expiry one second in the
            // past, a minSdk of 99 above the device's, or a plain-http URL. Every one must be
            // refused.
            for (JSONObject rejected : List.of(new JSONObject(text).put("channel", "beta"),
                new JSONObject(text).put("expiresAtMs", System.currentTimeMillis() - 1000),
                new JSONObject(text).put("minSdk", 99), new JSONObject(text).put("url", "http://lumenor.example/a.apk"))) {
                server.publish(rejected);
                post("IdentAppBridge", "check-updates");
                expectMessage("The update could not be verified. Nothing was installed.");
            }
            // The payload text is unchanged, but its signature covers a copy with versionCode 11,
            // so only the signature check can catch it.
            server.publish(text, server.sign(text.replace("\"versionCode\":10", "\"versionCode\":11")));
            post("IdentAppBridge", "check-updates");
            expectMessage("The update could not be verified. Nothing was installed.");

            // A wrong SHA-256, then a wrong signer, fail the download's verification.
            device("30820bad");
            // The second payload is the unaltered text, so its hash and signature are right and
            // only the mismatched archive signer set just above can fail it.
            for (JSONObject published : List.of(new JSONObject(text).put("sha256", "0".repeat(64)), new JSONObject(text))) {
                server.publish(published);
                post("IdentAppBridge", "check-updates");
                click(dialog("Update Lumenor"));
                expectMessage("The download failed verification. Nothing was installed; check again later.");
                // The confirm dialog from this round keeps its title, so without this reset the
                // next round's dialog() could return it before the new one is shown.
                ShadowAlertDialog.reset();
            }

            // Once the installer of record is com.android.vending, the same valid manifest no
            // longer leads to a download, and the app points the user to the store instead.
            activity.getPackageManager().setInstallerPackageName(activity.getPackageName(), "com.android.vending");
            post("IdentAppBridge", "check-updates");
            expectMessage("Install updates from Google Play for this installation.");
        }
    }
}
