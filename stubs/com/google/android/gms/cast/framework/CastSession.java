// Stand-in for a Cast session (no Cast device here): only a test's own call creates one.
package com.google.android.gms.cast.framework;

public class CastSession {
    public boolean connected = true;

    public boolean isConnected() {
        return connected;
    }
}
