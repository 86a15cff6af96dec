/*
 * An ImageButton that reads a caption string and a focus image from the appleButton XML attributes
 * into protected fields; the one-argument constructor leaves both null.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ru.sytario.common.R;

public class appleButton extends ImageButton {

    protected String mCaption;
    protected Drawable focusImage;

    public appleButton(Context context) {
        super(context);
    }

    public appleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled in finally so it is released even if reading an attribute
        // throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.appleButton, 0, 0);
        try {
            mCaption = a.getString(R.styleable.appleButton_caption);
            focusImage = a.getDrawable(R.styleable.appleButton_focusImage);

        } finally {
            a.recycle();
        }
    }
}
