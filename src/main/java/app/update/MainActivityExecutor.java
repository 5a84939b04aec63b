package app.update;

import app.passkey.PasskeyRequestHandler;
import ink.ident.workspace.MainActivity;

import java.util.concurrent.Executor;

/**
 * Both kinds post the task to the UI thread; owner.activity must be a MainActivity or the cast throws.
 */
public final class MainActivityExecutor implements Executor {

    public final int kind;
    public final PasskeyRequestHandler owner;

    public MainActivityExecutor(PasskeyRequestHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void execute(Runnable runnable) {
        switch (kind) {
            case 0:
                ((MainActivity) owner.activity).runOnUiThread(runnable);
                return;
            default:
                ((MainActivity) owner.activity).runOnUiThread(runnable);
                return;
        }
    }

}
