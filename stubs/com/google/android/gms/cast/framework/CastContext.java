// Stand-in for Cast's entry point (no Cast device here): builds its options through the
// OptionsProvider that the manifest names, and holds a SessionManager with no session.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;

public class CastContext {
    public static CastContext sharedInstance;
    public final CastOptions castOptions;
    public final SessionManager sessionManager = new SessionManager();

    public CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    /**
     * Any thread may call this here, unlike Cast, which requires the main thread; the provider's
     * additional session providers are never asked for.
     */
    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            try {
                String providerName = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
                OptionsProvider provider = (OptionsProvider) Class.forName(providerName).newInstance();
                sharedInstance = new CastContext(provider.getCastOptions(context.getApplicationContext()));
            } catch (Exception e) {
                throw new IllegalStateException("No Cast options provider in the manifest", e);
            }
        }
        return sharedInstance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
