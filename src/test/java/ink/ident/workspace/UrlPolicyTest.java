/*
 * Pins UrlPolicy's rules with examples. A trusted host needs https, the exact listed host or its
 * www form in any letter case, and at most the default port, while parseHttpsUri refuses user
 * info, other ports and backslashes. The second test checks which URLs count as payment pages, by
 * host or by path. It also checks that paths reaching checkout through dot segments or percent
 * escapes, and the onboarding path, are not export origins.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.update.UrlPolicy;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void onlyPlainHttpsOnTheListedHostsIsTrusted() {
        assertTrue(UrlPolicy.isTrustedHost("https://Portal.Example/dashboard"));
        assertTrue(UrlPolicy.isTrustedHost("https://www.portal.example:443/"));
        assertFalse(UrlPolicy.isTrustedHost("https://api.portal.example/"));
        assertFalse(UrlPolicy.isTrustedHost("https://portal.example.evil.example/"));
        assertFalse(UrlPolicy.isTrustedHost("http://portal.example/"));
        assertNull(UrlPolicy.parseHttpsUri("https://user@portal.example/"));
        assertNull(UrlPolicy.parseHttpsUri("https://portal.example:8443/"));
        assertNull(UrlPolicy.parseHttpsUri("https://portal.example/a\\b"));
    }

    @Test
    public void paymentPathsAreNoExportOrigin() {
        assertTrue(UrlPolicy.isTrustedExportUrl("https://portal.example/reports/3f2a"));
        assertTrue(UrlPolicy.isPaymentUrl("https://checkout.stripe.com/pay"));
        assertTrue(UrlPolicy.isPaymentUrl("https://api.portal.example/pricing/team"));
        // Pricing must be a whole path segment, while a segment that merely begins with checkout,
        // as checkout-x, still counts.
        assertFalse(UrlPolicy.isPaymentUrl("https://portal.example/pricingx"));
        assertTrue(UrlPolicy.isPaymentUrl("https://portal.example/app/checkout-x"));
        assertFalse(UrlPolicy.isTrustedExportUrl("https://portal.example/a/../checkout"));
        assertFalse(UrlPolicy.isTrustedExportUrl("https://portal.example/%63heckout"));
        assertFalse(UrlPolicy.isTrustedExportUrl("https://portal.example/onboard"));
    }
}
