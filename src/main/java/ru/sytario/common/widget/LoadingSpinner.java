/*
 * An ImageView that shows the loader drawable turning about its own center, one full turn every
 * 800 ms without end. Spinning starts once the view is inflated from XML and then follows later
 * visibility changes.
 */
package ru.sytario.common.widget;

import android.content.Context;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import ru.sytario.common.R;

public class LoadingSpinner extends ImageView {

    private static final int IMAGE_RESOURCE_ID = R.drawable.loader;
    private static final int ROTATE_ANIMATION_DURATION = 800;

    /**
     * onFinishInflate runs only for views inflated from XML, so a spinner built in code gets no
     * image and starts spinning only on setVisibility(VISIBLE).
     */
    public LoadingSpinner(Context context) {
        super(context, null);
    }

    public LoadingSpinner(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingSpinner(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setImageResource(IMAGE_RESOURCE_ID);
        startAnimation();
    }

    /**
     * Clearing first means a repeated call restarts from 0 degrees instead of layering animations.
     */
    private void startAnimation() {
        clearAnimation();
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ROTATE_ANIMATION_DURATION);
        animation.setRepeatCount(Animation.INFINITE);
        startAnimation(animation);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            clearAnimation();
        }
    }
}
