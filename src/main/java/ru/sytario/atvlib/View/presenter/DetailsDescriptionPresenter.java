package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import android.text.Html;
import android.text.Spanned;

import ru.sytario.common.models.ApiCatalog;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    @Override
    protected void onBindDescription(ViewHolder viewHolder, Object item) {
        // Items of any other type leave the title, subtitle and body unchanged.
        if (item instanceof ApiCatalog) {
            ApiCatalog m = (ApiCatalog) item;
            if (m != null) {
                viewHolder.getTitle().setText(m.name);
                viewHolder.getSubtitle().setText(m.getStudio());
                // The description is HTML. Parsing it shows the markup as formatting instead of
                // raw tags.
                Spanned sp = Html.fromHtml(m.getDescription());
                viewHolder.getBody().setText(sp);

            }
        }
    }

}
