/*
 * Fills the title and subtitle of a Leanback details description row from an ApiVideo; an item of
 * any other type fails the cast with a ClassCastException.
 */
package ru.sytario.atvlib.playback;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import ru.sytario.common.models.ApiVideo;

public class LBDescriptionPresenter extends AbstractDetailsDescriptionPresenter {
    private static final String TAG = "LBDescriptionPresenter";


    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        ApiVideo video= (ApiVideo) item;
        vh.getTitle().setText(video.getTitle());
        vh.getSubtitle().setText(video.getSubtitle());
    }

}
