// Residue: a declaration standing for a minified library class; no job reaches it. Members as called.
package backend;

import android.content.Context;

import time.ClockSource;

public class CreationContext {
    public CreationContext(Context context, ClockSource wallClock, ClockSource monotonicClock) {
    }
}
