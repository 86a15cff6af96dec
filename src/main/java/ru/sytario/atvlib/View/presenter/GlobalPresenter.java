/*
 * Builds square cards from presenter_layout and fills them by item type, switching between an
 * image block holding image and title (imageView), a text line (textView) and a standalone image
 * (imageMain). onCreateViewHolder loads the colors and fallback image into fields that the focus
 * listener and every later bind read. Each bind first resets what earlier binds may have changed,
 * then applies every matching type branch in order. A click stores the holder in
 * GlobalVar.activeViewHolder and sends the item, cast to Serializable, under the key object to the
 * mainClick action.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.Serializable;

import ru.sytario.atvlib.R;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.IconModel;
import ru.sytario.common.models.ProfileItem;
import ru.sytario.common.models.TextModel;
import ru.sytario.common.tools.GlobalVar;

public class GlobalPresenter extends Presenter {
    protected final String TAG = GlobalPresenter.class.getSimpleName();


    /**
     * These fields are shared by all cards and reloaded on each onCreateViewHolder; the colors are
     * -1 until the first one runs.
     */
    private Drawable mDefaultCardImage;
    private int mSelectedBackgroundColor = -1;
    private int mDefaultBackgroundColor = -1;

    /**
     * Holds only the most recently created card root, since each onCreateViewHolder overwrites it.
     */
    protected RelativeLayout rl;
    /**
     * The last item bound by any card, not tied to a particular holder.
     */
    Object lastItem;


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        Resources res = parent.getResources();


        mDefaultBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.default_background);
        mSelectedBackgroundColor =
                ContextCompat.getColor(parent.getContext(), R.color.selected_background2);
        mDefaultCardImage = res.getDrawable(R.drawable.movie, null);


        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Inflated without a parent, so the root gets no layout params from the XML; main receives
        // explicit ones below.
        View content = inflater.inflate(R.layout.presenter_layout, null);


        final RelativeLayout main = content.findViewById(R.id.main);
        // Here focus, not selection, drives the color; the listener sits on main, the same view
        // the holder wraps.
        main.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                updateCardBackgroundColor(v, hasFocus);
            }
        });



        rl = content.findViewById(R.id.main);

        View iv = content.findViewById(R.id.imageView);

        // The image block starts hidden; each bind shows it only for the types that use it.
        iv.setVisibility(View.GONE);


        int width = res.getDimensionPixelSize(R.dimen.global_width);


        // Width and height both come from global_width, giving a square card.
        main.setLayoutParams(new ViewGroup.LayoutParams(width, width));


        return new ViewHolder(rl);
    }

    /**
     * When called from the focus listener, view is main itself, and findViewById also matches a
     * view's own id, so both calls color the same view.
     */
    private void updateCardBackgroundColor(View view, boolean selected) {


        int color = selected ? mSelectedBackgroundColor : mDefaultBackgroundColor;

        view.setBackgroundColor(color);
        view.findViewById(R.id.main).setBackgroundColor(color);
    }




    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final Object item) {
        lastItem = item;

        String text = "none:" + item.getClass();


        // The listener is replaced on every bind, so a recycled card clicks with its current item.
        viewHolder.view.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                GlobalVar.activeViewHolder = viewHolder;

                // Any item type is sent; one that doesn't implement Serializable throws
                // ClassCastException at click time, not at bind time.
                data.putExtra("object", (Serializable) item);

                GlobalVar.GlobalVars().action("mainClick", 0L, data);


            }
        });

        // A recycled view keeps the previous item's settings, so imageMain is hidden here and
        // shown again only by the IconModel branch.
        viewHolder.view.findViewById(R.id.imageMain).setVisibility(View.GONE);
        // Likewise the square size and free line count, which empty profile entries change.
        viewHolder.view.getLayoutParams().width = viewHolder.view.getResources().getDimensionPixelSize(R.dimen.global_width);
        ((TextView) viewHolder.view.findViewById(R.id.textView)).setMinLines(0);
        ((TextView) viewHolder.view.findViewById(R.id.textView)).setMaxLines(Integer.MAX_VALUE);
        // IconModel uses imageMain and the text line and hides the image block.
        if (item instanceof IconModel) {
            IconModel iconModel = (IconModel) item;

            viewHolder.view.findViewById(R.id.imageMain).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.VISIBLE);
            TextView tv = viewHolder.view.findViewById(R.id.textView);
            tv.setText(iconModel.title);

            Glide.with(viewHolder.view.getContext())
                    .load(iconModel.icon)
                    .error(mDefaultCardImage)
                    .into((ImageView) viewHolder.view.findViewById(R.id.imageMain));


        }

        if (item instanceof IconAction)
        {
            IconAction action = (IconAction) item;

            // The card is presenter_layout, not an ImageCardView: its image block shows the icon
            // and title; it has no line for the content text.
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);
            ImageView image = viewHolder.view.findViewById(R.id.image);

            // The icon_focused background is set on each bind, with no focus fade here.
            image.setBackgroundResource(R.drawable.icon_focused);
            ((TextView) viewHolder.view.findViewById(R.id.title)).setText(action.title);
            Glide.with(image.getContext())
                    .load(action.img)
                    .error(mDefaultCardImage)
                    .into(image);
        }

        // Empty profile entries show their text over exactly two lines. The width from
        // GlobalVar.scaleVal(1280.0f) replaces the square width, while the height stays at
        // global_width.
        if (item instanceof ProfileItem.ProfileItemEmpty) {
            ProfileItem.ProfileItemEmpty emptyItem = (ProfileItem.ProfileItemEmpty) item;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            TextView tv = viewHolder.view.findViewById(R.id.textView);
            tv.setVisibility(View.VISIBLE);
            tv.setText(emptyItem.empty);
            tv.setLines(2);
            viewHolder.view.getLayoutParams().width = GlobalVar.scaleVal(1280.0f);

        }

        // Only ApiVideo is tied into an else, so a TextModel never reaches that branch. The other
        // type branches are independent, and for an item matching several, the last matching
        // branch's settings win.
        if (item instanceof TextModel) {
            TextModel textModel = (TextModel) item;
            text = "!TextModel: " + textModel.title;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.GONE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.VISIBLE);
            TextView tv = viewHolder.view.findViewById(R.id.textView);
            tv.setText(textModel.title);
        } else {
            if (item instanceof ApiVideo)
            {
                ApiVideo video = (ApiVideo)item;


                viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
                viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);


                String title = video.name;
                // A positive e replaces the name with the fixed prefix followed by e; for example,
                // e = 3 shows the prefix and 3, while 0 or less keeps video.name.
                if (video.e > 0)
                    title = "серия " + video.e;

                final TextView tv = viewHolder.view.findViewById(R.id.title);
                tv.setText(title);

                Glide.with(viewHolder.view.getContext())
                        .load(video.getCardImageUrl())
                        .error(mDefaultCardImage)
                        .into((ImageView) viewHolder.view.findViewById(R.id.image));

            }
        }
        if (item instanceof ApiCatalog)
        {
            ApiCatalog catalog = (ApiCatalog)item;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);
            TextView tv = viewHolder.view.findViewById(R.id.title);
            tv.setText(catalog.name);

            Glide.with(viewHolder.view.getContext())
                    .load(catalog.getCardImageUrl())
                    .error(mDefaultCardImage)
                    .into((ImageView) viewHolder.view.findViewById(R.id.image));

        }

        if (item instanceof ApiProduct)
        {
            ApiProduct product = (ApiProduct)item;
            viewHolder.view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
            viewHolder.view.findViewById(R.id.textView).setVisibility(View.GONE);

            // A null name becomes empty, and each em dash becomes a line break. For example, A — B
            // shows A on one line and B on the next, each keeping its space beside the dash.
            String name = product.name == null ? "" : product.name;
            TextView tv = viewHolder.view.findViewById(R.id.title);
            tv.setText(name.replace("—", "\n"));

            Glide.with(viewHolder.view.getContext())
                    .load(product.getCardImageUrl())
                    .error(mDefaultCardImage)
                    .into((ImageView) viewHolder.view.findViewById(R.id.image));

        }


    }





    /**
     * Nothing is released on unbind; the next bind's branches overwrite the views they use.
     */
    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {




    }
}
