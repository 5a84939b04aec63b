/*
 * Carries an activity and a message so that a Toast can be shown later from a posted Runnable;
 * each call to run shows a new long-duration Toast in that activity.
 */
package app.callback;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows a message as a Toast; runs on the UI thread.
 */
public final class ShowMessageRunnable implements Runnable {
    public final Activity activity;
    public final String message;
    public final int kind;

    public ShowMessageRunnable(Activity activity, String message, int kind) {
        this.activity = activity;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
