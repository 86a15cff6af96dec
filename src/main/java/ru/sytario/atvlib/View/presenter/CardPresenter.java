/*
 * Builds Leanback ImageCardView cards for ApiVideo, ApiCatalog, ApiSlider and ApiChannel items and
 * routes clicks to GlobalVar. onCreateViewHolder loads the two background colors and the fallback
 * image into fields that later binds and selection changes read, so those reads use the values
 * from the latest creation. Binding sets the title, content text and image size by item type and
 * starts a Glide load. A click records the holder in GlobalVar.activeViewHolder and passes an
 * Intent carrying the item under the key object to the mainClick action; unbinding drops the
 * images.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

import ru.sytario.atvlib.R;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.IconModel;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;

public class CardPresenter extends Presenter {
    /**
     * The fallback image and colors are shared by all cards and reloaded on each
     * onCreateViewHolder; the colors stay -1 until the first one runs.
     */
    private Drawable mDefaultCardImage;
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        mDefaultBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.default_background);
        mSelectedBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.selected_background2);
        // The two-argument getDrawable with a theme exists only from API 21, so older devices use
        // the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie, null);
        } else {
            mDefaultCardImage = parent.getResources().getDrawable(R.drawable.movie);
        }

        ImageCardView cardView =
                new ImageCardView(parent.getContext()) {
                    // Overriding setSelected recolors the card whenever its selected state
                    // changes, before the card's own handling runs.
                    @Override
                    public void setSelected(boolean selected) {
                        updateCardBackgroundColor(this, selected);
                        super.setSelected(selected);
                    }
                };

        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        // Starting in the unselected color gives a new card its default color before any selection
        // change.
        updateCardBackgroundColor(cardView, false);
        return new ViewHolder(cardView);
    }

    /**
     * Colors both the card and its info_field child, so the whole card changes together.
     */
    private void updateCardBackgroundColor(ImageCardView view, boolean selected) {
        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.info_field).setBackgroundColor(color);
    }




    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {


        // The listener is replaced on every bind and captures this holder and item, so a recycled
        // card clicks with the item it currently shows.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent data = new Intent();


                GlobalVar.activeViewHolder = viewHolder;
                // The type checks are independent and all write the same key. An item matching
                // several types keeps the last match's putExtra, and an item matching none is sent
                // without an object extra.
                if (item instanceof TextModel)
                    data.putExtra("object", (TextModel) item);

                if (item instanceof ApiProduct)
                    data.putExtra("object", (ApiProduct) item);

                if (item instanceof ApiCatalog)
                    data.putExtra("object", (ApiCatalog) item);

                if (item instanceof IconAction)
                    data.putExtra("object", (IconAction) item);

                if (item instanceof ApiVideo)
                    data.putExtra("object", (ApiVideo) item);

                if (item instanceof IconModel)
                    data.putExtra("object", (IconModel) item);

                if (item instanceof ApiSlider)
                    data.putExtra("object", (ApiSlider) item);

                if (item instanceof ApiChannel)
                    data.putExtra("object", (ApiChannel) item);

                GlobalVar.GlobalVars().action("mainClick", 0L, data);


            }
        });


        // Video and catalog cards take their size from the card_width and card_height dimensions;
        // slider and channel cards use a fixed 1060 by 480 pixel image.
        if (item instanceof ApiVideo)
            {
                ApiVideo video = (ApiVideo)item;
                final ImageCardView cardView = (ImageCardView) viewHolder.view;
                cardView.setTitleText(video.name);
                cardView.setContentText(video.getStudio());
                Resources res = cardView.getResources();
                int width = res.getDimensionPixelSize(R.dimen.card_width);
                int height = res.getDimensionPixelSize(R.dimen.card_height);
                cardView.setMainImageDimensions(width, height);


                // Glide loads the image asynchronously into the main view and shows the movie
                // fallback if the load fails.
                Glide.with(cardView.getContext())
                        .load(video.getCardImageUrl())
                        .error(mDefaultCardImage)
                        .into(cardView.getMainImageView());

            }

        if (item instanceof ApiCatalog)
        {
            ApiCatalog catalog = (ApiCatalog)item;
            final ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(catalog.name);
            cardView.setContentText(catalog.getStudio());
            Resources res = cardView.getResources();
            int width = res.getDimensionPixelSize(R.dimen.card_width);
            int height = res.getDimensionPixelSize(R.dimen.card_height);
            cardView.setMainImageDimensions(width, height);

            Glide.with(cardView.getContext())
                    .load(catalog.getCardImageUrl())
                    .error(mDefaultCardImage)
                    .into(cardView.getMainImageView());

        }

        if (item instanceof ApiSlider)
        {
            ApiSlider slider = (ApiSlider)item;
            final ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(slider.name);
            cardView.setContentText(slider.shortdescription);
            cardView.setMainImageDimensions(1060, 480);

            Log.i("url", slider.image);
            Glide.with(cardView.getContext())
                    .load(slider.image)
                    .error(mDefaultCardImage)
                    .into(cardView.getMainImageView());

        }

        if (item instanceof ApiChannel)
        {
            ApiChannel channel = (ApiChannel)item;
            final ImageCardView cardView = (ImageCardView) viewHolder.view;
            cardView.setTitleText(channel.name);
            // Channels have no content text; clearing it keeps a recycled card from showing the
            // previous item's text.
            cardView.setContentText("");
            cardView.setMainImageDimensions(1060, 480);

            Log.i("url", channel.bg);
            Glide.with(cardView.getContext())
                    .load(channel.bg)
                    .error(mDefaultCardImage)
                    .into(cardView.getMainImageView());

        }

    }








    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        // Only the images are cleared; titles, sizes and the click listener stay until the next
        // bind replaces them.
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
