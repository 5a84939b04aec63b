// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package S0;

public class e_2 {
    public static g_2 a;
}
