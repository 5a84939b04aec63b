// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package identityservice;

import android.os.Parcel;

public class IdentityServiceProxy implements IdentityService {
    public void transact(Parcel data, int code) {
    }
}
