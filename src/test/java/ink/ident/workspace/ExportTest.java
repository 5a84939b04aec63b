/*
 * Tests blob exports through the WebView's download listener: a blob from the portal opens a
 * create-document picker, the chosen file receives base64 chunks over a message channel, and each
 * accepted data chunk is acknowledged. The refusals cover a foreign origin, a second export
 * started while one is pending, chunks out of order and plain links.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebMessage;

import app.update.WebMessageSender;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ExportTest extends AppTestBase {
    File file;

    DownloadListener downloads() {
        return shadowOf(activity.webView).getDownloadListener();
    }

    /** The user picks a file; the page's script runs and takes its end of the channel. */
    RoboWebMessagePort choose(ShadowActivity.IntentForResult picker) throws Exception {
        // The picked destination is a real temporary file so its bytes can be read back
        // afterwards.
        file = File.createTempFile("export", ".pdf");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The injected script's callback is the WebMessageSender; calling it with null acts as the
        // script finishing, and ports[1] is the end the page uses.
        WebMessageSender sender = (WebMessageSender) shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        sender.onReceiveValue(null);
        return (RoboWebMessagePort) sender.ports[1];
    }

    /**
     * A chunk message holds the sequence number and the text's UTF-8 bytes in standard base64.
     */
    static WebMessage chunk(int sequence, String text) {
        return new WebMessage("{\"sequence\":" + sequence + ",\"data\":\""
            + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)) + "\"}");
    }

    @Test
    public void blobExportWritesChunksInSequence() throws Exception {
        // Length 11 is the byte count of both chunks together: 6 for the first and 5 for the
        // second.
        downloads().onDownloadStart("blob:https://portal.example/3f2a", "agent", "", "application/pdf", 11);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(43, picker.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("appsite-export.pdf", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        RoboWebMessagePort page = choose(picker);
        // The blob URL appears JSON-quoted inside the evaluated script.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains(JSONObject.quote("blob:https://portal.example/3f2a")));
        page.postMessage(chunk(0, "hello "));
        page.postMessage(chunk(1, "world"));
        page.postMessage(new WebMessage("{\"sequence\":2,\"done\":true}"));
        // Two acks for three messages: each data chunk is acknowledged and the done marker is not.
        assertEquals(List.of("ack", "ack"), page.getReceivedMessages());
        assertEquals("Export saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("hello world", Files.readString(file.toPath()));
    }

    @Test
    public void exportRefusals() throws Exception {
        downloads().onDownloadStart("blob:https://evil.example/1", "agent", "", "application/pdf", 1);
        assertEquals("This export origin is not allowed.", ShadowToast.getTextOfLatestToast());

        // A MIME type with parameters is not passed on; the picker gets application/octet-stream
        // instead.
        downloads().onDownloadStart("blob:https://portal.example/1", "agent", "", "text/plain; charset=utf-8", 1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/octet-stream", picker.intent.getType());
        // With the first picker still pending, a second download is refused.
        downloads().onDownloadStart("blob:https://portal.example/2", "agent", "", "application/pdf", 1);
        assertEquals("Finish the current export first.", ShadowToast.getTextOfLatestToast());

        RoboWebMessagePort page = choose(picker);
        // Sequence 1 arriving first breaks the order, so the export stops and its output is
        // released.
        page.postMessage(chunk(1, "out of order"));
        assertEquals("Export stopped. Remove any incomplete file and try again.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.exportHelper.output);

        // A non-blob link skips the picker and goes to an activity with its URL as the data.
        downloads().onDownloadStart("https://files.example/report.pdf", "agent", "", "application/pdf", 1);
        assertEquals("https://files.example/report.pdf", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
