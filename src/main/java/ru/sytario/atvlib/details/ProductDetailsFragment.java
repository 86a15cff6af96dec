/*
 * Details screen for one video. On create it first attaches the background manager. Unless the
 * intent carries the global search action, it then reads a DataObject from the OBJECT extra and,
 * for an ApiVideo, builds the adapter and an overview row with the card image, and loads the same
 * image as the screen background. For a global search intent it loads all channels and looks up
 * the product by the last path segment of the intent's URI. From onAttach until onDestroy it is
 * registered under a generated key with an EventsManager activity, and it forwards its own events
 * to that activity's callMain.
 */
package ru.sytario.atvlib.details;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.DetailsFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.DetailsOverviewRow;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import androidx.core.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import ru.sytario.atvlib.R;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;

public class ProductDetailsFragment extends DetailsFragment implements   EventsListener {
    protected String key;
    private static final int NO_NOTIFICATION = -1;
    private BackgroundManager mBackgroundManager;
    private Drawable mDefaultBackground;
    private ArrayObjectAdapter mAdapter;
    protected DataObject object;
    private ClassPresenterSelector mPresenterSelector;
    private FullWidthDetailsOverviewSharedElementHelper mHelper;
    private ApiVideo mSelectedVideo;
    private DisplayMetrics mMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prepareBackgroundManager();

        // prepareBackgroundManager has to run before this, since updateBackground uses mMetrics
        // and mBackgroundManager.
        if(!hasGlobalSearchIntent()) {
            object = (DataObject) getActivity().getIntent().getSerializableExtra(DetailsActivity.OBJECT);
            // A missing extra or any type other than ApiVideo leaves the screen without rows.
            if(object instanceof ApiVideo) {
                mSelectedVideo = (ApiVideo) object;
                setupAdapter();
                setupDetailsOverviewRow();
                setupMovieListRow();
                updateBackground(mSelectedVideo.getCardImageUrl());
            }
        }
    }

    private void updateBackground(String uri){
        Glide.with(this)
                .load(uri)
                .asBitmap()
                .centerCrop()
                .error(mDefaultBackground)
                .into(new SimpleTarget<Bitmap>(mMetrics.widthPixels, mMetrics.heightPixels) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        mBackgroundManager.setBitmap(resource);
                    }
                });
    }
    private void setupAdapter() {
        FullWidthDetailsOverviewRowPresenter fwDetailsOverviewRowPresenter =
                new FullWidthDetailsOverviewRowPresenter(new ProductDetailsDescriptionPresenter(),
                        new MovieDetailsOverviewLogoPresenter());

        fwDetailsOverviewRowPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(),
                R.color.selected_background));
        // The overview row starts at STATE_HALF.
        fwDetailsOverviewRowPresenter.setInitialState(FullWidthDetailsOverviewRowPresenter.STATE_HALF);

        mHelper = new FullWidthDetailsOverviewSharedElementHelper();
        mHelper.setSharedElementEnterTransition(getActivity(),
                DetailsActivity.SHARED_ELEMENT_NAME);
        fwDetailsOverviewRowPresenter.setListener(mHelper);
        fwDetailsOverviewRowPresenter.setParticipatingEntranceTransition(false);
        // prepareEntranceTransition here pairs with startEntranceTransition, which runs once the
        // card image arrives in setupDetailsOverviewRow.
        prepareEntranceTransition();

        mPresenterSelector = new ClassPresenterSelector();
        // The class selector gives overview rows and list rows their own presenters.
        mPresenterSelector.addClassPresenter(DetailsOverviewRow.class,
                fwDetailsOverviewRowPresenter);
        mPresenterSelector.addClassPresenter(ListRow.class,
                new ListRowPresenter());
        mAdapter = new ArrayObjectAdapter(mPresenterSelector);
        setAdapter(mAdapter);
    }
    private void setupDetailsOverviewRow() {
        final DetailsOverviewRow row = new DetailsOverviewRow(mSelectedVideo);
        Glide.with(this).load(mSelectedVideo.getCardImageUrl()).asBitmap()
                .dontAnimate()
                .error(ru.sytario.atvlib.R.drawable.default_background).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                // The image is set on the row only after the bitmap is ready, and the held
                // entrance transition starts at the same moment.
                row.setImageBitmap(getActivity(), resource);
                startEntranceTransition();
            }
        });

        // An empty actions adapter, so the overview shows no action buttons.
        row.setActionsAdapter(new SparseArrayObjectAdapter());
        mAdapter.add(row);
    }
    private void setupMovieListRow() {
    }
    private boolean hasGlobalSearchIntent() {
        Log.i("globalSearch","hasGlobalSearchIntent");
        Intent intent = getActivity().getIntent();
        final String intentAction = intent.getAction();
        String globalSearch = getString(R.string.global_search);
        // Compared case-insensitively against the global_search string resource.
        if (globalSearch.equalsIgnoreCase(intentAction)) {
            Log.i("globalSearch:","globalSearch.equalsIgnoreCase(intentAction)");
            Uri data = intent.getData();

            // The last path segment is parsed as an int in onLoad, so a non-numeric segment throws
            // NumberFormatException there.
            String videoId = data.getLastPathSegment();
            Log.i(globalSearch,"VideoId:" + data.toString());
            Log.i(globalSearch,"VideoId:" + videoId);
            ApiChannel.loadAll(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] list) {
                    Log.i("Searc:","uid"+ videoId);
                    object = ApiCatalog.getProduct(Integer.parseInt(videoId));
                    // The notification id comes from the intent extras; the default -1 means there
                    // is nothing to cancel.
                    removeNotification(getActivity().getIntent().getIntExtra(
                            DetailsActivity.NOTIFICATION_ID,
                            NO_NOTIFICATION));
                    // When no product matches the id, the Catalog extra is used instead.
                    if (object == null) object = (DataObject) getActivity().getIntent().getSerializableExtra("Catalog");
                }

                @Override
                public void onError(int code) {

                }
            });
            // Returns true at once, before the channels finish loading, so onCreate skips building
            // rows for a search intent.
            return true;
        }
        return false;
    }

    private void removeNotification(int notificationId) {
        if (notificationId != NO_NOTIFICATION) {
            ((NotificationManager) getActivity().getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(notificationId);
        }
    }
    private void prepareBackgroundManager() {
        mMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
        mBackgroundManager = BackgroundManager.getInstance(getActivity());
        mBackgroundManager.attach(getActivity().getWindow());
        // Below Lollipop mDefaultBackground stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mDefaultBackground = getResources().getDrawable(R.drawable.default_background, null);
        }
    }
    @Override
    public void onStop() {
        // Releases the background manager attached to the window in prepareBackgroundManager.
        mBackgroundManager.release();
        super.onStop();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initEvent();
    }
    protected void initEvent(){
        // The key is made only once per instance, so a repeated onAttach does not register again.
        // The static counter keeps keys distinct when fragment ids match: id 0 with counter 3
        // gives "0_3".
        if(key == null){
            EventsListenerObject.nKey++;
            key = this.getId()+"_"+EventsListenerObject.nKey;
            if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).addFrame(key,this);
        }

    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Removes the registration made in initEvent under the same key.
        if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).deleteFrame(key);
    }

    /**
     * Incoming events are ignored.
     */
    public void onEvent(String event,long value, Intent intent){
    }
    public void collEvent(String event,long value, Intent intent){
        // Events are sent to callMain only when the activity is an EventsManager; otherwise they
        // are dropped.
        if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).callMain(event,value,intent);
    }
    public void action(String event,long value){
        // Sends the event with a null intent.
        collEvent(event,value,null);
    }
}
