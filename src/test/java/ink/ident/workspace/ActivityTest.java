/*
 * Robolectric tests of MainActivity's back handling, its window-inset padding and its lifecycle.
 * Each test starts from the activity that AppTestBase launches and drives it through the WebView
 * shadow or the activity controller.
 */
package ink.ident.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.net.Uri;
import android.os.CancellationSignal;
import android.view.WindowInsets;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ActivityTest extends AppTestBase {
    @Test
    public void backGoesBackInHistoryElseFinishes() {
        shadowOf(activity.webView).setCanGoBack(true);
        // With history available, back goes back once and the activity keeps running.
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(activity.webView).setCanGoBack(false);
        // With no history left, the same press finishes the activity instead.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The worked example of applyWindowInsets: window 2400, root 2300, IME 900, bars 60. */
    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    public void insetsPadTheRoot() {
        // mdpi makes one dp one pixel, so the qualifier yields a window 2400 pixels high.
        assertEquals(2400, activity.getWindowManager().getCurrentWindowMetrics().getBounds().height());
        LinearLayout root = activity.rootLayout;
        // Laying the root out to 2300 leaves 100 pixels between its bottom and the window's
        // bottom.
        root.layout(0, 0, 1080, 2300);
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 40, 0, 60))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900)).build());
        assertEquals(40, root.getPaddingTop());
        // 800 is the IME's 900 minus that 100; the 60-pixel bar inset, being smaller than the IME,
        // adds nothing.
        assertEquals(800, root.getPaddingBottom());
    }

    @Test
    public void lifecycleReachesWebViewAndDestroyAnswersPending() {
        WebView view = activity.webView;
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(view).wasOnResumeCalled());

        List<Uri[]> answers = new ArrayList<>();
        // A pending file chooser, which destroy must answer exactly once with null.
        activity.fileChooserCallback = answers::add;
        CancellationSignal signal = new CancellationSignal();
        activity.bridge.activeRequest = signal;
        // Full teardown must also cancel the open passkey request, stop the install helper and its
        // executor, destroy the WebView and shut down the activity's executor.
        controller.pause().stop().destroy();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertTrue(signal.isCanceled() && activity.bridge.finished);
        assertTrue(activity.installHelper.cancelled && activity.installHelper.executor.isShutdown());
        assertTrue(shadowOf(view).wasDestroyCalled() && activity.executor.isShutdown());
    }
}
