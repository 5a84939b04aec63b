/*
 * A callback that completes the handoff of a message port to the export page. When its value
 * arrives it re-checks the session. If the session is still usable, it posts the message together
 * with the second port of the pair to the given origin. The received value itself is ignored.
 */
package app.update;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

public final class WebMessageSender implements ValueCallback {
    public final Uri origin;
    public final String message;
    public final WebMessagePort[] ports;
    public final ExportSession session;

    public WebMessageSender(ExportSession session, String message, WebMessagePort[] ports, Uri origin) {
        this.message = message;
        this.ports = ports;
        this.origin = origin;
        this.session = session;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object value) {
        // The URL is checked when the callback runs. If the page navigated away or the session
        // closed in the meantime, the unsent port and the session are closed instead of handing
        // the port over.
        if (session.webView == null || !UrlPolicy.isTrustedExportUrl(session.webView.getUrl()) || session.port == null) {
            this.ports[1].close();
            this.session.close();
        } else {
            this.session.webView.postWebMessage(new WebMessage(this.message, new WebMessagePort[]{this.ports[1]}), this.origin);
        }
    }
}
