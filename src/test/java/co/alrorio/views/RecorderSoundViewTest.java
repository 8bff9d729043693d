/*
 * The view draws onto a Canvas subclass that records the stroke width and radius of each
 * drawCircle call. The test checks that the stroke is the amplitude's magnitude as a share of
 * 32767, times the record_waves_border dimension, and that the radius is the record_waves_radius
 * dimension.
 */
package co.alrorio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import co.alrorio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/** The sound waves ring: its stroke is the amplitude's share of full scale. */
@RunWith(RobolectricTestRunner.class)
public class RecorderSoundViewTest {

    /**
     * Each drawCircle overwrites this, so it holds the last circle drawn.
     */
    private final float[] drawn = new float[2]; // stroke width, radius

    private final Canvas canvas = new Canvas() {
        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            drawn[0] = paint.getStrokeWidth();
            drawn[1] = radius;
        }
    };

    @Test
    public void strokeFollowsTheAmplitude() {
        Context context = RuntimeEnvironment.getApplication();
        // Pixel sizes are whole numbers, so expected strokes are computed from these ints.
        int full = context.getResources().getDimensionPixelSize(R.dimen.record_waves_border);
        int radius = context.getResources().getDimensionPixelSize(R.dimen.record_waves_radius);
        RecorderSoundView view = new RecorderSoundView(context);

        // 32767 is the largest positive 16-bit sample, so the stroke is the full border.
        view.setNewVolume(32767, true);
        view.onDraw(canvas);
        assertEquals(full, drawn[0], 0.01f);
        assertEquals(radius, drawn[1], 0.01f);

        // The sign is dropped: 16384 / 32767 is just over one half, so the stroke is full / 2
        // within the 0.01 tolerance.
        view.setNewVolume(-16384, true);
        view.onDraw(canvas);
        assertEquals(full / 2f, drawn[0], 0.01f);

        view.setNewVolume(0, true);
        view.onDraw(canvas);
        // Zero amplitude must give exactly zero stroke, hence no tolerance.
        assertEquals(0f, drawn[0], 0f);
    }
}
