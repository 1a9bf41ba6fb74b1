/*
 * Replaces two static Visualizer queries with fixed answers, and only in tests whose Robolectric
 * configuration lists it among their shadows.
 */
package com.quasafen.ondaplanasantacruz;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Robolectric's Visualizer with the two static limits that a phone's audio engine reports and
 * Robolectric leaves null, which the waveform library reads when it is linked to a session.
 */
@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Index 0 is the smallest capture size and index 1 the largest, the order that
        // Visualizer.getCaptureSizeRange uses.
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
