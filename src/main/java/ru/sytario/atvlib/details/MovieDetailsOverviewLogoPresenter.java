/*
 * Logo presenter for a full-width details overview. It creates an image view of a fixed thumbnail
 * size with center cropping, and on bind shows the row's image drawable. Its ViewHolder exposes
 * the parent presenter and parent view holder held by the base class, so that bind can tell the
 * parent row presenter the logo is bound once the row has an image.
 */
package ru.sytario.atvlib.details;

import android.content.res.Resources;
import androidx.leanback.widget.DetailsOverviewLogoPresenter;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.sytario.atvlib.R;

public class MovieDetailsOverviewLogoPresenter extends DetailsOverviewLogoPresenter {

    /**
     * Subclass used only to reach the protected mParentPresenter and mParentViewHolder fields from
     * this presenter.
     */
    static class ViewHolder extends DetailsOverviewLogoPresenter.ViewHolder {
        public ViewHolder(View view) {
            super(view);
        }

        public FullWidthDetailsOverviewRowPresenter getParentPresenter() {
            return mParentPresenter;
        }

        public FullWidthDetailsOverviewRowPresenter.ViewHolder getParentViewHolder() {
            return mParentViewHolder;
        }
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.lb_fullwidth_details_overview_logo,
                parent,
                false);

        Resources res = parent.getResources();
        int width = res.getDimensionPixelSize(R.dimen.detail_thumb_width);
        int height = res.getDimensionPixelSize(R.dimen.detail_thumb_height);
        // Width and height come from dimension resources, so every logo gets the same box;
        // CENTER_CROP fills it and trims what overflows.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(width, height);
        imageView.setLayoutParams(lp);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        return new MovieDetailsOverviewLogoPresenter.ViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder vh, Object item) {
        DetailsOverviewRow row = (DetailsOverviewRow) item;
        ((ImageView) vh.view).setImageDrawable(row.getImageDrawable());
        // The cast holds because onCreateViewHolder always returns this class's ViewHolder.
        MovieDetailsOverviewLogoPresenter.ViewHolder logoVh = (MovieDetailsOverviewLogoPresenter.ViewHolder) vh;
        // The parent presenter is notified only when the row has an image bound, so the overview
        // lays out around the logo only once there is one.
        if (isBoundToImage(logoVh, row)) {
            FullWidthDetailsOverviewRowPresenter parentPresenter = logoVh.getParentPresenter();
            FullWidthDetailsOverviewRowPresenter.ViewHolder parentVh = logoVh.getParentViewHolder();
            parentPresenter.notifyOnBindLogo(parentVh);
        }
    }
}
