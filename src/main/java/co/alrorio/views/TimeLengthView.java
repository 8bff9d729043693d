/*
 * A custom view that strokes one arc in the primary colour, 4 dp wide at first, starting at the
 * top. All three constructors share initialize to set up the paint. setNewProgress and
 * setNewStroke change state and redraw only when asked, so a caller can make several changes and
 * redraw once.
 */
package co.alrorio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.alrorio.R;

/**
 * Draws a clip's length as an arc from the top, clockwise: sweep is in degrees, 360 for the
 * longest clip.
 */
public class TimeLengthView extends View
{
    private Paint arcPaint;
    private RectF bounds = new RectF();
    private float sweep = 0;

    public TimeLengthView(Context context)
    {
        super(context);
        initialize(context);
    }

    public TimeLengthView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize(context);
    }

    public TimeLengthView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context)
    {
        arcPaint = new Paint();
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(ContextCompat.getColor(context, R.color.primary));
        arcPaint.setAntiAlias(true);
        arcPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The arc sits inside the view, so half the stroke is kept clear on each side.
        float inset = arcPaint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // In Android's angles 0 is three o'clock, so -90 is the top; false draws an open arc with
        // no lines to the centre.
        canvas.drawArc(bounds, -90, sweep, false, arcPaint);
    }

    public void setNewProgress(float sweep, boolean redraw)
    {
        this.sweep = sweep;
        if(redraw)
            invalidate();
    }

    public void setNewStroke(int width, boolean redraw)
    {
        // This width is in pixels, unlike the dp value from initialize; onDraw insets the bounds
        // by half of it at the next draw.
        arcPaint.setStrokeWidth(width);
        if(redraw)
            invalidate();
    }
}
