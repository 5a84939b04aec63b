// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package androidx.activity.result;

public interface b {
    void b(Object result);
}
