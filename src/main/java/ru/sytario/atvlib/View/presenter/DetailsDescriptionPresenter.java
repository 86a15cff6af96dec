/*
 * Fills the Leanback details description for ApiCatalog items: the name as title, getStudio() as
 * subtitle, and getDescription() parsed as HTML as body. Other items leave the views as they were.
 */
package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.text.Html;

import ru.sytario.common.models.ApiCatalog;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        if (item instanceof ApiCatalog) {
            ApiCatalog catalog = (ApiCatalog) item;
            if (catalog != null) {
                viewHolder.getTitle().setText(catalog.name);
                viewHolder.getSubtitle().setText(catalog.getStudio());
                viewHolder.getBody().setText(Html.fromHtml(catalog.getDescription()));

            }
        }
    }

}
