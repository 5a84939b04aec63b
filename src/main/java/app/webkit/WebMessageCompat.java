/*
 * Registers page-message listeners on a WebView through the glue: each call asks the glue factory
 * for that WebView's provider boundary, wraps it, and adds the listener together with its allowed
 * origins.
 */
package app.webkit;

import android.webkit.WebView;

import app.callback.MessageListener;
import app.passkey.PasskeyMessageHandler;
import app.passkey.ProviderHolder;
import app.passkey.WebViewProviderAdapter;
import app.proxy.DelegatingInvocationHandler;
import app.proxy.UpdateVerifier;

import java.util.Set;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public abstract class WebMessageCompat {
    /**
     * Set once a WebView's glue provider has been created.
     */
    public static volatile boolean cached;

    /**
     * Needs ProviderHolder.provider to be non-null; a fresh adapter is created on every call, and
     * cached turns true after the first.
     */
    public static WebViewProviderAdapter getProvider(WebView webView) {
        WebViewProviderAdapter wrapper = new WebViewProviderAdapter((WebViewProviderBoundaryInterface) UpdateVerifier.convertBoundary(
            WebViewProviderBoundaryInterface.class, ProviderHolder.provider.factory.createWebView(webView)));
        cached = true;
        return wrapper;
    }

    /**
     * The listener receives the page's messages to the JavaScript object name from the allowed
     * origins only.
     */
    public static void addWebMessageListener(WebView webView, String name, Set<String> origins, MessageListener listener) {
        // The origin set is copied into an array, and the listener becomes the target of a kind-0
        // PasskeyMessageHandler inside a DelegatingInvocationHandler before it reaches the glue.
        getProvider(webView).boundary.addWebMessageListener(name, origins.toArray(new String[0]),
            new DelegatingInvocationHandler(new PasskeyMessageHandler(0, listener)));
    }
}
