/*
 * Leanback presenter that shows IconAction items as fixed-size cards whose colour follows focus.
 * onCreateViewHolder resolves two colours into fields shared by every card, inflates the icon
 * layout, sizes its inner main layout and hooks a focus listener that swaps the colour.
 * onBindViewHolder then fills the title and icon, and leaves the view untouched for any other item
 * type.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sytario.atvlib.R;
import ru.sytario.common.models.IconAction;

public class IconPresenter extends Presenter {
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;
    private Drawable mDefaultCardImage;

    /**
     * Paints both the given view and its main child; when the view is main itself, findViewById
     * returns that same view, so the focus listener recolours just that layout.
     */
    private void updateCardBackgroundColor(View view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.main).setBackgroundColor(color);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        // Reloaded on every view holder creation, so all cards share the values from the latest
        // parent context.
        mDefaultBackgroundColor =ContextCompat.getColor(parent.getContext(),R.color.default_background);
        mSelectedBackgroundColor =ContextCompat.getColor(parent.getContext(), R.color.selected_background2);
        mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie,null);

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources res = parent.getResources();
        // Inflated without a parent, so the card size is set explicitly on main below rather than
        // taken from the layout's root.
        View cardView = inflater.inflate(R.layout.icon_presenter, null);
        int cardWidth = res.getDimensionPixelSize(R.dimen.profile_item_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.profile_item_height);
        RelativeLayout main = cardView.findViewById(R.id.main) ;

        main.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            updateCardBackgroundColor(v, hasFocus);
            }
        });

        main.setLayoutParams(new ViewGroup.LayoutParams(cardWidth,cardHeight));
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        final View view = viewHolder.view;
        TextView title = view.findViewById(R.id.title);
        ImageView icon = view.findViewById(R.id.icon);

        // Other item types keep the recycled view's previous title and icon.
        if (item instanceof IconAction) {

            IconAction ia = (IconAction)item;
            title.setText(ia.title);
            // icon is narrowed to the int resource id that setImageResource takes.
            icon.setImageResource((int) ia.icon);

        }

    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }
}
