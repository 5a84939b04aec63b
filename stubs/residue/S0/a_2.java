// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package S0;

public class a_2 extends IllegalStateException {
    public a_2(String message, Throwable cause) {
        super(message, cause);
    }
}
