// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package identityservice;

import android.os.Binder;

import app.support.TaskCompletion;

public class IdentityCallback extends Binder {
    public IdentityCallback(TaskCompletion completion, int kind) {
    }
}
