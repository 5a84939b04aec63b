/*
 * Decides how WebView permission and file-chooser requests are handled: every permission request
 * is denied, while file choosers on trusted hosts open the system document picker. The pending
 * chooser callback lives on the activity until the picker returns, and only one is kept at a time.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import ink.ident.workspace.MainActivity;

public final class ChromeClient
extends WebChromeClient
{
  public final MainActivity activity;

  public ChromeClient( final MainActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public void onPermissionRequest( final PermissionRequest request )
  {
    request.deny();
  }

  @Override
  public boolean onShowFileChooser( final WebView view,
      final ValueCallback<Uri[]> callback, final FileChooserParams params )
  {
    if( !UrlPolicy.isTrustedHost( view.getUrl() ) )
    {
      // Returning false tells WebView the chooser was not handled, so pages off the trusted hosts
      // get no picker.
      return false;
    }
    // An earlier chooser still waiting is answered with null before the new callback replaces it,
    // so WebView is not left holding a pending request.
    if( this.activity.fileChooserCallback != null )
    {
      this.activity.fileChooserCallback.onReceiveValue( null );
    }
    this.activity.fileChooserCallback = callback;
    final Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT )
        .addCategory( Intent.CATEGORY_OPENABLE ).setType( "*/*" )
        .addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
    intent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE,
        params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE );
    try
    {
      // Returning true promises WebView the callback will be answered; the picker result comes
      // back to the activity under request code 42.
      this.activity.startActivityForResult( intent, 42 );
      return true;
    }
    catch( final ActivityNotFoundException error )
    {
      // With no picker app the callback is answered with null at once and cleared, so the next
      // chooser starts fresh.
      this.activity.fileChooserCallback.onReceiveValue( null );
      this.activity.fileChooserCallback = null;
      return true;
    }
  }
}
