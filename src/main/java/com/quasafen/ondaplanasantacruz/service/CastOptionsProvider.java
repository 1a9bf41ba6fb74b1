/*
 * Gives the Cast framework its options: a fixed receiver application id and no extra session
 * providers.
 */
package com.quasafen.ondaplanasantacruz.service;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        CastOptions.Builder builder = new CastOptions.Builder();
        // The receiver application id selects which receiver app a Cast device loads when a
        // session starts.
        builder.setReceiverApplicationId("CC1AD845"); // RECEIVER APP ID !
        return builder.build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
