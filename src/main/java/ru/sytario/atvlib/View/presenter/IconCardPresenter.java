/*
 * Turns the ImageCardViewPresenter card, styled with IconCardTheme, into an icon tile. The main
 * image gets the icon_focused background at alpha 0, the title is centered, and image and title
 * are both GlobalVar.scaleVal(100.0f) wide. A focus listener on the card fades that background in
 * over ANIMATION_DURATION milliseconds when focus arrives and out when it leaves.
 */
package ru.sytario.atvlib.View.presenter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.tools.GlobalVar;

/**
 * Icon card presenter.
 */
public class IconCardPresenter extends ImageCardViewPresenter {
    private static final int ANIMATION_DURATION = 200;


    public IconCardPresenter(final Context context) {
        super(context, R.style.IconCardTheme);


    }

    @Override
    protected ImageCardView onCreateView() {
        ImageCardView cardView = super.onCreateView();

        final ImageView image = cardView.getMainImageView();
        image.setBackgroundResource(R.drawable.icon_focused);
        Drawable background = image.getBackground();
        // Starting transparent keeps the background hidden until the first focus.
        background.setAlpha(0);


        final TextView titleView = cardView.findViewById(R.id.title_text);
        titleView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Equal widths keep the centered title aligned with the icon.
        image.getLayoutParams().width = GlobalVar.scaleVal(100.0f);
        titleView.getLayoutParams().width = GlobalVar.scaleVal(100.0f);


        cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                animateIconBackground(image.getBackground(), hasFocus);

            }
        });





        return cardView;
    }

    private void animateIconBackground(Drawable background, final boolean focused) {

        ObjectAnimator animator;
        // Each fade starts from its fixed start value rather than the current alpha. So losing
        // focus midway through a fade-in jumps to 255 before fading to 0.
        if (focused)
            animator = ObjectAnimator.ofInt(background,"alpha", 0, 255);
        else
            animator = ObjectAnimator.ofInt(background,"alpha", 255, 0);

        animator.setDuration(ANIMATION_DURATION).start();

    }
}
