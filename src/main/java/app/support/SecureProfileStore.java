/*
 * Wraps a Context for the encrypted profile store and fetches its AES key by a fixed alias from
 * the AndroidKeyStore.
 */
package app.support;

import android.content.Context;

import java.security.Key;
import java.security.KeyStore;

/**
 * The encrypted profile's store; its AES key lives in the AndroidKeyStore.
 */
public final class SecureProfileStore {
    public final Context context;

    public SecureProfileStore(Context context) {
        this.context = context;
    }

    public static Key key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded with a null parameter before getKey, which returns
        // null when the alias is absent.
        keyStore.load(null);
        return keyStore.getKey("ident-pay-profile-v1", null);
    }
}
