package app.passkey;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * The glue's side of one WebView.
 */
public final class ScriptHandlerWrapper {
    public final WebViewProviderBoundaryInterface boundary;

    public ScriptHandlerWrapper(WebViewProviderBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}
