/*
 * Checks the state after launch: the dashboard is loaded, WebView settings are locked down, and
 * the glue recorded both bridge listeners and one document-start script for the same two portal
 * origins.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;

import java.util.Map;
import java.util.Set;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsDashboardWithSettingsBridgesScriptAndWebAuthn() {
        assertEquals("https://portal.example/dashboard", shadowOf(activity.webView).getLastLoadedUrl());
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getAllowFileAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        assertFalse(settings.supportMultipleWindows());
        assertEquals(1, (int) SupportLibReflectionUtil.webauthn.get(settings));

        SupportLibReflectionUtil.Page page = SupportLibReflectionUtil.pages.get(activity.webView);
        Set<String> portal = Set.of("https://portal.example", "https://www.portal.example");
        assertEquals(portal, Set.of(page.listenerOrigins.get("IdentPasskeyBridge")));
        assertEquals(portal, Set.of(page.listenerOrigins.get("IdentAppBridge")));
        // The entry is taken before the size check, but with a single script the order makes no
        // difference.
        Map.Entry<String, String[]> script = page.scripts.entrySet().iterator().next();
        assertEquals(1, page.scripts.size());
        assertEquals(portal, Set.of(script.getValue()));
        // The script text must equal buildInjectedScript's output exactly and must name both
        // bridges.
        assertEquals(activity.buildInjectedScript(), script.getKey());
        assertTrue(script.getKey().contains("IdentPasskeyBridge") && script.getKey().contains("IdentAppBridge"));
    }
}
