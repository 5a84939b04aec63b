/*
 * Receives export chunks from the web page over a WebMessagePort and writes them to the session's
 * open output stream. Each message is JSON carrying a sequence number that must equal the
 * session's counter, plus either a done flag or a Base64 data field. Each accepted chunk is
 * answered with an ack. A malformed, oversized or out-of-order message closes the whole session
 * and reports that the export stopped.
 */
package app.update;

import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.IOException;

import org.json.JSONObject;

public final class ExportMessageCallback extends WebMessagePort.WebMessageCallback {
    public final ExportSession session;

    public ExportMessageCallback(ExportSession session) {
        this.session = session;
    }

    @Override // android.webkit.WebMessagePort.WebMessageCallback
    public final void onMessage(WebMessagePort port, WebMessage webMessage) {
        ExportSession s = this.session;
        try {
            String data = webMessage.getData();
            // Messages that arrive after the session has closed find no output and end in the stop
            // path.
            if (s.output == null) throw new IOException();
            if (data == null) throw new IOException();
            if (data.length() > 50000) throw new IOException();
            JSONObject message = new JSONObject(data);
            // The counter advances on every check, so a repeated or skipped number fails and
            // closes the session. For example, 4 arriving when 5 is expected is rejected.
            if (message.getInt("sequence") != s.sequence++) throw new IOException();
            if (message.optBoolean("done")) {
                // Closed here so that a failed commit on close stops the export instead of being
                // reported as saved.
                s.output.close();
                s.close();
                s.statusListener.accept("Export saved.");
            } else {
                // A full 32768-byte chunk is about 43,692 Base64 characters,
                // within the 50000-character message limit.
                byte[] bytes = Base64.decode(message.getString("data"), Base64.NO_WRAP);
                if (bytes.length > 32768) throw new IOException();
                // The running total is capped at 512 MiB, which is 16,384 full 32768-byte chunks.
                if (s.bytesWritten + bytes.length > 536870912L) throw new IOException();
                s.output.write(bytes);
                s.bytesWritten += bytes.length;
                // The ack is posted only after the bytes have been written and counted.
                port.postMessage(new WebMessage("ack"));
            }
        } catch (Exception e) {
            s.close();
            s.statusListener.accept("Export stopped. Remove any incomplete file and try again.");
        }
    }
}
