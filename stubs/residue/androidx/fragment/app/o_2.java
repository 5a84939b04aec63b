// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package androidx.fragment.app;

public class o_2 {
    public A_2 j;
}
