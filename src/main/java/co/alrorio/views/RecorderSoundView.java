/*
 * Draws a single circle of fixed radius centred in the view. Its border width follows the latest
 * recording amplitude. Sizes and colour come from resources in initialize. setNewVolume changes
 * only the paint's stroke width, which onDraw then uses.
 */
package co.alrorio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import co.alrorio.R;

public class RecorderSoundView extends View
{
    private Paint circlePaint;
    /**
     * Set once from resources and never changed afterwards, so only the border reacts to volume.
     */
    private int    radius = 0;
    private float  stroke = 1;

    public RecorderSoundView(Context context)
    {
        super(context);
        initialize(context);
    }

    public RecorderSoundView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public RecorderSoundView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context)
    {
        // stroke is the border width at full volume, where fraction is 1.
        stroke = context.getResources().getDimensionPixelSize(R.dimen.record_waves_border);
        radius = context.getResources().getDimensionPixelSize(R.dimen.record_waves_radius);
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(ContextCompat.getColor(context, R.color.primary));
        circlePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Centre coordinates use integer division, so a width of 101 puts the centre at x = 50.
        int x = getWidth();
        int y = getHeight();

        canvas.drawCircle(x / 2, y / 2, radius, circlePaint);
    }

    public void setNewVolume(int amplitude, boolean redraw)
    {
        // Scales to 32767, the largest short. For example, an amplitude of -16384 gives a fraction
        // of about 0.5, so the border is half of stroke. Beyond 32767 it exceeds stroke.
        double    maxAmplitude = Short.MAX_VALUE;
        // The sign is dropped, so negative and positive samples of the same size give the same
        // border.
        amplitude = Math.abs(amplitude);
        double    fraction = (amplitude / maxAmplitude);
        float     border = (float)fraction * stroke;
        circlePaint.setStrokeWidth(border);

        // With redraw false, the new width is only stored and shows up on the next draw triggered
        // elsewhere.
        if(redraw)
            invalidate();
    }

    /**
     * Returns the circle's radius in pixels as read from resources.
     */
    public int getRadius()
    { return radius; }
}
