/*
 * Hosts a single-screen WebView workspace. onCreate builds a dark root layout that is padded by
 * window insets, places a weighted content layout inside it, and then calls loadPage. loadPage
 * tears down the previous WebView together with its passkey bridge, export session and pending
 * file chooser. It then builds a restricted WebView with passkey and app message bridges and a
 * document-start script assembled from assets. onActivityResult routes request codes 92 (install
 * permission), 43 (export destination) and 42 (file chooser). The lifecycle callbacks forward
 * pause and resume to the WebView, and onDestroy cancels every helper and executor.
 */
package ink.ident.workspace;

import app.support.SecureProfileStore;
import app.support.WebViewFeatures;

import app.callback.MessageListener;
import app.callback.ShowMessageRunnable;

import app.passkey.ApiSupport;
import app.passkey.NoOpPasskeyMessageHandler;
import app.passkey.PasskeyMessageHandler;
import app.passkey.ProviderHolder;
import app.passkey.WebViewProviderAdapter;

import app.proxy.UpdateVerifier;

import app.update.AppUpdater;
import app.update.BackCallback;
import app.update.BackInvokeCompat;
import app.update.ChromeClient;
import app.update.DownloadHandler;
import app.update.ExportMessageCallback;
import app.update.ExportSession;
import app.update.InsetsListener;
import app.update.LayoutChangeListener;
import app.update.StatusConsumer;
import app.update.UrlPolicy;
import app.update.WebClient;
import app.update.WebMessageSender;

import app.passkey.PasskeyRequestHandler;

