// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package androidx.fragment.app;

public class x_2 {
    public String b;
    public int c;
}
