/*
 * Runs the update check, or for any nonzero action only shows the install prompt. The check
 * fetches the signed manifest envelope, caps its size, and checks the Base64 payload's signature
 * against the public key of a certificate bundled as a raw resource. It then parses the manifest
 * from those same payload bytes. A direct-channel manifest that has not expired, expires within 90
 * days and has a version code above 9 goes to UpdateVerifier.scheduleUpdate, and is then posted to
 * the UI thread as DownloadTask action 0. Every other outcome ends in a status message.
 */
package app.update;

import android.os.Build;

import app.proxy.UpdateVerifier;

import ink.ident.workspace.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class UpdateCheckTask implements Runnable {
    public final int action;
    public final AppUpdater updater;

    public UpdateCheckTask(AppUpdater updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Any action other than 0 only shows the install prompt for an already downloaded APK
        if (action != 0) {
            updater.showInstallPrompt();
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = AppUpdater.openConnection(AppUpdater.UPDATE_MANIFEST_URL);
            // A 404 means no manifest has been published and is reported as a normal result, not a
            // verification failure. The return still runs the finally block.
            if (connection.getResponseCode() == 404) {
                updater.statusListener.accept("No direct APK update has been published yet.");
                return;
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException();
            }
            byte[] body;
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[2048];
                while (true) {
                    int count = inputStream.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    // The manifest must stay below 16 KiB
                    if (byteArrayOutputStream.size() + count > 16384) {
                        throw new IOException();
                    }
                    byteArrayOutputStream.write(buffer, 0, count);
                }
                body = byteArrayOutputStream.toByteArray();
            }
            JSONObject envelope = new JSONObject(new String(body, StandardCharsets.UTF_8));
            // The java.util basic decoder throws on line breaks or other characters outside the
            // Base64 alphabet, which ends in the failure message.
            byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
            try (InputStream certificate = updater.activity.getResources().openRawResource(R.raw.ident_update_signing)) {
                final PublicKey publicKey = CertificateFactory.getInstance("X.509").generateCertificate(certificate).getPublicKey();
                // The manifest below is parsed from the same payload bytes passed to this check,
                // not from the envelope text.
                UpdateVerifier.verifySignature(payload, envelope.getString("signature"), publicKey);
            }
            JSONObject manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            long expiresAtMs = manifest.getLong("expiresAtMs");
            long now = System.currentTimeMillis();
            // Only accept unexpired manifests for the direct channel that expire within 90 days
            if (!"direct".equals(manifest.getString("channel")) || expiresAtMs <= now || expiresAtMs - now > TimeUnit.DAYS.toMillis(90L)) {
                throw new SecurityException("Expired or wrong-channel update");
            }
            int versionCode = manifest.getInt("versionCode");
            // A version code of 9 or below is reported as "no newer release" rather than as an
            // error.
            if (versionCode <= 9) {
                updater.statusListener.accept("This is the latest published direct APK.");
            } else {
                UpdateVerifier.scheduleUpdate(versionCode, manifest.getLong("bytes"), manifest.getString("sha256"), manifest.getString("url"), manifest.getString("packageName"), manifest.getInt("minSdk"), Build.VERSION.SDK_INT);
                // The prompt step builds a dialog, so it is posted to the UI thread instead of
                // being run here.
                updater.activity.runOnUiThread(new DownloadTask(updater, manifest, 0));
            }
        } catch (Exception unused) {
            updater.statusListener.accept("The update could not be verified. Nothing was installed.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // downloading is cleared on every exit path, including the 404 return.
            updater.downloading = false;
        }
    }
}
