/*
 * Registers the back callback at default priority on an OnBackInvokedDispatcher, a type that
 * exists only from Android 13 (API 33), so callers must check the SDK level first.
 */
package app.update;

import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
