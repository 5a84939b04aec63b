package app.update;

import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeCompat {
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, BackCallback callback) {
        // Priority 0 is the default priority.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
