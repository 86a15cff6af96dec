/*
 * Leanback browse screen for the user profile, with three fixed rows for favourites, viewing
 * history and deferred viewing, each backed by a DataObjectAdapter that its ProfileItem fills
 * through load(). onActivityCreated sets the badge, loads the default background and screen
 * metrics, registers a page-row factory, enables headers and builds the rows, in that order. A
 * TimerTask can post background loads to the main-thread handler, and onDestroy cancels the timer.
 * The nested RowsFragment classes are the pages shown for PageRow headers.
 */
package ru.sytario.atvlib.View.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.PageRow;
import androidx.leanback.widget.Row;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.MainBrowseFragment;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.models.ProfileItem;

public class ProfileFragment extends MainBrowseFragment {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    private static final int BACKGROUND_UPDATE_DELAY = 300;
    private static final int GRID_ITEM_WIDTH = 200;
    private static final int GRID_ITEM_HEIGHT = 200;
    private static final int NUM_ROWS = 6;
    private static final int NUM_COLS = 15;

    private Drawable mDefaultBackground;
    private Timer mBackgroundTimer;
    private URI mBackgroundURI;
    private DisplayMetrics mMetrics;

    /**
     * Created without a Looper argument, so it binds to the thread that builds the fragment and
     * runnables posted from the timer thread run there, normally the UI thread.
     */
    private final Handler mHandler = new Handler();
    private ArrayObjectAdapter mRowsAdapter;

    /**
     * Page fragment the factory creates for each PageRow; top_id and name come from the row's
     * header and are kept in protected fields.
     */
    public static class ChannelFragmentRows extends RowsFragment {
        private final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        protected int top_id;
        protected String name;
        public void setFilter(int top_id, String name)
        {
            this.top_id = top_id;
            this.name = name;
        }

        public ChannelFragmentRows()
        {
            setAdapter(mRowsAdapter);
        }
        /**
         * Build pages through this factory so the filter values are set on the new instance before
         * the framework attaches it.
         */
        public static ChannelFragmentRows getInstans(int top_id, String name)
        {
            ChannelFragmentRows fragment = new ChannelFragmentRows();
            fragment.setFilter(top_id, name);
            return fragment;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reports the page as ready to the hosting browse fragment right away, since its
            // adapter starts empty and nothing is loaded here.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }


    }

    /**
     * Rows page whose list rows lay out their items in two rows; createCardRow heads a row with
     * the name from setFilter, so setFilter must run first.
     */
    public static class FilterFragment extends RowsFragment {
        protected int top_id;
        protected String name;
        private final ArrayObjectAdapter mRowsAdapter;
        public void setFilter(int top_id, String name)
        {
            this.top_id = top_id;
            this.name = name;
        }
        public static FilterFragment getInstans(int top_id, String name)
        {
            FilterFragment fragment = new FilterFragment();
            fragment.setFilter(top_id, name);
            return fragment;
        }

        public FilterFragment()
        {
            ListRowPresenter listRowPresenter =new ListRowPresenter();
            listRowPresenter.setNumRows(2);
            mRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
            setAdapter(mRowsAdapter);
        }

        private ListRow createCardRow(DataObjectAdapter adapter)
        {
            HeaderItem header = new HeaderItem(name);
            return new ListRow(header,  adapter);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }


    }

    private class PageRowFragmentFactory extends BrowseFragment.FragmentFactory {
        @Override
        public Fragment createFragment(Object rowObj) {

            Row row = (Row) rowObj;
            // The header's long id is narrowed to int and becomes the top_id of the new page.
            return ChannelFragmentRows.getInstans((int)row.getHeaderItem().getId(),row.getHeaderItem().getName());
        }
    }

    /**
     * TimerTask.run executes on the timer's thread, so the work is posted to mHandler to reach
     * Glide and views on the UI thread; a null mBackgroundURI skips the update.
     */
    private class UpdateBackgroundTask extends TimerTask {
        @Override
        public void run() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mBackgroundURI != null) {
                        updateBackground(mBackgroundURI.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onActivityCreated(savedInstanceState);

        this.setBadgeDrawable(getActivity().getResources().getDrawable(R.drawable.ic_account_circle_white_48dp));
        // Also registers the PageRow fragment factory before loadRows adds any rows.
        prepareBackgroundManager();

        setupUIElements();


        loadRows();
        // loadRows already ends by calling setupEventListeners, so it runs twice during creation.
        setupEventListeners();
    }

    @Override
    public void onEvent(String event, long params, Intent data) {
        super.onEvent(event, params, data);

        // Every event first goes to MainBrowseFragment's handler; "showTile" is matched here but
        // does nothing more.
        switch (event)
        {
            case "showTile":
            {
                break;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer may never have been created.
        if (mBackgroundTimer != null) {
            Log.d(TAG, "onDestroy: " + mBackgroundTimer.toString());
            mBackgroundTimer.cancel();
        }
    }

    private void prepareBackgroundManager() {

        mDefaultBackground = getResources().getDrawable(R.drawable.default_background);
        // Screen size is read once here and later used as the target size of background loads.
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        getMainFragmentRegistry().registerFragment(PageRow.class, new PageRowFragmentFactory());

    }

    private void setupUIElements() {
        // Headers start visible, and Back returns from the rows to the headers.
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);
    }

    protected void updateBackground(String uri) {
        // Loads the image center-cropped to the full screen size, falling back to the default
        // background on error.
        int width = mMetrics.widthPixels;
        int height = mMetrics.heightPixels;
        Glide.with(getActivity())
                .load(uri)

                .centerCrop()
                .error(mDefaultBackground)
                .into(new SimpleTarget<GlideDrawable>(width, height) {
                    @Override
                    public void onResourceReady(GlideDrawable resource,
                                                GlideAnimation<? super GlideDrawable>
                                                        glideAnimation) {
                    }
                });
        mBackgroundTimer.cancel();
    }



    public void loadRows() {
       
        // A fresh adapter replaces any previous one, so calling loadRows again rebuilds all rows
        // from scratch.
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
        detailsClass = LBPlaybackActivity.class;
       // Three fixed tabs; each tab's name becomes its row header.
       ProfileItem[] items = new ProfileItem[3];
        items[0] = new ProfileItem(1,"Избранное видео", "fav","Вы еще не добавили ни одно видео в избранное.");
        items[1] = new ProfileItem(2,"История просмотров", "history","Вы еще не посмотрели ни одно видео.");
        items[2] = new ProfileItem(3,"Отложенный просмотр", "next","Вы еще не отложили ни одно видео для дальнейшего просмотра.");

        for (ProfileItem tab : items) {

            HeaderItem header = new HeaderItem(tab.name);
            DataObjectAdapter adapterProduct = new DataObjectAdapter(new GlobalPresenter());
            // The tab keeps the same adapter the row displays, so whatever load() puts into it
            // appears in that row; the row is added before load() runs.
            tab.adapter = adapterProduct;

            ListRow listRow = new ListRow(header, adapterProduct);
            mRowsAdapter.add(listRow);
            tab.load();

        }

        // Starts the browse fragment's entrance transition once all rows exist.
        startEntranceTransition();
        setupEventListeners();
    }

}
