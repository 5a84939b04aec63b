// Stand-in for the WebView renderer's support-library glue (the Chromium side of
// org.chromium.support_lib_boundary); this machine has no WebView renderer. It reports the
// features, converts WebSettings (keeping their WebAuthn support), keeps each WebView's message
// listeners with their allowed origins and its document-start scripts, and lets a run act as the
// page. install() makes Robolectric's WebView.getWebViewClassLoader() find it, and answers the
// renderer's statics that the app reaches (the file chooser's result).
package org.chromium.support_lib_glue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * install() swaps Robolectric's WebView factory for proxies whose class loader leads
 * androidx.webkit to createWebViewProviderFactory(); its handlers keep each WebView's
 * registrations in a weakly held Page, which postMessage() reads.
 */
public final class SupportLibReflectionUtil {
    public static final String[] FEATURES = {"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1", "WEB_AUTHENTICATION", "WEB_MESSAGE_ARRAY_BUFFER"};
    public static final Map<WebSettings, Integer> webauthn = Collections.synchronizedMap(new WeakHashMap<>());
    public static final Map<WebView, Page> pages = Collections.synchronizedMap(new WeakHashMap<>());

    /** What one WebView holds: listeners by JavaScript object name, document-start scripts. */
    public static final class Page {
        public final Map<String, String[]> listenerOrigins = new LinkedHashMap<>();
        public final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
        public final Map<String, String[]> scripts = new LinkedHashMap<>();
    }

    /** The page's end of one reply channel: what the app posted back. */
    public static final class Reply {
        public final List<String> messages = new ArrayList<>();
        Object peer;
    }

    public static void install() {
        WebViewFactoryProvider deep = ReflectionHelpers.createDeepProxy(WebViewFactoryProvider.class);
        Object statics = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
            new Class<?>[] {WebViewFactoryProvider.Statics.class},
            (proxy, m, a) -> m.getName().equals("parseFileChooserResult")
                ? parseFileChooserResult((int) a[0], (Intent) a[1]) : m.invoke(deep.getStatics(), a));
        Object factory = Proxy.newProxyInstance(WebViewFactoryProvider.class.getClassLoader(),
            new Class<?>[] {WebViewFactoryProvider.class}, (proxy, m, a) -> switch (m.getName()) {
                case "getWebViewClassLoader" -> SupportLibReflectionUtil.class.getClassLoader();
                case "getStatics" -> statics;
                default -> m.invoke(deep, a);
            });
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", factory);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", factory);
    }

    /** The picked documents of a file chooser's result; null when cancelled. */
    static Uri[] parseFileChooserResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        if (data.getData() != null) {
            return new Uri[] {data.getData()};
        }
        ClipData clip = data.getClipData();
        Uri[] uris = clip == null ? null : new Uri[clip.getItemCount()];
        for (int i = 0; uris != null && i < uris.length; i++) {
            uris[i] = clip.getItemAt(i).getUri();
        }
        return uris;
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, m, a) -> switch (m.getName()) {
            // A fixed list; the renderer reports what its own build supports.
            case "getSupportedFeatures" -> FEATURES.clone();
            // Every converter call is taken as converting WebSettings; the renderer also converts
            // requests, errors and ports.
            case "getWebkitToCompatConverter" -> (InvocationHandler) (p, c, b) -> settings((WebSettings) b[0]);
            case "createWebView" -> provider(pages.computeIfAbsent((WebView) a[0], v -> new Page()));
            // The renderer also answers getStatics and the controller getters; here they throw.
            default -> throw new UnsupportedOperationException(m.getName());
        };
    }

    static InvocationHandler settings(WebSettings settings) {
        return (proxy, m, a) -> switch (m.getName()) {
            case "setWebauthnSupport" -> webauthn.put(settings, (Integer) a[0]);
            case "getWebauthnSupport" -> webauthn.getOrDefault(settings, 0);
            default -> throw new UnsupportedOperationException(m.getName());
        };
    }

    static InvocationHandler provider(Page page) {
        return (proxy, m, a) -> {
            switch (m.getName()) {
                case "addWebMessageListener":
                    page.listenerOrigins.put((String) a[0], (String[]) a[1]);
                    return page.listeners.put((String) a[0], (InvocationHandler) a[2]);
                case "removeWebMessageListener":
                    page.listenerOrigins.remove(a[0]);
                    return page.listeners.remove(a[0]);
                case "addDocumentStartJavaScript":
                    page.scripts.put((String) a[0], (String[]) a[1]);
                    // Any call on this handler removes the script; adding one script twice keeps a
                    // single entry.
                    return (InvocationHandler) (p, r, b) -> page.scripts.remove(a[0]);
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        };
    }

    /**
     * The page posts data (a String or bytes) to a JavaScript object from an origin and frame. It is
     * delivered only when that object is registered and allows the origin.
     */
    public static Reply postMessage(WebView view, String jsObject, String origin, boolean isMainFrame, Object data) {
        Reply reply = new Reply();
        Page page = pages.get(view);
        String[] origins = page == null ? null : page.listenerOrigins.get(jsObject);
        // Only an exact origin or "*" passes; the renderer also accepts host patterns with a
        // leading "*.".
        if (origins == null || !(Arrays.asList(origins).contains(origin) || Arrays.asList(origins).contains("*"))) {
            return reply;
        }
        InvocationHandler payload = (p, m, a) -> switch (m.getName()) {
            case "getType" -> data instanceof String ? 0 : 1;
            case "getAsString" -> (String) data;
            case "getAsArrayBuffer" -> (byte[]) data;
            default -> FEATURES.clone();
        };
        InvocationHandler message = (p, m, a) -> switch (m.getName()) {
            case "getData" -> data instanceof String ? data : null;
            case "getPorts" -> new InvocationHandler[0];
            case "getMessagePayload" -> payload;
            default -> FEATURES.clone();
        };
        InvocationHandler replyProxy = (p, m, a) -> {
            switch (m.getName()) {
                case "postMessage":
                    reply.messages.add((String) a[0]);
                    return null;
                case "getOrCreatePeer":
                    if (reply.peer == null) reply.peer = ((java.util.concurrent.Callable<?>) a[0]).call();
                    return reply.peer;
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, page.listeners.get(jsObject))
            .onPostMessage(view, message, Uri.parse(origin), isMainFrame, replyProxy);
        return reply;
    }
}
