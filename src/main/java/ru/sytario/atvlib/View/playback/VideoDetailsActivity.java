package ru.sytario.atvlib.View.playback;

import android.app.Fragment;

import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.detail.ProductDetailFragment;

/**
 * Details page of a video or catalog card (main screen, nested catalogs): DetailActivity with
 * ProductDetailFragment, which reads the "Catalog" extra.
 */
public class VideoDetailsActivity extends DetailActivity {
    @Override
    protected Fragment createFragment() {
        return new ProductDetailFragment();
    }
}
