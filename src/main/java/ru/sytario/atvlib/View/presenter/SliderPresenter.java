/*
 * Leanback presenter that shows ApiSlider entries as wide ImageCardViews with a name, a short
 * description and an image fetched by URL through Glide. Creation builds a card whose selection
 * state drives its background colour. Binding installs a click handler that records the clicked
 * holder in GlobalVar.activeViewHolder and dispatches the item as "mainClick". Unbinding clears
 * the images so recycled cards start empty.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.tools.GlobalVar;

public class SliderPresenter extends Presenter {
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;
    private Drawable mDefaultCardImage;

    /**
     * Colours both the card and its info_field child so the text panel matches the card.
     */
    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setBackgroundColor(color);
        View info = view.findViewById(R.id.info_field);
        info.setBackgroundColor(color);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        mDefaultBackgroundColor =ContextCompat.getColor(parent.getContext(),R.color.default_background);
        mSelectedBackgroundColor =ContextCompat.getColor(parent.getContext(), R.color.selected_background2);
        // Below API 21 the fallback image stays null, so a failed load gets no error drawable.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
             mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie,null);


        // Overriding setSelected lets leanback's selection of the card repaint it before the
        // default selection handling runs.
        final ImageCardView cardView = new ImageCardView(parent.getContext()) {
            @Override
            public void setSelected(boolean selected) {
                updateCardBackgroundColor(this, selected);
                super.setSelected(selected);
            }
        };
        Resources res = cardView.getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.slider_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.slider_height);
        cardView.setMainImageDimensions(cardWidth,cardHeight);

        // Focusable in both modes so the card can take focus from the D-pad and from touch.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {

        // Set again on each bind so the listener captures this item, not one from an earlier use
        // of the recycled view.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent();
               // Stored before the action call so whatever handles "mainClick" can reach the
               // clicked holder; the cast below throws ClassCastException for an item that is not
               // a DataObject.
               GlobalVar.activeViewHolder = viewHolder;
                intent.putExtra("object", (DataObject)item);


                GlobalVar.GlobalVars().action("mainClick", 0, intent);
            }
        });


        if (item instanceof ApiSlider) {
            ApiSlider slider = (ApiSlider)item;
            ImageCardView cardView = (ImageCardView) viewHolder.view;

            cardView.setTitleText(slider.name);
            cardView.setContentText(slider.shortdescription);
            BaseCardView.LayoutParams lp = (BaseCardView.LayoutParams) cardView.getMainImageView().getLayoutParams();

            cardView.getMainImageView().setLayoutParams(lp);
            Log.i("url", slider.image);
            // Loads the slider's image URL into the main image, showing the default card image if
            // the load fails.
            Glide.with(cardView.getContext()).load(slider.image).error(mDefaultCardImage).into(cardView.getMainImageView());

        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Dropping the badge and main image on unbind keeps a recycled card from showing the
        // previous slider.
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
