// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package identityservice;

public class IdentityClient {
    public Object q() {
        return null;
    }
}
