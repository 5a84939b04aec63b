/*
 * Holds the mutable state of one export in progress: the destination stream, the message port to
 * the page, the expected message sequence, the byte count written so far, and the web view and
 * name tied to the export. close releases the port and the stream and clears the name and the web
 * view. The callbacks treat a null port, output or web view as a closed session.
 */
package app.update;

import android.webkit.WebMessagePort;
import android.webkit.WebView;

import ink.ident.workspace.MainActivity;

import java.io.OutputStream;

public final class ExportSession {
    public final MainActivity activity;
    public long bytesWritten;
    public String exportName;
    public OutputStream output;
    public WebMessagePort port;
    public int sequence;
    public final StatusConsumer statusListener;
    public WebView webView;

    public ExportSession(MainActivity activity, StatusConsumer statusListener) {
        this.activity = activity;
        this.statusListener = statusListener;
    }

    public final void close() {
        if (port != null) { port.close(); port = null; }
        // Errors while closing are ignored here because close also runs on failure paths.
        if (output != null) { try { output.close(); } catch (Exception ignored) {} output = null; }
        exportName = null;
        webView = null;
    }
}
