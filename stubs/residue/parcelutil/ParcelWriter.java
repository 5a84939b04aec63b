// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package parcelutil;

import android.os.Parcel;

public class ParcelWriter {
    public static Object marker;

    public static void writeParcelable(Parcel parcel, Object value) {
    }
}
