/*
 * Forwards each status string to the main activity's showMessage. Because the Consumer type is
 * raw, a non-String argument throws ClassCastException.
 */
package app.update;

import ink.ident.workspace.MainActivity;

import java.util.function.Consumer;

public final class StatusConsumer implements Consumer {
    public final MainActivity activity;

    public StatusConsumer(MainActivity activity) {
        this.activity = activity;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        this.activity.showMessage((String) obj);
    }
}
