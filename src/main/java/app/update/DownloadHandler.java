/*
 * Handles WebView downloads: blob URLs from the trusted page start a save-as flow, and any other
 * URL goes to the activity to open externally. For a blob, both the current page and the URL
 * inside the blob must pass the export policy and share a host. The activity's exportHelper is
 * then given the WebView and blob URL and a create-document picker is launched. Because
 * exportHelper tracks the export, while exportName or output is set a new export is refused with a
 * status message.
 */
package app.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import ink.ident.workspace.MainActivity;

public final class DownloadHandler
implements DownloadListener
{
  public final MainActivity activity;

  public DownloadHandler( final MainActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public void onDownloadStart( final String url, final String userAgent,
      final String contentDisposition, final String mimeType,
      final long contentLength )
  {
    if( url.startsWith( "blob:" ) )
    {
      final WebView webView = this.activity.webView;
      // A blob export must come from the trusted page that is loaded now.
      if( UrlPolicy.isTrustedExportUrl( webView.getUrl() )
          && url.startsWith( "blob:" )
          && UrlPolicy.isTrustedExportUrl( url.substring( 5 ) )
          && Uri.parse( url.substring( 5 ) ).getHost()
              .equals( Uri.parse( webView.getUrl() ).getHost() ) )
      {
        // Both fields null means no export is running; setting exportName below claims the slot
        // before the picker opens.
        if( this.activity.exportHelper.exportName == null
            && this.activity.exportHelper.output == null )
        {
          this.activity.exportHelper.webView = webView;
          this.activity.exportHelper.exportName = url;
          // A MIME type outside the pattern, e.g. "text/plain; charset=utf-8" with its space and
          // semicolon, falls back to application/octet-stream.
          final Intent intent = new Intent( Intent.ACTION_CREATE_DOCUMENT )
              .addCategory( Intent.CATEGORY_OPENABLE )
              .setType( mimeType != null
                  && mimeType.matches( "[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+" )
                  ? mimeType : "application/octet-stream" );
          // Unlisted types get no extension, so the title stays "appsite-export"; image/png gives
          // "appsite-export.png".
          String extension = "";
          if( mimeType != null )
          {
            switch( mimeType )
            {
              case "video/webm":
                extension = ".webm";
                break;
              case "image/jpeg":
                extension = ".jpg";
                break;
              case "image/webp":
                extension = ".webp";
                break;
              case "application/pdf":
                extension = ".pdf";
                break;
              case "application/zip":
                extension = ".zip";
                break;
              case "image/png":
                extension = ".png";
                break;
              case "video/mp4":
                extension = ".mp4";
                break;
              default:
                break;
            }
          }
          intent.putExtra( Intent.EXTRA_TITLE,
              "appsite-export".concat( extension ) );
          try
          {
            // The chosen document comes back to the activity under request code 43.
            this.activity.exportHelper.activity
                .startActivityForResult( intent, 43 );
          }
          catch( final ActivityNotFoundException error )
          {
            // Without a picker app the export state set above is closed so the next export is not
            // refused.
            this.activity.exportHelper.close();
            this.activity.exportHelper.statusListener.accept(
                "No file picker is available on this device." );
          }
          return;
        }
        this.activity.exportHelper.statusListener.accept(
            "Finish the current export first." );
        return;
      }
      this.activity.exportHelper.statusListener.accept(
          "This export origin is not allowed." );
    }
    else
    {
      this.activity.openExternalLink( url );
    }
  }
}
