// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package androidx.fragment.app;

import android.content.Intent;

import java.util.ArrayDeque;

public class A_2 {
    public final ArrayDeque<Object> C = new ArrayDeque<>();
    public A_2 c;

    public A_2 c(String who) {
        return null;
    }

    public void o(int requestCode, int resultCode, Intent data) {
    }

    public void L() {
    }
}
