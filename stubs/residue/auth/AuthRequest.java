// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package auth;

public class AuthRequest {
}
