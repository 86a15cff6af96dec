/*
 * Shows a details screen by placing the fragment from createFragment into the details_fragment
 * container, which subclasses can change by overriding that method. It also answers the
 * "invalidate" event by redrawing that container.
 */
package ru.sytario.atvlib.View.detail;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.LeanbackActivity;

/**
 * Details activity class that loads DetailFragment class
 */
public class DetailActivity extends LeanbackActivity {

    protected static String TAG = DetailActivity.class.getSimpleName();

    public static final String OBJECT = "OBJECT";
    public static final String SHARED_ELEMENT_NAME = "hero";
    public static final String NOTIFICATION_ID = "NotificationId";
    public static final String VIDEO          = "ApiVideo";
    public static final String CATALOG          = "Catalog";
    public static final String SLIDER          = "Slider";

    protected View mMainView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        mMainView = findViewById(R.id.details_fragment);

        // Only on a fresh create: after recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a second copy. commitAllowingStateLoss lets the
        // commit go through even after state has been saved.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.details_fragment, createFragment()).commitAllowingStateLoss();
        }
    }

    /**
     * The fragment put into details_fragment. VideoDetailsActivity puts ProductDetailFragment there.
     */
    protected Fragment createFragment() {
        return new DetailFragment();
    }

    @Override
    public void onEvent(String event, long value, Intent data) {
        switch (event) {
            // "invalidate" is the only event handled; other events are ignored.
            case "invalidate":
                Log.i(TAG, "invalidate");
                mMainView.invalidate();
        }
    }
}
