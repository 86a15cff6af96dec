/*
 * Runs a Leanback playback screen whose data comes from the launch intent: onCreate takes the host
 * activity's player, builds the controls row and its rows adapter, and starts loading. loadData
 * resolves a catalog id, looking it up from the video when the intent has none; loadPlaylist then
 * loads the channels, and loadPlaylistIntern loads that catalog's videos into mItems, hands them
 * to the player, fills the controls row and adds a row listing the videos. Playback state reaches
 * the row through a MediaController callback on API 21 and above, or through onEvent otherwise. A
 * handler loop polls the player position and forwards it to the activity as events.
 */
package ru.sytario.atvlib.playback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.RequiresApi;
import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.player.AbstractPlayer;
import ru.sytario.player.Utils;

/**
 * Implements EventsListener so that a host activity which is an EventsManager can push named
 * events into onEvent and receive events back through callMain.
 */
public class LBPlaybackControls extends PlaybackFragment implements EventsListener {

    private static final String TAG = "LBPlaybackControls";
    /**
     * Lower bound in milliseconds for the progress loop period, used by getUpdatePeriod.
     */
    private static final int UPDATE_PERIOD = 16;
    /**
     * Period used when the duration or the view width is not yet known.
     */
    private static final int DEFAULT_UPDATE_PERIOD = 1000;
    private static final boolean SHOW_IMAGE = false;
    private static final int VIDEO_PLAY_FINISHED_MARGIN = 100;
    /**
     * Card size in dp; updateVideoImage converts it to pixels before Picasso resizes the image.
     */
    private static final int CARD_WIDTH = 1000;
    private static final int CARD_HEIGHT = 565;
    protected View mMainView;
    private AbstractPlayer mPlaybackController;
    private PlaybackControlsRow mPlaybackControlsRow;
    private PicassoPlaybackControlsRowTarget mPlaybackControlsRowTarget;
    private ArrayObjectAdapter mRowsAdapter;
    private MediaController mMediaController;
    private MediaController.Callback mMediaControllerCallback;
    private Handler mHandler;
    private Runnable mRunnable;
    private LBPlaybackActivity activity;
    /**
     * Set to the host activity in onCreate and read by updateVideoImage and the Picasso target, so
     * image loads need onCreate to have run.
     */
    private static Context sContext;
    protected ApiVideo mVideo;
    private ApiVideo mSelectedMovie;
    private String key;
    protected ApiCatalog mCatalog;
    protected int video_id;
    protected int catalog_id;
    String mCategoryName;
    /**
     * Starts empty and goes to the player in onCreate; a completed catalog load replaces it.
     * updatePlaybackRow indexes into it and get() searches it by id.
     */
    private ArrayList<ApiVideo> mItems = new ArrayList<ApiVideo>();

    LBPlaybackControlsRow controlsRow;
    protected ItemViewClickedListener itemViewClickedListener;

    public PlaybackControlsRow getPlaybackControlsRow() {
        return mPlaybackControlsRow;
    }

    /**
     * Picasso loads asynchronously into the target, which refreshes the rows again when the bitmap
     * arrives; the notify here refreshes them straight away.
     */
    protected void updateVideoImage(URI uri) {
        Picasso.get().load(uri.toString())
                .resize(Utils.convertDpToPixel(sContext, CARD_WIDTH), Utils.convertDpToPixel(sContext, CARD_HEIGHT))
                .into(mPlaybackControlsRowTarget);

        mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
    }

