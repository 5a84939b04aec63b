// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package v0;

public class q_2 {
    public static void h(String message, boolean condition) {
    }
}
