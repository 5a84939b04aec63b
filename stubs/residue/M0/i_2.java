// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package M0;

public class i_2 extends RuntimeException {
    public i_2(Throwable cause) {
        super(cause);
    }
}
