// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package binding;

import android.os.IBinder;
import android.os.Parcel;

public class BaseProxy {
    public String descriptor;
    public IBinder remote;

    public Parcel obtainData() {
        return Parcel.obtain();
    }

    public void transact(Parcel data, int code) {
    }
}
