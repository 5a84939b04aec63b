/*
 * Thin static wrappers, one platform call each, for building window insets, popup window
 * behaviour, search auto-complete input mode and executor-based service binding. Several of these
 * calls exist only on newer Android releases, so callers have to check the SDK level before using
 * them.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.appcompat.widget.SearchView;

import java.util.concurrent.Executor;

import android.content.ServiceConnection;

public abstract class CompatHelpers {
    public static WindowInsets.Builder createInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder createInsetsBuilderFrom(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void disableTouchModal(PopupWindow window) {
        window.setTouchModal(false);
    }

    public static void clipToScreen(PopupWindow window) {
        window.setIsClippedToScreen(true);
    }

    public static boolean bindServiceCompat(
            Context context,
            Intent intent,
            Executor executor,
            ServiceConnection connection
    ) {
        // BIND_AUTO_CREATE starts the service if needed, BIND_ADJUST_WITH_ACTIVITY ties the
        // service's importance to the caller's activity visibility, and BIND_INCLUDE_CAPABILITIES
        // passes the caller's capabilities along. Connection callbacks arrive on the given
        // executor, and false means the bind was not made.
        return context.bindService(intent,
                Context.BIND_AUTO_CREATE | Context.BIND_ADJUST_WITH_ACTIVITY | Context.BIND_INCLUDE_CAPABILITIES,
                executor, connection);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setAutoCompleteInputMode(SearchView.SearchAutoComplete autoComplete) {
        // INPUT_METHOD_NEEDED keeps the suggestion popup in front of the soft keyboard, so the
        // keyboard stays usable while suggestions show.
        autoComplete.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
    }
}