    /**
     * A malformed string throws inside the URI constructor and is only logged, so no image load
     * starts.
     */
    protected void updateVideoImage(String uri) {
        try {
            updateVideoImage(new URI(uri));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mMediaControllerCallback = new MediaControllerCallback();
        } catch (NoClassDefFoundError e) {
            // MediaController is not available before API 21
        }
        return mMainView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        android.util.Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        sContext = getActivity();
        // Throws ClassCastException if the host activity is not an LBPlaybackActivity.
        activity = (LBPlaybackActivity) getActivity();
        mHandler = new Handler();
        mPlaybackController = activity.getPlaybackController();

        // The player starts with the empty list; the loaded list reaches it later through
        // setPlaylistID.
        mPlaybackController.setPlaylist(0, mItems);
        int currentItemIndex = 0;
        android.util.Log.i(TAG, "currentItemIndex: " + currentItemIndex);

        setBackgroundType(BG_LIGHT);
        setFadingEnabled(true);
        // Must follow the player assignment above, because setUpRows starts loadData and its
        // callbacks call into mPlaybackController.
        setUpRows();
        setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(
                    Presenter.ViewHolder itemViewHolder,
                    Object item,
                    RowPresenter.ViewHolder rowViewHolder,
                    Row row) {
                Log.v(TAG, "onItemSelected: " + item + " row " + row);
            }
        });

        // Kept in a field so that the "mainClick" event in onEvent can reuse the same click
        // handling.
        setOnItemViewClickedListener(itemViewClickedListener = new ItemViewClickedListener());
    }

    /**
     * Builds the key once from the fragment id and the shared counter: with id 5 and the counter
     * moving from 2 to 3 the key is "5_3". Later calls from either onAttach overload reuse that
     * key.
     */
    protected void initEvents(){
        if(key==null) {
            // unique key for registering this fragment with the events manager
            EventsListenerObject.nKey++;
            key = getId() + "_"+EventsListenerObject.nKey;
        }
        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).addFrame(key, this);
        }
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void onAttach(Context context) {
        super.onAttach(context);
        // The controls row may not exist yet because onAttach runs before onCreate. setUpRows
        // passes the controller again once the controls row is built.
        mMediaController = getActivity().getMediaController();
        if (controlsRow != null) {
            controlsRow.setMediaController(mMediaController);
        }
        Log.d(TAG, "register callback of mediaController");
        if (mMediaController == null) {
            Log.e(TAG, "mMediaController is null");
        }
        // onCreateView may already have made the callback; one is created here only when none
        // exists.
        if (mMediaControllerCallback == null) {
            mMediaControllerCallback = new MediaControllerCallback();
        }
        if (mMediaController != null) {
            mMediaController.registerCallback(mMediaControllerCallback);
        }
        initEvents();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Before API 23 the framework calls only this overload, so the media callback is
        // registered here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mMediaController == null) {
            mMediaController = activity.getMediaController();
            mMediaControllerCallback = new MediaControllerCallback();
            if (mMediaController != null) mMediaController.registerCallback(mMediaControllerCallback);
        }
        initEvents();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        // MediaController exists only from API 21, so unregistering is skipped on older devices.
        if(mMediaController != null) {
            Log.d(TAG, "unregister callback of mediaController");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                mMediaController.unregisterCallback(mMediaControllerCallback);
            }
        }
        super.onDetach();
    }

    @Override
    public void onStart() {
        // The progress loop starts here and is stopped only in onDestroy, not in onStop.
        startProgressAutomation();
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        stopProgressAutomation();
        super.onDestroy();
    }

    private void setUpRows() {
        controlsRow = new LBPlaybackControlsRow();
        controlsRow.setDescriptionPresenter(new LBDescriptionPresenter());
        mPlaybackControlsRow = controlsRow.getPlaybackControlsRow();
        mPlaybackControlsRowTarget = new PicassoPlaybackControlsRowTarget(mPlaybackControlsRow);
        if (mMediaController != null) {
            controlsRow.setMediaController(mMediaController);
        }
        mRowsAdapter = controlsRow.getRowsAdapter();
        setAdapter(mRowsAdapter);
        loadData();
    }

    private void notifyChanged(Action action) {
        controlsRow.notifyChanged(action);
    }

    /**
     * Aims for one update per pixel of progress width, using integer division. A 600000 ms video
     * on a 1920 px view gives 312 ms; a 10000 ms clip gives 5, which is raised to UPDATE_PERIOD,
     * 16.
     */
    private int getUpdatePeriod() {
        if (mPlaybackControlsRow == null) {
            return DEFAULT_UPDATE_PERIOD;
        }
        if (getView() == null || mPlaybackControlsRow.getTotalTime() <= 0 || getView().getWidth() == 0) {
            return DEFAULT_UPDATE_PERIOD;
        } else {
            return Math.max(UPDATE_PERIOD, mPlaybackControlsRow.getTotalTime() / getView().getWidth());
        }
    }

    private void startProgressAutomation() {
        // The null check means a loop that is already running is not started twice; playing-state
        // callbacks call this method repeatedly.
        if (mRunnable == null) {
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // The period is recomputed on each tick, so it follows changes in duration and
                    // view width.
                    int updatePeriod = getUpdatePeriod();
                    int currentPosition = mPlaybackController.getCurrentPosition();
                    long totalTime = mPlaybackControlsRow.getDuration();
                    mPlaybackControlsRow.setCurrentPosition(currentPosition);

                    if (mPlaybackControlsRow != null) {
                        mPlaybackControlsRow.setBufferedProgress(mPlaybackController.calcBufferedTime(currentPosition));
                    }

                    // Each tick reports the duration and the current position to the activity
                    // through action.
                    action("duration", mPlaybackControlsRow.getDuration());
                    action("updateTimer", currentPosition);

                    // The runnable reposts itself; the loop ends only when stopProgressAutomation
                    // removes it.
                    mHandler.postDelayed(this, updatePeriod);
                }
            };
            mHandler.postDelayed(mRunnable, getUpdatePeriod());
        }
    }

    private void stopProgressAutomation() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            // Clearing the field lets a later startProgressAutomation build a new loop.
            mRunnable = null;
        }
    }

    /**
     * Both ids default to 0 when the intent lacks them. A catalog id of 0 makes it fetch the video
     * first and take its category_id. The "newIntent" event also calls this method to reload.
     */
    protected void loadData(){
        video_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.VIDEO, 0);
        catalog_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.CATALOG, 0);

        if(catalog_id == 0){
            ApiVideo.load(video_id, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject object) {
                    // The loaded object must be an ApiPlay, or this cast throws.
                    catalog_id = ((ApiPlay) object).category_id;
                    loadPlaylist();
                }

                @Override
                public void onError(int code) {
                    errorExit();
                }
            });
        } else {
            loadPlaylist();
        }
    }

    protected void loadPlaylist() {
        // The catalogs too, which a start from a recommendation has not loaded yet.
        ApiChannel.loadAll(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] objects) {
                loadPlaylistIntern();
            }

            @Override
            public void onError(int code) {
                errorExit();
            }
        });
    }
    protected void loadPlaylistIntern() {
        // A catalog id that cannot be found returns silently, with no error exit.
        mCatalog = ApiChannel.getCatalogAll(catalog_id);

        if(mCatalog == null){
            return;
        }

        mCatalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] objects) {
                // An empty catalog with children restarts the load on its first child. This
                // repeats down the tree until a catalog has items or has no children. An empty
                // childless catalog has nothing to play and exits with the error.
                if(objects.length == 0){
                    // empty catalog: fall back to its first child catalog
                    ApiCatalog[] children = mCatalog.getChildren();
                    if(children != null && children.length > 0){
                        catalog_id = children[0].id;
                        loadPlaylist();
                        return;
                    }
                    errorExit();
                    return;
                }
                // The array's runtime type must be ApiVideo[], or this cast throws
                // ClassCastException.
                mItems = new ArrayList<ApiVideo>(Arrays.asList((ApiVideo[]) objects));
                // Makes video_id current within the new list; getCurrentItem then supplies its
                // index for updatePlaybackRow.
                mPlaybackController.setPlaylistID(video_id, mItems);
                updatePlaybackRow(mPlaybackController.getCurrentItem());
                addOtherRows();
                mPlaybackController.updateMetadata();
            }

            @Override
            public void onError(int code) {
                errorExit();
            }
        });
    }
    protected void errorExit(){
        // A load that fails after the screen was left has nothing to close.
        if (getActivity() == null) return;
        Toasty.error(getActivity(), "Не удалось загрузить видео",Toast.LENGTH_LONG).show();
        // Finishes the activity 200 ms after showing the error toast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 200);
    }

    /**
     * Row 0 is the controls row. Any second row is removed before a new one is added, so a reload
     * from a new intent or a child catalog replaces the list instead of stacking rows.
     */
    private void addOtherRows() {
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new GlobalPresenter());
        for (ApiVideo item:mItems) {
            listRowAdapter.add(item);
        }
        if (mRowsAdapter.size() > 1) {
            mRowsAdapter.removeItems(1, 1);
        }
        HeaderItem header = new HeaderItem(0, mCatalog.name);
        mRowsAdapter.add(new ListRow(header, listRowAdapter));
    }

    /**
     * index must be valid in mItems, or get throws. It updates the media, title and subtitle of
     * the item already in the row, then resets time and buffer to 0 and gives the player the new
     * duration and movie.
     */
    public void updatePlaybackRow(int index) {
        Log.d(TAG, "updatePlaybackRow index: " +index);
        if (mPlaybackControlsRow.getItem() != null) {
            ApiVideo video = (ApiVideo)mPlaybackControlsRow.getItem();
            controlsRow.setMedia(mItems.get(index));
            video.setTitle(mItems.get(index).getMediaTitle());
            video.setSubtitle(mItems.get(index).getMediaSubtitle());
            controlsRow.getRowsAdapter().notifyArrayItemRangeChanged(0, mRowsAdapter.size());
            int duration = mItems.get(index).duration_in_ms;
            mPlaybackController.setDuration(duration);
            Log.i(TAG, "duration = "+duration);
            mPlaybackControlsRow.setTotalTime(duration);
            mPlaybackControlsRow.setCurrentTime(0);
            mPlaybackControlsRow.setBufferedProgress(0);
            mPlaybackController.setMovie(mItems.get(index));
        } else {
            Log.e(TAG, "mPlaybackControlsRow.getItem is null!");
        }
    }

    /**
     * Refreshes the title, subtitle and total time shown in the row and resets position and
     * buffer. The duration is cast to int, matching the int field on the row.
     */
    private void updateMovieView(String title, String studio, String cardImageUrl, long totalTime) {
        Log.d(TAG, "updateMovieView");
        if (mPlaybackControlsRow.getItem() != null) {
            ApiVideo video = (ApiVideo)mPlaybackControlsRow.getItem();
            video.setTitle(title);
            video.setSubtitle(studio);
        } else {
            Log.e(TAG, "mPlaybackControlsRow.getItem is null!");
        }
        mPlaybackControlsRow.setTotalTime((int) totalTime);
        mPlaybackControlsRow.setCurrentTime(0);
        mPlaybackControlsRow.setBufferedProgress(0);
        mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
    }

    /**
     * State changes are posted to mHandler, which was created in onCreate, so the row updates run
     * on that handler's thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class MediaControllerCallback extends MediaController.Callback {
        @Override
        public void onPlaybackStateChanged(final PlaybackState state) {
            Log.d(TAG, "playback state changed:" + state.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    controlsRow.onPlaybackStateChanged(state);
                    // Only the playing and paused states are passed to the player; a playing state
                    // also makes sure the progress loop is running.
                    if (state.getState() == PlaybackState.STATE_PLAYING) {
                        mPlaybackController.setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
                        startProgressAutomation();
                    } else if (state.getState() == PlaybackState.STATE_PAUSED) {
                        mPlaybackController.setCurrentPlaybackState(PlaybackState.STATE_PAUSED);
                    }
                    // The position from PlaybackState is a long in milliseconds, cast to int for
                    // the row.
                    int currentPos = (int)state.getPosition();
                    mPlaybackControlsRow.setCurrentPosition(currentPos);
                    mPlaybackControlsRow.setBufferedProgress(mPlaybackController.calcBufferedTime(currentPos));
                }
            });
        }

        @Override
        public void onMetadataChanged(final MediaMetadata metadata) {
            Log.d(TAG, "received update of media metadata");
            updateMovieView(metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE),
                    metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE),
                    metadata.getString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI),
                    metadata.getLong(MediaMetadata.METADATA_KEY_DURATION));
            // After a skip the row's favourite and watch-later buttons follow the new video.
            ApiVideo video = get(Integer.parseInt(metadata.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)));
            if (video != null) controlsRow.setMedia(video);
        }
    }

    /**
     * Events are forwarded only when the activity is an EventsManager; otherwise they are dropped.
     */
    protected void action(String name, long position){
        action(name, position, null);
    }

    public void action(String name, long value, Intent intent){
        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).callMain(name, value, intent);
        }
    }

    /**
     * Linear search of the current playlist; the first video with a matching id wins, and null
     * means none.
     */
    protected ApiVideo get(int id){
        for(ApiVideo item : mItems){
            if(item.getId() == id){
                return item;
            }
        }
        return null;
    }

    /**
     * Forwards to the activity in the same way as action.
     */
    @Override
    public void collEvent(String name, long value, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager)getActivity()).callMain(name, value, intent);
        }
    }

    /**
     * Handles events that the activity pushes in; the native_ events supply state on devices
     * without MediaController.
     */
    @Override
    public void onEvent(String name, final long value, Intent intent) {
        switch (name){
            case "native_progress":
                // The value is the position in milliseconds.
                mPlaybackControlsRow.setCurrentPosition(value);
                break;
            case "native_playback_state":
                // on API 21+ state changes arrive through MediaControllerCallback
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) break;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        controlsRow.onPlaybackStateChanged((int)value);
                        if (value == PlaybackState.STATE_PLAYING) {
                            mPlaybackController.setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
                            startProgressAutomation();
                        } else if (value == PlaybackState.STATE_PAUSED) {
                            mPlaybackController.setCurrentPlaybackState(PlaybackState.STATE_PAUSED);
                        }
                    }
                });
                break;
            case "native_metadata":
                // The value is a video id, looked up in the current playlist; unknown ids are
                // ignored.
                ApiVideo video = get((int)value);
                if(video == null) break;
                controlsRow.setMedia(video);
                updateMovieView(video.getMediaTitle(),
                        video.getMediaSubtitle(),
                        video.getCardImageUrl(),
                        video.duration_in_ms);
                break;
            case "newIntent":
                loadData();
                break;
            case "mainClick":
                // Replays a click from the activity: the item is read from the intent's "object"
                // extra, and the row arguments are null, which the listener does not read.
                Presenter.ViewHolder itemViewHolder = GlobalVar.activeViewHolder;
                Serializable item = intent.getSerializableExtra("object");
                if(itemViewClickedListener != null){
                    itemViewClickedListener.onItemClicked(itemViewHolder, item, null, null);
                }
                break;
        }
    }

    /**
     * On a video click it stops playback, makes the clicked video current, refreshes the row,
     * starts playback and moves focus back to the controls row. Devices below API 21 use native
     * events instead of transport controls.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {

            if (item instanceof ApiVideo) {
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getMediaController().getTransportControls().stop();
                } else {
                    action("native_stop", 0);
                }

                ApiVideo video = ((ApiVideo)item);
                // Only the id is passed, so the current playlist is kept and just the position
                // within it changes.
                mPlaybackController.setPlaylistID(video.getId());
                updatePlaybackRow(mPlaybackController.getCurrentItem());
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getMediaController().getTransportControls().play();
                } else{
                    action("native_play", 0);
                }
                setSelectedPosition(0);
            }
        }
    }

    /**
     * Picasso holds targets weakly, so the fragment keeps this one in mPlaybackControlsRowTarget
     * for as long as a load may still be running.
     */
    public class PicassoPlaybackControlsRowTarget implements Target {
        PlaybackControlsRow mPlaybackControlsRow;

        public PicassoPlaybackControlsRowTarget(PlaybackControlsRow playbackControlsRow) {
            mPlaybackControlsRow = playbackControlsRow;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Drawable bitmapDrawable = new BitmapDrawable(sContext.getResources(), bitmap);
            mPlaybackControlsRow.setImageDrawable(bitmapDrawable);
            // The rows are notified so that the new image is drawn.
            mRowsAdapter.notifyArrayItemRangeChanged(0, mRowsAdapter.size());
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            // errorDrawable is null when the request set no error image, which clears the row
            // image.
            mPlaybackControlsRow.setImageDrawable(errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    }
}
