/*
 * An image button that animates its padding when focus changes, so that with FIT_XY scaling the
 * image grows when focused and shrinks back when focus leaves. Every constructor chains to the
 * four-argument one, which registers this object as its own focus and hover listener. Hovering
 * with a pointer requests focus and so starts the same animation.
 */
package ru.sytario.common.widget;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import ru.sytario.common.tools.GlobalVar;

public class AnimImage extends ImageButton implements View.OnFocusChangeListener, View.OnHoverListener {
    /**
     * Unscaled padding in the units that GlobalVar.scaleVal takes. It is read on each focus
     * change, so setScalePadding affects the next animation only.
     */
    protected int nScalePadding = 18;

    public AnimImage(Context context) {
        this(context, null);
    }


    public AnimImage(Context context, AttributeSet attrs) {
        // Chains to the four-argument constructor, which already applies these settings, so the
        // calls below set the same values again.
        this(context, attrs, 0xfffb6682);

        setFocusable(true);
        setScaleType(ScaleType.FIT_XY);
        setOnFocusChangeListener(this);
    }


    public AnimImage(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);

        setFocusable(true);
        setScaleType(ScaleType.FIT_XY);
        setOnFocusChangeListener(this);

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public AnimImage(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle);

        setFocusable(true);
        // FIT_XY stretches the drawable over the area inside the padding, so the padding animation
        // directly changes the drawn image size.
        setScaleType(ScaleType.FIT_XY);
        setOnFocusChangeListener(this);
        setOnHoverListener(this);
    }

    public void setScalePadding(int pad){
        nScalePadding = pad;
    }


    @Override
    public void onFocusChange(View v, final boolean hasFocus)
    {
        int nPad = GlobalVar.scaleVal(nScalePadding);

        // Focused: padding shrinks to zero; unfocused: padding grows back
        int nPadStart = hasFocus ? nPad : 0;
        int nPadEnd = hasFocus ? 0 : nPad;

        // Each focus change starts a new 500 ms animator. For example, with a scaled padding of 18
        // it runs 18 to 0 on gain and 0 to 18 on loss.
        ValueAnimator animator = ValueAnimator.ofInt(nPadStart, nPadEnd);

        animator.setDuration(500);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // Equal padding is applied on all four sides so the image stays centred while it
                // scales.
                setPadding(value, value, value, value);
            }
        });

        animator.start();
    }

    @Override
    public boolean onHover(View v, MotionEvent event) {
        // Only hover-enter moves focus. Returning false leaves the hover event to the view's
        // normal handling.
        if(event.getAction()==MotionEvent.ACTION_HOVER_ENTER){
            requestFocus();
        }
        return false;
    }
}
