/*
 * Builds the leanback browse screen. Setup registers the page-row fragment factory, the slider
 * presenter and the icon header presenter, then asks ApiChannel to load every channel with this
 * fragment as the callback. onLoad hands the channels to loadRows, which fills the header list.
 * The "selectHeader" action then swaps the badge to the focused header's icon or back to the
 * default banner.
 */
package ru.sytario.btv.atv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ru.sytario.atvlib.View.MainBrowseFragment;
import ru.sytario.atvlib.View.presenter.ShadowRowPresenterSelector;
import ru.sytario.atvlib.View.rows.PageRowFragmentFactory;
import ru.sytario.atvlib.recommendation.UpdateRecommendationsService;
import ru.sytario.btv.R;
import ru.sytario.btv.atv.models.IconHeaderItem;
import ru.sytario.btv.atv.presenter.BTVShelfFragmentRows;
import ru.sytario.btv.atv.presenter.BTVSliderPresenter;
import ru.sytario.btv.atv.presenter.IconHeaderItemPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiChannel;

public class MainFragment extends MainBrowseFragment implements DataSource.LoaderAll{
    private static final String TAG = MainFragment.class.getSimpleName();



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        prepareBackgroundManager();

        setupUIElements();

        // Passes this fragment as the DataSource.LoaderAll callback, so rows are built in onLoad
        // rather than here.
        ApiChannel.loadAll(this);
        updateRecommendations();
        initEvent();
    }

    private void updateRecommendations() {
        Intent recommendationIntent = new Intent(getActivity(), UpdateRecommendationsService.class);
        getActivity().startService(recommendationIntent);
    }


    private void setupUIElements() {

        setBadgeDrawable(getActivity().getResources().getDrawable(
                R.drawable.banner_transparent));

        getProgressBarManager().enableProgressBar();

        PageRowFragmentFactory fragmentFactory = new PageRowFragmentFactory();
        // The shelf rows go into an instance field of this factory. The slider presenter goes into
        // a static field of PageRowFragmentFactory, so it is shared by all factories.
        fragmentFactory.shelfFragmentRows = new BTVShelfFragmentRows();
        PageRowFragmentFactory.sliderPresent = new BTVSliderPresenter();

        getMainFragmentRegistry().registerFragment(PageRow.class, fragmentFactory);

        // Every header gets a new IconHeaderItemPresenter from this selector. That presenter casts
        // each item to PageRow, so only PageRows may be added to the adapter.
        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                return new IconHeaderItemPresenter();
            }
        });

    }



    @Override
    public void onLoad(DataObject[] dataObjects) {
        // Adapter for the row items.
        mRowsAdapter = new ArrayObjectAdapter(new ShadowRowPresenterSelector());
        // loadRows immediately creates and sets a new ListRowPresenter adapter in place of this
        // one.
        setAdapter(mRowsAdapter);

        setupEventListeners();

        // The cast holds only if the loader delivers an array whose runtime type is ApiChannel[].
        // Any other array type throws ClassCastException.
        ApiChannel[] channels = (ApiChannel[]) dataObjects;

        loadRows(channels);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 5000);

        startEntranceTransition();
    }

    @Override
    public void onEvent(String action, long view_id, Intent intent) {
        super.onEvent(action, view_id, intent);
        switch (action) {
            case "selectHeader":
                // IconHeaderItemPresenter puts this extra on focus. If the extra were missing,
                // headerItem would be null and the getIcon call would throw.
                IconHeaderItem headerItem =(IconHeaderItem) intent.getSerializableExtra("headerItem");
                if (headerItem.getIcon() != null && !headerItem.getIcon().isEmpty()) {
                    Picasso.get()
                            .load(headerItem.getIcon())
                            .into(new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // The bitmap can arrive after the fragment is detached, so the
                                    // badge is set only while an activity is attached.
                                    if (getActivity() != null) {
                                        setBadgeDrawable(new BitmapDrawable(getResources(), bitmap));
                                    }
                                }

                                @Override
                                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                }

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }
                            });
                } else {
                    // A null or empty icon restores the transparent banner. An OutOfMemoryError
                    // while loading it is ignored and leaves the current badge in place.
                    try {
                        if (getActivity() != null) {
                            setBadgeDrawable(getActivity().getResources().getDrawable(
                                    R.drawable.banner_transparent));
                        }
                    } catch (OutOfMemoryError e) { }
                }
                break;

            default:

        }
    }

    public void loadRows(ApiChannel[] channels) {
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);

        // These ids match the cases in BTVShelfFragmentRows.createRows: 0 is home, -1 is profile,
        // and any other value is looked up as a channel.
        IconHeaderItem header = new IconHeaderItem(0, "Главная");
        PageRow row = new PageRow(header);
        mRowsAdapter.add(row);

        // Header order is home first, then channels in array order, then profile last. An empty
        // array gives only home and profile.
        for (ApiChannel channel : channels) {

            IconHeaderItem channelHeader = new IconHeaderItem(channel.id, channel.name, channel.img);
            PageRow channelRow = new PageRow(channelHeader);
            mRowsAdapter.add(channelRow);
        }
        IconHeaderItem profileHeader = new IconHeaderItem(-1, getString(R.string.profile_title));
        PageRow profileRow = new PageRow(profileHeader);
        mRowsAdapter.add(profileRow);
    }

    private void prepareBackgroundManager() {
    }

    @Override
    public void onError(int errorCode) {

    }

}
