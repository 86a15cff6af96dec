package ru.sytario.common.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Progress bar drawable that fill segmentLength by segmentLength.
 */
public class ProgressDrawable extends Drawable {

    public static final String TAG = "ProgressDrawable";

    /**
     * Recomputed from the bounds on every draw; 4 holds only before the first draw.
     */
    private int numSegments =4;

    private final Paint mPaint = new Paint();

    private final RectF mSegment = new RectF();
    private final int mForeground;
    private final int mBackground;
    protected int duration;

    /**
     * Creates a new progress drawable with the given highlight and background colors.
     *
     * @param foreground The color to draw the progress.
     * @param background The color to draw the background.
     */
    public ProgressDrawable(int duration,final int foreground,final int background) {
        this.duration = duration;
        mForeground = foreground;
        mBackground = background;
    }
    
    /**
     * Redraws on every setLevel() call.
     */
    @Override
    protected boolean onLevelChange(final int level) {
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {

        // Drawable levels run from 0 to 10000, so progress runs from 0 to 1.
        final float progress = getLevel() / 10000.0f;

        final Rect bounds = getBounds();
        final float height = bounds.height();
        final float width = bounds.width();

        // calculate progress and offset.
        final float segmentLength = ((bounds.width() * 300000) /duration);
        // segmentLength is computed in int arithmetic and then converted, so it is truncated. A
        // duration of 0 throws ArithmeticException, and width times 300000 overflows int above
        // 7158 px. Example: width 1000 and duration 1200000 give segmentLength 250 and
        // numSegments round(4.0)+1 = 5.
        numSegments = Math.round(bounds.width()/segmentLength)+1;
        mSegment.set(0, 0, segmentLength, bounds.height());


        mPaint.setColor(mForeground);
        // Segments are laid left to right with a 1 px gap. min and max are a segment's start and
        // end as fractions of the width.
        for (int i = 0; i < numSegments; ++i) {
            final float min = i * (mSegment.width() + 1.0f) / bounds.width();
            final float max = ((i + 1) * (mSegment.width() + 1.0f) - 1.0f) / bounds.width();

            // If we're in this segment, draw the partial foreground.
            if (min <= progress && progress <= max) {
                final float localInterpolation = (progress - min);

                final float x  = mSegment.left + width * localInterpolation;
                canvas.drawRect(mSegment.left, mSegment.top, x, mSegment.bottom, mPaint);
                // After the partial segment the paint stays on the background colour, so every
                // later segment is drawn empty.
                mPaint.setColor(mBackground);
                canvas.drawRect(x, mSegment.top, mSegment.right, mSegment.bottom, mPaint);
            } else {
                // If we're not in this segment, draw a full rectangle.
                if (min >= progress) {
                    // Segments that end before progress keep the foreground colour.
                    mPaint.setColor(mBackground);
                }
                canvas.drawRect(mSegment, mPaint);
            }
            mSegment.offset(mSegment.width() + 1.0f, 0.0f);
        }
    }

    /**
     * Alpha and colour filters are ignored, so the drawable always reports itself as translucent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(final int alpha) {
        // ignore intentionally
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // ignore intentionally
    }
}
