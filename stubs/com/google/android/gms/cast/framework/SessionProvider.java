// Stand-in for Cast's session provider type (no Cast device here).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
