// Replacement for the outside waveform library's view: draws the latest waveform that its
// attached VisualizerHandler captured. Every call works with no handler attached.
package common.audio.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

public class VisualizerView extends View implements Visualizer.OnDataCaptureListener {

    public VisualizerHandler handler;
    public byte[] waveform = new byte[0];
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        paint.setStrokeWidth(3);
    }

    /** Replaces and releases any handler attached before; capture starts with onResume. */
    public void attachHandler(VisualizerHandler visualizerHandler) {
        release();
        if (visualizerHandler.visualizer == null) return;
        handler = visualizerHandler;
        handler.visualizer.setDataCaptureListener(this, Visualizer.getMaxCaptureRate() / 2, true, false);
    }

    public void onResume() {
        if (handler != null) handler.visualizer.setEnabled(true);
    }

    public void onPause() {
        if (handler != null) handler.visualizer.setEnabled(false);
    }

    public void release() {
        if (handler != null) handler.visualizer.release();
        handler = null;
    }

    @Override
    public void onWaveFormDataCapture(Visualizer visualizer, byte[] data, int samplingRate) {
        waveform = data.clone();
        postInvalidate();
    }

    @Override
    public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Samples are unsigned 8-bit, 128 being silence, drawn as a line across the view.
        float step = getWidth() / (float) Math.max(1, waveform.length - 1);
        for (int i = 1; i < waveform.length; i++) {
            canvas.drawLine((i - 1) * step, (waveform[i - 1] & 0xFF) * getHeight() / 256f,
                    i * step, (waveform[i] & 0xFF) * getHeight() / 256f, paint);
        }
    }
}
