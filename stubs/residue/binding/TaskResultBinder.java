// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package binding;

import android.os.Binder;

import app.support.TaskCompletion;

public class TaskResultBinder extends Binder {
    public TaskResultBinder(TaskCompletion completion) {
    }
}
