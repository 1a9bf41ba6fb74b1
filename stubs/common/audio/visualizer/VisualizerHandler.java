// Replacement for the outside waveform library's handler: captures the waveform of one audio
// session with android.media.audiofx.Visualizer, for a VisualizerView to draw.
package common.audio.visualizer;

import android.content.Context;
import android.media.audiofx.Visualizer;

public class VisualizerHandler {

    public final Visualizer visualizer;

    public VisualizerHandler(Visualizer visualizer) {
        this.visualizer = visualizer;
    }

    public static class Factory {
        public static VisualizerHandler create(Context context, int audioSessionId) {
            try {
                return new VisualizerHandler(new Visualizer(audioSessionId));
            } catch (RuntimeException e) {
                // The engine refuses without the RECORD_AUDIO permission: no waveform then.
                return new VisualizerHandler(null);
            }
        }
    }
}
