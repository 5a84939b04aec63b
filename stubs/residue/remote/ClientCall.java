// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package remote;

public interface ClientCall {
    void accept(Object client, Object completion);
}
