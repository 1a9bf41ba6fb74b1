// Stand-in for Cast's session manager (no Cast device here): there is no session unless a test
// sets currentCastSession.
package com.google.android.gms.cast.framework;

public class SessionManager {
    public CastSession currentCastSession;

    public CastSession getCurrentCastSession() {
        return currentCastSession;
    }

    /**
     * Here stopCasting is ignored, unlike in Cast.
     */
    public void endCurrentSession(boolean stopCasting) {
        if (currentCastSession != null) currentCastSession.connected = false;
        currentCastSession = null;
    }
}
