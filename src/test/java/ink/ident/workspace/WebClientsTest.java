/*
 * Checks the WebViewClient and WebChromeClient that MainActivity installs on its WebView, reached
 * through Robolectric shadows. The tests cover which navigations stay in the view, go to an
 * external browser or are refused, and what starting, finishing and failing a page does to shared
 * activity state. They also check that the file chooser answers the page exactly once and that
 * permission prompts are denied. Requests come from request(), a dynamic proxy that answers only
 * the three methods the clients are expected to call.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.CancellationSignal;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class WebClientsTest extends AppTestBase {
    /**
     * WebResourceRequest is an interface, so a proxy implements it. Any other method returns null,
     * and for a boolean method that throws NullPointerException on unboxing, so a client calling
     * one fails the test loudly.
     */
    static WebResourceRequest request(String url, boolean mainFrame, boolean gesture) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebClientsTest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getUrl" -> Uri.parse(url);
                case "isForMainFrame" -> mainFrame;
                case "hasGesture" -> gesture;
                default -> null;
            });
    }

    @Test
    public void navigationPolicy() {
        activity.loadPage("https://evil.example/dashboard");
        // An untrusted start URL is replaced by the onboarding page on the trusted host.
        assertEquals("https://portal.example/onboard", shadowOf(activity.webView).getLastLoadedUrl());

        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // false leaves the load to the WebView, because the www host counts as trusted.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://www.portal.example/team", true, false)));
        // true with no started activity means an outside main-frame link that the user did not tap
        // is simply dropped.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/", true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With a gesture, the same link is handed to a browser as a BROWSABLE VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://elsewhere.example/", browser.getDataString());

        // Plain http is refused even with a gesture and is reported by a toast instead of being
        // opened.
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://elsewhere.example/", true, true)));
        assertEquals("This link is not available in the app.", ShadowToast.getTextOfLatestToast());
        // With checkActivities on, Robolectric only resolves intents to activities it knows, so
        // starting the browser fails. The app catches that failure and shows the no-browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://elsewhere.example/", true, true)));
        assertEquals("No browser is available to open this link.", ShadowToast.getTextOfLatestToast());

        // Subframes never leave the view: https ones load in place and http ones are blocked.
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://frame.example/", false, false)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("http://frame.example/", false, false)));
    }

    @Test
    public void pageLifecycle() {
        WebView view = activity.webView;
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Seeds a pending export and an in-flight bridge request. Starting any new page must drop
        // the export name and cancel the request, so neither outlives the page that began it.
        activity.exportHelper.exportName = "blob:https://portal.example/1";
        CancellationSignal signal = new CancellationSignal();
        activity.bridge.activeRequest = signal;
        client.onPageStarted(view, "https://portal.example/next", null);
        assertNull(activity.exportHelper.exportName);
        assertTrue(signal.isCanceled());

        client.onPageFinished(view, "https://portal.example/next");
        // The injected script runs when a trusted page finishes.
        assertEquals(activity.buildInjectedScript(), shadowOf(view).getLastEvaluatedJavascript());
        // Evaluating 0 marks the shadow, so the next assert shows that nothing was evaluated when
        // the untrusted page finished.
        view.evaluateJavascript("0", null);
        client.onPageFinished(view, "https://evil.example/next");
        assertEquals("0", shadowOf(view).getLastEvaluatedJavascript());

        // The error argument is null in both calls, so the client decides from the request alone.
        // Subresource failures stay silent and only a main-frame failure tells the user.
        client.onReceivedError(view, request("https://portal.example/next", false, false), null);
        assertEquals(0, ShadowToast.shownToastCount());
        client.onReceivedError(view, request("https://portal.example/next", true, false), null);
        assertEquals("The workspace could not be reached. Check your connection and try again.", ShadowToast.getTextOfLatestToast());

        List<String> ssl = new ArrayList<>();
        // Only cancel is overridden and recorded, and the list proves it was called exactly once
        // for the certificate error.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                ssl.add("cancel");
            }
        }, null);
        assertEquals(List.of("cancel"), ssl);
        assertEquals("The connection could not be verified. Nothing was submitted.", ShadowToast.getTextOfLatestToast());
    }

    static WebChromeClient.FileChooserParams params() {
        // A minimal chooser request whose createIntent returns null, so the OPEN_DOCUMENT picker
        // asserted below is built by the app itself.
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserAnswersThePageOnce() {
        WebView view = activity.webView;
        WebChromeClient chrome = shadowOf(view).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // true tells the WebView that the app has taken the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(view, callback, params()));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(42, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        Uri file = Uri.parse("content://documents/report.pdf");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        // A second result for the same request must not reach the page again, because the first
        // answer consumes the callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[] {file}, answers.get(0));

        chrome.onShowFileChooser(view, callback, params());
        // A cancelled pick still answers, with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));

        // After leaving the trusted host, the chooser is refused outright and no picker is
        // started.
        view.loadUrl("https://evil.example/upload");
        assertFalse(chrome.onShowFileChooser(view, callback, params()));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void webPermissionsAreDenied() {
        List<String> answers = new ArrayList<>();
        // The request comes from the trusted origin and is still denied, synchronously, since
        // answers is checked straight after the call.
        shadowOf(activity.webView).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://portal.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { answers.add("grant"); }
            @Override public void deny() { answers.add("deny"); }
        });
        assertEquals(List.of("deny"), answers);
    }
}
