/*
 * Fills the description's title, subtitle and body from an ApiVideo, using its name, its catalog's
 * name and its description; a null item leaves the views unchanged.
 */
package ru.sytario.atvlib.details;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import ru.sytario.common.models.ApiVideo;

public class ProductDetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
  @Override
  protected void onBindDescription(ViewHolder vh, Object item) {
    ApiVideo product = (ApiVideo) item;

    if (product != null) {
      vh.getTitle().setText(product.name);
      vh.getSubtitle().setText(product.getCatalog().name);
      vh.getBody().setText(product.description);
    }
  }
}
