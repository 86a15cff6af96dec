package es.dmoral.toasty;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Stand-in for the Toasty library (not served by a registry here): the members the app calls,
 * each building a real Toast with the text (and the icon for custom).
 */
public class Toasty {

    private static final int ERROR_COLOR = 0xFFD50000;

    public static Toast error(Context context, CharSequence message) {
        return error(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        // Toasty's error toast shows its error icon by default, but this stub passes no icon, so
        // only the red-tinted text appears.
        return custom(context, message, null, ERROR_COLOR, duration, false, true);
    }

    public static Toast custom(Context context, CharSequence message, Drawable icon, int tintColor,
                               int duration, boolean withIcon, boolean shouldTint) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        if (shouldTint) layout.setBackgroundColor(tintColor);
        if (withIcon && icon != null) {
            android.widget.ImageView image = new android.widget.ImageView(context);
            image.setImageDrawable(icon);
            image.setPadding(0, 0, pad, 0);
            layout.addView(image);
        }
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(0xFFFFFFFF);
        layout.addView(text);
        Toast toast = Toast.makeText(context, message, duration);
        toast.setView(layout);
        return toast;
    }
}
