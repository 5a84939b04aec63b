// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package x;

import android.view.View;

public interface f_2 {
    void c(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed);
}
