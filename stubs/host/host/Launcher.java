// Stand-in for the device's launcher: starts MainActivity under Robolectric (the device) with the
// stubs/ hosts installed and prints what the screen holds. Run by the README's start command.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import ink.ident.workspace.MainActivity;

import java.util.Arrays;
import java.util.Map;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        SupportLibReflectionUtil.install();
        // Where a device launcher only sends a launch intent, this builds MainActivity in-process,
        // and setup() takes it through create, start, resume and visible before the screen is
        // printed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView(), "");
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        SupportLibReflectionUtil.Page page = SupportLibReflectionUtil.pages.get(activity.webView);
        for (Map.Entry<String, String[]> bridge : page.listenerOrigins.entrySet()) {
            System.out.println("Bridge " + bridge.getKey() + " for " + Arrays.toString(bridge.getValue()));
        }
        for (String[] origins : page.scripts.values()) {
            System.out.println("Document-start script for " + Arrays.toString(origins));
        }
        System.out.println("WebAuthn support: " + SupportLibReflectionUtil.webauthn.get(activity.webView.getSettings()));
    }

    static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
