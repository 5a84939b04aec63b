/*
 * Holds the glue's per-WebView provider boundary, through which WebMessageCompat registers message
 * listeners for that WebView.
 */
package app.passkey;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * The glue's side of one WebView.
 */
public final class WebViewProviderAdapter {
    public final WebViewProviderBoundaryInterface boundary;

    public WebViewProviderAdapter(WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
