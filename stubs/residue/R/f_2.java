// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package R;

import app.passkey.PasskeyRequestHandler;

public class f_2 {
    public void d(S0.f_2 listener) {
    }

    public void e(PasskeyRequestHandler task) {
    }
}
