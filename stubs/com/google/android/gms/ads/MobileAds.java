// Stand-in for the ad service's global settings (no ad service here): keeps the configuration.
package com.google.android.gms.ads;

public class MobileAds {
    public static RequestConfiguration requestConfiguration;

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }
}
