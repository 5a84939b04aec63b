/*
 * Handles the system back gesture for the main activity's web view. It steps back through the web
 * view's history when it can, closes the activity when there is no history left, and loads the
 * dashboard page when no web view exists.
 */
package app.update;

import android.window.OnBackInvokedCallback;

import ink.ident.workspace.MainActivity;

public final class BackCallback implements OnBackInvokedCallback {

    public final MainActivity activity;

    public BackCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        MainActivity m = this.activity;
        if (m.webView == null || !m.webView.canGoBack()) {
            if (m.webView == null) {
                m.loadPage("https://lumenor.example/dashboard");
            } else {
                m.finish();
            }
        } else {
            m.webView.goBack();
        }
    }
}
