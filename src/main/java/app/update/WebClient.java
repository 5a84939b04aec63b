/*
 * Controls navigation and page lifecycle for the workspace WebView. Each new page closes any
 * export and cancels the activity's bridge. Main-frame navigations stay in the WebView only for
 * trusted hosts, and others open externally if the user tapped, while subframes load only when
 * parseHttpsUri accepts them. Load and certificate errors show a message, and finished trusted
 * pages get cookies flushed and the activity's script injected.
 */
package app.update;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ink.ident.workspace.MainActivity;

public final class WebClient
extends WebViewClient
{
  public final MainActivity activity;

  public WebClient( final MainActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public void onPageStarted( final WebView view, final String url,
      final Bitmap favicon )
  {
    this.activity.exportHelper.close();
    if( this.activity.bridge != null )
    {
      this.activity.bridge.cancel();
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading( final WebView view,
      final WebResourceRequest request )
  {
    final String url = request.getUrl().toString();
    if( !request.isForMainFrame() )
    {
      // Returning true blocks the load, so a subframe at an http URL or a nonstandard port never
      // loads.
      return UrlPolicy.parseHttpsUri( url ) == null;
    }
    if( UrlPolicy.isTrustedHost( url ) )
    {
      return false;
    }
    // Without a gesture an off-host navigation, such as a script redirect, is dropped with no
    // message.
    if( request.hasGesture() )
    {
      this.activity.openExternalLink( url );
    }
    return true;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(
      final WebView view, final WebResourceRequest request )
  {
    // null lets WebView fetch every resource itself.
    return null;
  }

  @Override
  public void onReceivedError( final WebView view,
      final WebResourceRequest request, final WebResourceError error )
  {
    if( request.isForMainFrame() )
    {
      this.activity.showMessage( "The workspace could not be reached. "
          + "Check your connection and try again." );
    }
  }

  @Override
  public void onReceivedSslError( final WebView view,
      final SslErrorHandler handler, final SslError error )
  {
    // Cancelling stops the load instead of continuing with an unverified certificate.
    handler.cancel();
    this.activity.showMessage(
        "The connection could not be verified. Nothing was submitted." );
  }

  @Override
  public void onPageFinished( final WebView view, final String url )
  {
    // The injected script reaches only trusted pages, so an external page that does load never
    // receives it.
    if( !UrlPolicy.isTrustedHost( url ) )
    {
      return;
    }
    CookieManager.getInstance().flush();
    view.evaluateJavascript( this.activity.buildInjectedScript(), null );
  }
}
