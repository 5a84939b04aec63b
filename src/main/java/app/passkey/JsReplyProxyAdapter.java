/*
 * Holds the glue's reply-proxy boundary so that handlers can post answers back to the page that
 * sent a message.
 */
package app.passkey;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * The page's reply channel for one message listener.
 */
public final class JsReplyProxyAdapter {
    public final JsReplyProxyBoundaryInterface boundary;

    public JsReplyProxyAdapter(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
