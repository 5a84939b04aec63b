/*
 * Looks up a WebView feature by its enum constant name; an unknown name makes valueOf throw
 * IllegalArgumentException.
 */
package app.support;

import app.passkey.ApiSupport;

public abstract class WebViewFeatures {
    /**
     * True when the WebView reports the feature; false when it does not, or when no WebView glue is
     * present.
     */
    public static boolean isSupported(String name) {
        return ApiSupport.valueOf(name).isSupported();
    }
}
