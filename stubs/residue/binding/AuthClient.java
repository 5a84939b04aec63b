// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package binding;

public class AuthClient {
    public Object q() {
        return null;
    }
}
