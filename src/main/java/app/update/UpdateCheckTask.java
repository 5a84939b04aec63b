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

/**
 * Fetches and checks the signed update manifest. Action 0 runs the check off the UI thread; other
 * actions only show the install prompt.
 */
public final class UpdateCheckTask implements Runnable {
    public final int action;
    public final AppUpdater updater;

    public UpdateCheckTask(AppUpdater updater, int action) {
        this.action = action;
        this.updater = updater;
    }

    @Override // java.lang.Runnable
    public final void run() {
        AppUpdater appUpdater = this.updater;
        // Any action other than 0 only shows the install prompt for an already downloaded APK
        if (action != 0) {
            appUpdater.showInstallPrompt();
            return;
        }
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = AppUpdater.openConnection(AppUpdater.UPDATE_MANIFEST_URL);
            // A 404 means nothing is published yet. Any other non-200 status, including an
            // unfollowed redirect, reaches the generic failure message.
            if (httpURLConnection.getResponseCode() == 404) {
                appUpdater.statusListener.accept("No direct APK update has been published yet.");
                return;
            }
            if (httpURLConnection.getResponseCode() != 200) {
                throw new IOException();
            }
            byte[] body;
            try (InputStream inputStream = httpURLConnection.getInputStream();
                 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                final byte[] bArr = new byte[2048];
                while (true) {
                    int i = inputStream.read(bArr);
                    if (i == -1) {
                        break;
                    }
                    // The manifest must stay below 16 KiB
                    if (byteArrayOutputStream.size() + i > 16384) {
                        throw new IOException();
                    }
                    byteArrayOutputStream.write(bArr, 0, i);
                }
                body = byteArrayOutputStream.toByteArray();
            }
            JSONObject jSONObject = new JSONObject(new String(body, StandardCharsets.UTF_8));
            byte[] bArrDecode = Base64.getDecoder().decode(jSONObject.getString("payload"));
            // The signature is checked over the decoded payload bytes with the bundled
            // certificate's key before any payload field is read.
            try (InputStream inputStreamOpenRawResource = appUpdater.activity.getResources().openRawResource(R.raw.ident_update_signing)) {
                final PublicKey publicKey = CertificateFactory.getInstance("X.509").generateCertificate(inputStreamOpenRawResource).getPublicKey();
                UpdateVerifier.verifySignature(bArrDecode, jSONObject.getString("signature"), publicKey);
            }
            JSONObject jSONObject2 = new JSONObject(new String(bArrDecode, StandardCharsets.UTF_8));
            long j = jSONObject2.getLong("expiresAtMs");
            long jCurrentTimeMillis = System.currentTimeMillis();
            // Only accept unexpired manifests for the direct channel that expire within 90 days
            if (!"direct".equals(jSONObject2.getString("channel")) || j <= jCurrentTimeMillis || j - jCurrentTimeMillis > TimeUnit.DAYS.toMillis(90L)) {
                throw new SecurityException("Expired or wrong-channel update");
            }
            int i2 = jSONObject2.getInt("versionCode");
            // Version codes of 9 or lower are treated as not newer; verifyApk enforces the same
            // floor on the APK itself.
            if (i2 <= 9) {
                appUpdater.statusListener.accept("This is the latest published direct APK.");
            } else {
                // The return value is unused; an exception thrown here ends the check with the
                // failure message.
                UpdateVerifier.scheduleUpdate(i2, jSONObject2.getLong("bytes"), jSONObject2.getString("sha256"), jSONObject2.getString("url"), jSONObject2.getString("packageName"), jSONObject2.getInt("minSdk"), Build.VERSION.SDK_INT);
                // The dialog must be built on the UI thread; the parsed payload becomes the
                // manifest that the download is checked against.
                appUpdater.activity.runOnUiThread(new DownloadTask(appUpdater, jSONObject2, 0));
            }
        } catch (Exception unused) {
            appUpdater.statusListener.accept("The update could not be verified. Nothing was installed.");
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            // Cleared on every exit path, including 404, "latest" and failure, so a later check
            // can start.
            appUpdater.downloading = false;
        }
    }
}
