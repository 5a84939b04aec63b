// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package androidx.activity.result;

import android.content.Intent;

public class a_2 {
    public int b;
    public Intent c;
}
