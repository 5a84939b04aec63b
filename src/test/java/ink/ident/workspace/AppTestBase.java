/*
 * Shared Robolectric setup: before each test the glue class is installed, then MainActivity is
 * built and taken through setup, and the helpers post bridge messages and drain the main looper.
 */
package ink.ident.workspace;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the device does, with the WebView glue stand-in installed. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void launch() {
        // Must run before buildActivity, because setup creates the activity and wires its WebView.
        SupportLibReflectionUtil.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** The page posts to a bridge from the portal's main frame. */
    SupportLibReflectionUtil.Reply post(String bridge, Object data) {
        // Fixed portal origin and main-frame true, the form the bridges accept.
        return SupportLibReflectionUtil.postMessage(activity.webView, bridge, "https://portal.example", true, data);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling plus a 20 ms sleep, about ten seconds; it returns without
        // failing if time runs out, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A final idle runs work posted after the last check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
