// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package sessiondata;

import android.os.Parcel;

public class SessionRequest {
    public void writeToParcel(Parcel parcel, int flags) {
    }
}
