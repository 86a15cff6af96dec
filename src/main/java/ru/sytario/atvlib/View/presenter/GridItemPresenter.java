/*
 * Presents plain strings as fixed-size grid cells. onCreateViewHolder builds a focusable
 * LinearLayout sized by grid_item_width and grid_item_height that holds one centered white
 * TextView. onBindViewHolder finds that TextView by the id stored in textID and sets the string.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.res.Resources;
import android.graphics.Color;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.sytario.atvlib.R;

public class GridItemPresenter extends Presenter {
    protected int textID;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Resources res = parent.getResources();
        // The TextView's id comes from an integer resource and is kept in a field so that bind can
        // look it up; bind therefore relies on a create having run first.
        textID = res.getInteger(R.integer.profile_id);

        final int width = res.getDimensionPixelSize(R.dimen.grid_item_width);
        final int height = res.getDimensionPixelSize(R.dimen.grid_item_height);
        LinearLayout layout = new LinearLayout(parent.getContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);

        layout.setLayoutParams(params);

        TextView tv = new TextView(parent.getContext());
        tv.setId(textID);

        layout.addView(tv);


        LinearLayout.LayoutParams tvparams = new LinearLayout.LayoutParams(width, height);
        tvparams.setMargins(5, 5, 5, 5);
        tv.setLayoutParams(tvparams);



        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        layout.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.default_background));



        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        return new ViewHolder(layout);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        TextView tv = viewHolder.view.findViewById(textID);
        // Items must be Strings, or the cast throws ClassCastException; a null item shows empty
        // text.
        tv.setText((String) item);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
