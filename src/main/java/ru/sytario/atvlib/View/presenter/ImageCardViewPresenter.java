/*
 * Card presenter that creates themed leanback ImageCardViews and binds DataObjects to them.
 * Binding tags the card with its item and installs a click handler that forwards the item in an
 * Intent through GlobalVar's "mainClick" action. Only IconAction items also get their title and
 * image drawn.
 */
package ru.sytario.atvlib.View.presenter;

import android.content.Context;
import android.content.Intent;
import androidx.leanback.widget.ImageCardView;
import android.view.ContextThemeWrapper;
import android.view.View;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.tools.GlobalVar;

/**
 * A CardPresenter is used to generate Views and bind Objects to them on demand.
 * It contains an Image CardView
 */
public class ImageCardViewPresenter extends AbstractCardPresenter<ImageCardView> {

    public ImageCardViewPresenter(Context context) {
        this(context, R.style.DefaultCardTheme);
    }

    public ImageCardViewPresenter(Context context, int cardThemeResId) {
        // Wrapping the context in the theme makes every card created from getContext() use that
        // card style.
        super(new ContextThemeWrapper(context, cardThemeResId));
    }

    @Override
    protected ImageCardView onCreateView() {
        return new ImageCardView(getContext());
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onBindViewHolder(final DataObject item,ImageCardView cardView) {
        cardView.setTag(item);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only ApiProduct, ApiCatalog and IconAction items are put under "object"; any
                // other item sends an Intent with no extra.
                Intent intent = new Intent();
                if (item instanceof ApiProduct)
                    intent.putExtra("object", item);
                if (item instanceof ApiCatalog)
                    intent.putExtra("object", item);
                if (item instanceof IconAction)
                    intent.putExtra("object", item);

                GlobalVar.GlobalVars().action("mainClick", 0, intent);
            }
        });
        if (item instanceof IconAction) {

            IconAction ia = (IconAction) item;
            cardView.setTitleText(ia.title);
            // icon is cast to the int resource id the main image needs.
            cardView.getMainImageView().setImageResource((int) ia.icon);

        };

    }

}
