/*
 * Presents slider items as leanback image cards. onCreateViewHolder builds a card whose background
 * follows its selected state. onBindViewHolder wires a click that publishes the item as a
 * "mainClick" action and, for ApiSlider items, fills the title, text and image through Glide.
 * onUnbindViewHolder drops the images. The two colors and the fallback image are fields shared by
 * every card of this presenter.
 */
package ru.sytario.btv.atv.presenter;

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

import ru.sytario.btv.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.tools.GlobalVar;

public class BTVSliderPresenter extends Presenter {

    /**
     * Both colors stay -1 until the first view holder is created, and they are reloaded from
     * resources on each creation.
     */
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;
    private Drawable mDefaultCardImage;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.default_background);
        mSelectedBackgroundColor = ContextCompat.getColor(parent.getContext(), R.color.selected_background);
        // Below API 21 the fallback stays null, so a failed Glide load gets no error drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie, null); }

        ImageCardView cardView =
                new ImageCardView(parent.getContext()) {
                    @Override
                    public void setSelected(boolean selected) {
                        // Recolors before the base class applies the selection, so the card and
                        // its info area change color together with focus.
                        updateCardBackgroundColor(this, selected);
                        super.setSelected(selected);
                    }
                };
        Resources res = cardView.getResources();

        cardView.setMainImageDimensions(
                res.getDimensionPixelSize(R.dimen.card_width),
                res.getDimensionPixelSize(R.dimen.card_height));
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Starts every new card in the unselected color.
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        // Color both the card and its info area
        view.setBackgroundColor(color);
        // The info area is colored only when it is found.
        if (view.findViewById(R.id.info_field) != null) {
            view.findViewById(R.id.info_field).setBackgroundColor(color);
        }
    }


    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Object item) {
        viewHolder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The clicked holder is stored globally before the action is sent. The cast
                // requires every bound item to be a DataObject and fails at click time otherwise.
                GlobalVar.activeViewHolder = viewHolder;
                intent.putExtra("object", (DataObject) item);
                GlobalVar.GlobalVars().action("mainClick", 0, intent);
            }

        });
        // Only ApiSlider items fill the card; other items get just the click listener.
        if (item instanceof ApiSlider) {
            ApiSlider slider = (ApiSlider) item;
            ImageCardView cardView = (ImageCardView)viewHolder.view;
            cardView.setTitleText(slider.name);
            cardView.setContentText(slider.shortdescription);
            Resources res = cardView.getResources();
            // On each bind, resizes the image from the card_width/card_height set at creation to
            // the slider dimensions.
            cardView.setMainImageDimensions(
                    res.getDimensionPixelSize(R.dimen.slider_width),
                    res.getDimensionPixelSize(R.dimen.slider_height));
            BaseCardView.LayoutParams params = (BaseCardView.LayoutParams) cardView.getMainImageView().getLayoutParams();
            cardView.getMainImageView().setLayoutParams(params);
            Log.i("url", slider.image);
            Glide.with(cardView.getContext())
                    .load(slider.image)
                    .error(mDefaultCardImage)
                    .into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Remove references to images
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
