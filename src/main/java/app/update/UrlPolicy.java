/*
 * Decides which URLs count as trusted, payment-related or exportable. parseHttpsUri is the common
 * gate: only an https URL with a host, no user info, no backslash and a default or 443 port yields
 * a URI, while anything else or a parse failure yields null. isTrustedHost and isPaymentUrl build
 * on it, and isTrustedExportUrl requires trusted and not payment.
 */
package app.update;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class UrlPolicy {

  /**
   * Entries are lowercase because every lookup lowercases the host first.
   */
  public static final Set<String> trustedHosts = Collections.unmodifiableSet( new HashSet<>( Arrays.asList(
      "portal.example",
      "www.portal.example"
    )
  )
);

  /**
   * Read only by isPaymentUrl, which adds the api host to the trusted ones.
   */
  public static final Set<String> apiHosts = Collections.unmodifiableSet( new HashSet<>( Arrays.asList(
      "portal.example",
      "www.portal.example",
      "api.portal.example"
    )
  )
);


  public static boolean isTrustedHost( final String url ) {
    final URI uri = parseHttpsUri( url );
    // The host is lowercased, so "Portal.Example" matches.
    return uri != null && trustedHosts.contains( uri.getHost().toLowerCase( Locale.ROOT ) );
}
  

   public static URI parseHttpsUri( final String url ) {
      
        try
        {
    final URI uri = new URI( url );
    return "https".equalsIgnoreCase( uri.getScheme() )
        && uri.getHost() != null && uri.getUserInfo() == null
        && ( uri.getPort() == -1 || uri.getPort() == 443 )
        && !url.contains( "\\" ) ? uri : null;
}
  catch( final Exception error )
  {
    return null;
  }
}

  // Payment pages, and any path on our hosts that could hide one
  // (dot segments, escapes), count as payment URLs.
  public static boolean isPaymentUrl( final String url ) {

    final URI uri = parseHttpsUri( url );
    if( uri == null ) return false;
    final String host = uri.getHost().toLowerCase( Locale.ROOT );
    if( host.equals( "stripe.com" ) || host.endsWith( ".stripe.com" ) )
      return true;
    if( !apiHosts.contains( host ) ) return false;
    final String rawPath = uri.getPath().toLowerCase( Locale.ROOT );
    // Any "." or ".." segment, e.g. /app/../checkout, is counted as payment instead of being
    // resolved.
    if( rawPath.matches( ".*(?:^|/)(?:\\.\\.?)(?:/|$).*" ) ) return true;
    // Percent escapes or backslashes could disguise a path, so they count as payment too.
    if( rawPath.contains( "%" ) || rawPath.contains( "\\" ) ) return true;
    final String path;
    try
    {
      path =
          new URI( null, null, rawPath, null ).normalize().getPath();
    }
    catch( final Exception error )
    {
      // A path the URI constructor rejects is counted as payment, so doubt blocks export.
      return true;
    }
    // /pricing and /payments/x match the list, /app/checkout matches through contains, and
    // /pricingx matches neither.
    return path.matches(
        "/(onboard|signup|register|pricing|checkout"
            + "|billing-gateway|payments|subscriptions)(/.*)?"
    ) || path.contains( "/checkout" ) || path.contains( "/secure-pay" );
  }

  public static boolean isTrustedExportUrl(final String rawUrl){
    return isTrustedHost(rawUrl) && !isPaymentUrl(rawUrl);
  }


}
