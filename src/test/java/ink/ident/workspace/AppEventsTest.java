/*
 * Tests the app bridge's page events: each posted string opens a dialog, copies the diagnostics
 * report, starts passkey settings or loads onboarding. Messages from a subframe, from another
 * origin or sent as bytes must do nothing.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppEventsTest extends AppTestBase {
    @Test
    public void appEventsShowDialogsCopyReportOpenSettingsAndOnboarding() {
        post("IdentAppBridge", "about-app");
        AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Nimbus", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0.5 \u00b7 launcher", shadowOf(about).getMessage().toString());

        post("IdentAppBridge", "passkey-diagnostics");
        AlertDialog diagnostics = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        TextView report = (TextView) ((ScrollView) shadowOf(diagnostics).getView()).getChildAt(0);
        assertTrue(report.getText().toString().startsWith("Nimbus passkey diagnostics\nApp: 1.0.5 (9, launcher)"));
        diagnostics.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted before the clipboard is read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip must be a prefix of the shown report, so the copied text may be the whole
        // report or its start.
        assertTrue(report.getText().toString().startsWith(clipboard.getPrimaryClip().getItemAt(0).getText().toString()));

        post("IdentAppBridge", "passkey-settings");
        assertEquals(63, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        post("IdentAppBridge", "open-ident-pay");
        assertEquals("https://portal.example/onboard", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void subframeOtherOriginAndBytesAreIgnored() {
        WebView view = activity.webView;
        // The fourth argument is the main-frame flag, false here, whereas post always passes true.
        SupportLibReflectionUtil.postMessage(view, "IdentAppBridge", "https://portal.example", false, "open-ident-pay");
        // Main frame this time, but from an origin other than the portal's.
        SupportLibReflectionUtil.postMessage(view, "IdentAppBridge", "https://evil.example", true, "open-ident-pay");
        // The same command as bytes rather than a string.
        post("IdentAppBridge", "open-ident-pay".getBytes());
        // Nothing replaced the WebView, and the next line checks that no dialog opened.
        assertSame(view, activity.webView);
        assertNull(ShadowAlertDialog.getLatestDialog());
    }
}