import app.webkit.WebMessageCompat;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  public static int counter;
  /**
   * Painted behind the root layout, so it also shows through the inset padding that
   * applyWindowInsets sets.
   */
  public static final int BACKGROUND_COLOR = Color.rgb(25, 26, 28);
  private static final int TEXT_COLOR = Color.rgb(232, 231, 224);
  /**
   * Single background thread; onDestroy calls shutdownNow, which interrupts a running task and
   * drops queued ones.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public LinearLayout rootLayout;
  public LinearLayout contentLayout;
  public WebView webView;
  /**
   * Passkey handler for the current WebView only; loadPage and onDestroy mark it finished and
   * cancel it before the WebView goes away.
   */
  public PasskeyRequestHandler bridge;
  public AppUpdater installHelper;
  public ExportSession exportHelper;
  /**
   * Pending file-chooser answer, which must be delivered once: request 42 delivers the parsed
   * result, while loadPage and onDestroy deliver null.
   */
  public ValueCallback<Uri[]> fileChooserCallback;
  /**
   * Read by applyWindowInsets; while it is null, that method leaves the padding unchanged.
   */
  public WindowInsets windowInsets;
  /**
   * Cache for buildInjectedScript, filled on first use and reused by every later loadPage.
   */
  public String injectedScript;

  public MainActivity() {
    new JSONArray();
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both helpers must exist before loadPage runs, because loadPage calls exportHelper.close().
    exportHelper = new ExportSession(this, new StatusConsumer(this));
    installHelper = new AppUpdater(this, new StatusConsumer(this));
    {
      SecureProfileStore s = new SecureProfileStore(this);
      JSONObject pr;
      synchronized (s) {
        try {
          SharedPreferences p = s.context.getSharedPreferences("ident-pay-profile-v1", MODE_PRIVATE);
          String d = p.getString("data", "");
          // An empty "data" value means no profile was saved, so decryption is skipped and the
          // profile is empty.
          if (d.isEmpty()) pr = new JSONObject();
          else {
            // AES-GCM with a 128-bit tag, using the IV stored in "iv"; any failure, including a
            // tag mismatch on altered data, falls to the catch and gives an empty profile.
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, SecureProfileStore.key(),
                new GCMParameterSpec(128, Base64.decode(p.getString("iv", ""), Base64.NO_WRAP)));
            pr = new JSONObject(new String(c.doFinal(
                Base64.decode(d, Base64.NO_WRAP)), StandardCharsets.UTF_8));
          }
        } catch (Exception e) { pr = new JSONObject(); }
      }
      pr.optString("token");
      pr.optString("account");
    }
    // This is a static setting, so it turns off remote inspection for every WebView in the
    // process.
    WebView.setWebContentsDebuggingEnabled(false);
    // OnBackInvokedDispatcher exists only from API 33, so older devices rely on onBackPressed
    // alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      BackInvokeCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackCallback(this));
    }

    rootLayout = new LinearLayout(this);
    rootLayout.setOrientation(LinearLayout.VERTICAL);
    rootLayout.setBackgroundColor(BACKGROUND_COLOR);
    setContentView(rootLayout);
    rootLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
    rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(this));

    contentLayout = new LinearLayout(this);
    contentLayout.setOrientation(LinearLayout.VERTICAL);
    // Height 0 with weight 1 makes the content fill whatever vertical space the root's padding
    // leaves.
    rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    loadPage("https://portal.example/dashboard");
  }

  public final void showMessage(String message) {

    runOnUiThread(new ShowMessageRunnable(this, message, 10));
  }

  public final void loadPage(String value) {
    // Any URL rejected by UrlPolicy.isTrustedHost is replaced by the onboarding page; the
    // recursion ends only because that URL passes the same check.
    if(!UrlPolicy.isTrustedHost(value)) { loadPage("https://portal.example/onboard"); return; }
    // Old per-page state is released before the WebView is destroyed, so nothing still points at a
    // dead view.
    if(bridge != null) { bridge.finished = true; bridge.cancel(); bridge = null; }
    exportHelper.close();
    // Answering null cancels the chooser that the old page opened, which WebChromeClient expects
    // instead of an unanswered callback.
    if(fileChooserCallback != null) { fileChooserCallback.onReceiveValue(null); fileChooserCallback = null; }
    if(webView != null) { webView.stopLoading(); webView.destroy(); webView = null; }
    contentLayout.removeAllViews();
    webView = new WebView(this);
    contentLayout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    WebSettings s = webView.getSettings();
    // JavaScript and DOM storage are on for the portal, while file URLs, popups and mixed HTTP
    // content are all refused.
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(false);
    s.setBuiltInZoomControls(true);
    s.setDisplayZoomControls(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    s.setSafeBrowsingEnabled(true);
    s.setSupportMultipleWindows(false);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    // Rejects third-party cookies for this WebView only.
    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
    // The feature flag and ApiSupport must agree; if the flag is set but the API is missing, an
    // exception is thrown rather than continuing.
    if (WebViewFeatures.isSupported("WEB_AUTHENTICATION")) {
      if (!ApiSupport.WEB_AUTHENTICATION.isSupported()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }
      PasskeyMessageHandler settingsAdapter;
      try {
        // Converts the framework WebSettings into the WebView provider's boundary interface so
        // that WebAuthn can be enabled on it.
        WebSettingsBoundaryInterface real = (WebSettingsBoundaryInterface) UpdateVerifier.convertBoundary(
            WebSettingsBoundaryInterface.class,
            ((WebkitToCompatConverterBoundaryInterface) ProviderHolder.provider.converter).convertSettings(s));
        settingsAdapter = new PasskeyMessageHandler(5, real);
      } catch (ClassCastException e) {
        // A wrapped WebSettings on API 30 cannot be converted; fall back to a no-op adapter
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.R
            || !"android.webkit.WebSettingsWrapper".equals(s.getClass().getCanonicalName())) {
          // Only the API 30 wrapper case is tolerated; every other cast failure propagates.
          throw e;
        }
        Log.e("WebSettingsCompat",
            "Error converting WebSettings to Chrome implementation. All AndroidX method calls on this WebSettings instance will be no-op calls. See https://crbug.com/388824130 for more info.",
            e);
        // A no-op adapter keeps the enableWebauthn call below valid even though nothing will take
        // effect.
        settingsAdapter = new NoOpPasskeyMessageHandler(5, null);
      }
      settingsAdapter.enableWebauthn();
    }

    // An empty activeRequestId means no passkey request is in flight yet.
    PasskeyRequestHandler handler = new PasskeyRequestHandler();
    handler.activeRequestId = "";
    handler.activity = this;
    handler.webView = webView;
    bridge = handler;
    if (WebViewFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
      List<String> passkeyOrigins = Arrays.asList("https://portal.example", "https://www.portal.example");
      // Pages can reach this listener only from the two listed portal origins, through the
      // JavaScript object named IdentPasskeyBridge.
      WebMessageCompat.addWebMessageListener(webView, "IdentPasskeyBridge", new HashSet<>(passkeyOrigins), new MessageListener(9, handler));
    }
    List<String> origins = Arrays.asList("https://portal.example", "https://www.portal.example");
    // This set is reused for the app bridge and for the document-start script, so both apply to
    // the same origins.
    HashSet<String> allowedOrigins = new HashSet<>(origins);
    if (WebViewFeatures.isSupported("WEB_MESSAGE_LISTENER")) {
      WebMessageCompat.addWebMessageListener(webView, "IdentAppBridge", allowedOrigins, new MessageListener(8, this));
    }
    // The script runs at document start only in frames whose origin matches allowedOrigins.
    if (WebViewFeatures.isSupported("DOCUMENT_START_SCRIPT")) {
      String script = buildInjectedScript();
      boolean cached = WebMessageCompat.cached;
      if (!ApiSupport.DOCUMENT_START_SCRIPT.isSupported()) {
        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
      }
      WebViewProviderAdapter provider = WebMessageCompat.getProvider(webView);
      String[] originArray = allowedOrigins.toArray(new String[0]);
      UpdateVerifier.convertBoundary(ScriptHandlerBoundaryInterface.class,
          provider.boundary.addDocumentStartJavaScript(script, originArray));
    }
    // The clients are attached before loadUrl so that the first navigation already goes through
    // them.
    webView.setWebViewClient(new WebClient(this));
    webView.setWebChromeClient(new ChromeClient(this));
    webView.setDownloadListener(new DownloadHandler(this));
    webView.loadUrl(value);
  }

  /**
   * Builds the script once, wrapping it in a function so its constants stay out of the page's
   * global scope. The CSS is JSON-quoted into a string literal, and the two runtimes are joined
   * with ";" so that a missing trailing semicolon in the first file cannot merge its statements
   * with the second.
   */
  public final String buildInjectedScript() {
    if (injectedScript == null) {
      String css = readAssetText("mobile.css");
      String direct = readAssetText("passkeys-runtime.js") + ";" + readAssetText("app-runtime.js");
      injectedScript = "(function(){const playBilling=" + "false" + ";const directBilling=" + "true"
          + ";const css=" + JSONObject.quote(css) + ";" + direct + "})();";
    }
    return injectedScript;
  }

  public final String readAssetText(String name) {
    // Both streams are closed by try-with-resources even when reading fails.
    try (InputStream in = getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      // Copies in 4096-byte chunks; for example, a 10,000-byte asset takes reads of 4096, 4096 and
      // 1808 bytes before -1 is returned.
      byte[] b = new byte[4096]; int c; while ((c = in.read(b)) != -1) out.write(b, 0, c);
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } catch (IOException e) { throw new IllegalStateException("App presentation could not load", e); }
  }

  @Override
  public final void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    AppUpdater updater = installHelper;
    // Back from the install-permission screen: continue the install once allowed
    if (request == 92) {
      // The install continues only if the user granted the permission; otherwise the result is
      // ignored.
      if (updater.activity.getPackageManager().canRequestPackageInstalls()) {
        updater.install();
      }
    }
    // Export destination chosen: stream the file from the page over a message port
    if (request == 43) {
      ExportSession export = exportHelper;
      // A cancelled picker or a missing URI ends the export session.
      if (result == RESULT_OK && data != null && data.getData() != null) {
        WebView view = export.webView;
        if (view != null && UrlPolicy.isTrustedExportUrl(view.getUrl()) && export.exportName != null) {
          try {
            // Mode "wt" truncates any existing file; a null stream is turned into an IOException
            // so that it follows the catch path.
            if ((export.output = export.activity.getContentResolver().openOutputStream(data.getData(), "wt")) == null) {
              throw new IOException();
            }
            // Counters are reset because an ExportSession can run more than one transfer.
            export.bytesWritten = 0L;
            export.sequence = 0;
            // A random token that the page must receive as the message data before it accepts the
            // port, so other posted messages cannot start the transfer.
            String token = UUID.randomUUID().toString();
            WebMessagePort[] ports = export.webView.createWebMessageChannel();
            (export.port = ports[0]).setWebMessageCallback(new ExportMessageCallback(export));
            String script = "(()=>{const n=" + JSONObject.quote(token) + ",url=" + JSONObject.quote(export.exportName)
                + ";const listener=async e=>{if(e.data!==n||e.ports.length!==1)return;window.removeEventListener('message',listener);const p=e.ports[0];let sequence=0;try{const response=await fetch(url);if(!response.ok)throw Error();const blob=await response.blob();if(blob.size>536870912)throw Error();for(let at=0;at<blob.size;at+=32768){const part=await new Promise((ok,no)=>{const r=new FileReader();r.onload=()=>ok(r.result.split(',')[1]);r.onerror=no;r.readAsDataURL(blob.slice(at,at+32768))});await new Promise(ok=>{p.onmessage=()=>ok();p.postMessage(JSON.stringify({sequence:sequence++,data:part}))})}p.postMessage(JSON.stringify({sequence,done:true}))}catch{p.postMessage('error')} };window.addEventListener('message',listener)})()";
            // The origin is built from https plus the current page's authority and handed to
            // WebMessageSender together with the token and both ports.
            Uri origin = new Uri.Builder().scheme("https").authority(Uri.parse(export.webView.getUrl()).getAuthority())
                .build();
            export.webView.evaluateJavascript(script, new WebMessageSender(export, token, ports, origin));
            return;
          } catch (Exception e) {
            export.close();
            export.statusListener.accept("The export destination could not be opened.");
            return;
          }
        }
        export.close();
        return;
      }
      export.close();
      return;
    }
    // The callback is cleared after it is answered, so loadPage and onDestroy will not answer it a
    // second time.
    if(request == 42) { ValueCallback<Uri[]> current = fileChooserCallback; if(current != null) { current.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data)); fileChooserCallback = null; } }
  }

  @Override
  public final void onDestroy() {
    if(bridge != null) { bridge.finished = true; bridge.cancel(); }
    installHelper.cancelled = true;
    installHelper.executor.shutdownNow();
    exportHelper.close();
    if(fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
    if(webView != null) webView.destroy();
    executor.shutdownNow();
    super.onDestroy();
  }

  /**
   * From API 30, the padding comes from the system bars and display cutout. The bottom uses the
   * larger of the bar inset and the IME inset minus the part of the window that lies outside the
   * root. For example, a window of 2400 with a root of 2300 gives an offset of 100; an IME bottom
   * of 900 then becomes 800, which beats a 48 bar inset, so the bottom padding is 800.
   */
  public final void applyWindowInsets() {
    WindowInsets i = windowInsets;
    if(i == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Insets bars = i.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
      Insets ime = i.getInsets(WindowInsets.Type.ime());
      int currentHeight = getWindowManager().getCurrentWindowMetrics().getBounds().height();
      int padHeight = rootLayout.getHeight();
      int top = bars.top, right = bars.right, left = bars.left;
      int bottom = bars.bottom, imeBot = ime.bottom;
      // Before layout the root height is 0, so no offset is subtracted.
      int offset = padHeight > 0 ? Math.max(0, currentHeight - padHeight) : 0;
      int b1 = Math.max(0, bottom), b2 = Math.max(0, imeBot - offset);
      rootLayout.setPadding(left, top, right, Math.max(b1, b2));
    } else {
      rootLayout.setPadding(
        i.getSystemWindowInsetLeft(),
        i.getSystemWindowInsetTop(),
        i.getSystemWindowInsetRight(),
        i.getSystemWindowInsetBottom());
    }
  }

  @Override
  public final void onBackPressed() {
    if(webView != null && webView.canGoBack()) webView.goBack();
    else { if (webView == null) loadPage("https://portal.example/dashboard"); else finish(); }
  }

  public final void openExternalLink(String value) {
    // The condition reduces to parseHttpsUri returning null, so only values that
    // UrlPolicy.parseHttpsUri accepts are opened.
    if((UrlPolicy.parseHttpsUri(value) == null || UrlPolicy.isPaymentUrl(value)) && UrlPolicy.parseHttpsUri(value) == null) { showMessage("This link is not available in the app."); return; }
    // CATEGORY_BROWSABLE limits the match to activities that accept links; with no match,
    // ActivityNotFoundException is turned into a message.
    try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)).addCategory(Intent.CATEGORY_BROWSABLE)); } catch (ActivityNotFoundException error) { showMessage("No browser is available to open this link."); }
  }

  @Override
  public final void onResume() {
    super.onResume();
    // Resumes the WebView processing that onPause suspended.
    if(webView != null) webView.onResume();
  }

  @Override
  public final void onPause() { super.onPause(); if(webView != null) webView.onPause(); }
}
