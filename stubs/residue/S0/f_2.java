// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package S0;

public class f_2 {
    public f_2(g_2 executor, c_2 listener) {
    }

    public f_2(g_2 executor, C.c_2 listener) {
    }
}
