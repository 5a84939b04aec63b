// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package sessionclient;

public class SessionClient {
    public Object q() {
        return null;
    }
}
