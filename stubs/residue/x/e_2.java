// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package x;

import android.view.View;

public interface e_2 {
    void d(int dx, int dy, int[] consumed, int type);

    void e(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);
}
