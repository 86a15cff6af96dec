/*
 * Connects a Leanback playback controls row to the activity's MediaController and to the hosting
 * activity's event bus. The constructor gets the transport controls, builds the toggle actions for
 * the secondary row, registers with the current EventsManager activity and starts a 200 ms timer.
 * Playback position flows from the fragment through updateProgress, which repaints the row, can
 * pause for a mid-roll advert and re-posts itself on a Handler. Clicks go through onActionClicked
 * to dispatchAction, which either flips flags stored in GlobalVar or drives the transport
 * controls. Outgoing signals such as progress, hide_controls, play_command, adFinish and settings
 * all leave through action() to the activity's callMain.
 */
package ru.sytario.atvlib.View.player;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.leanback.media.PlaybackControlGlue;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.SparseArrayObjectAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.PlaybackOverlayActivity;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.model.AdvertResult;

/**
 * Implements EventsListener so that the hosting EventsManager activity can reach this glue through
 * the key registered in initEventListener.
 */
public class LBPlaybackControlGlue extends PlaybackControlGlue implements EventsListener {
    private static final String TAG = "PlaybackControlHelper";

    private static final boolean DEBUG = false;

    /**
     * Single-thread scheduler that runs updateTimer; initSchedule shuts down any previous one so
     * that only one timer is active.
     */
    protected ScheduledExecutorService myScheduledExecutorService;

    /**
     * Listener for changes to the media
     */
    private class MediaControllerCallback extends MediaController.Callback {

        /**
         * STATE_NONE is excluded so the progress loop is not started when there is no media, but
         * onStateChanged runs for every state.
         */
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackState state) {
            // Try to start or stop an animation for updating the progress bar
            if (state.getState() != PlaybackState.STATE_NONE) {
                updateProgress();
            }
            // Update the core playback state
            onStateChanged();
        }

        /**
         * The base glue refreshes its metadata first, and then the fragment redraws the media row
         * with the new values.
         */
        @Override
        public void onMetadataChanged(MediaMetadata metadata) {
            // Update the core metadata
            LBPlaybackControlGlue.this.onMetadataChanged();

            // Update the media row
            mFragment.updatePlaybackRow();
        }
    }

    /**
     * Lower bound in ms for the progress refresh interval, which is about one frame at 60 Hz (1000
     * / 60 ≈ 16).
     */
    private static final int UPDATE_PERIOD = 16;
    /**
     * One fast-forward and rewind speed level, passed to the base glue.
     */
    private static final int[] SEEK_SPEEDS = {2};

    /**
     * Supplies the position, duration and buffered position, the view whose width sets the refresh
     * rate, and the activity whose MediaController is used.
     */
    private final LBPlaybackFragment mFragment;

    private MediaController mMediaController;
    private MediaController.TransportControls mTransportControls;

    /**
     * Created in the constructor, so it is bound to the Looper of the constructing thread, and the
     * progress runnable runs there.
     */
    private Handler mHandler;
    /**
     * Null until the first updateProgress call creates it. stopProgressAnimation sets it back to
     * null when playback reaches the end, and the next updateProgress creates it again.
     */
    private Runnable mUpdateProgressRunnable = null;

    /**
     * Art bitmap for the media art Drawable
     */
    Drawable mMediaArt;

    /**
     * hasValidMedia is true only once setPlay has stored this. The title, subtitle, play and
     * advert code read both fields without null checks, so setPlay must run first.
     */
    private ApiPlay mApiPlay;
    private ApiCatalog mApiCatalog;

    /**
     * The item most recently focused in the fragment, recorded by the listener installed in the
     * constructor.
     */
    protected Object selectedItem;

    /**
     * The constructor records selection, registers for events, gets the controller, creates the
     * actions and then starts the timer. The actions must exist before the host attaches the glue,
     * because onCreateControlsRowAndPresenter adds them to the row.
     */
    public LBPlaybackControlGlue(Context context, LBPlaybackFragment fragment) {
        super(context, SEEK_SPEEDS);
        mHandler = new Handler();
        mFragment = fragment;

        mFragment.setOnItemViewSelectedListener(new OnItemViewSelectedListener() {
            @Override
            public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                       RowPresenter.ViewHolder rowViewHolder, Row row) {
                selectedItem = item;
            }
        });

        // The registration key uses mFragment.getId(), so mFragment has to be assigned before this
        // call.
        initEventListener();

        // Below API 21 both mMediaController and mTransportControls stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaController = mFragment.getActivity().getMediaController();
            mTransportControls = mMediaController.getTransportControls();
        }

        // These must exist before onCreateControlsRowAndPresenter runs, since it adds them to the
        // secondary row.
        mSettings = new SettingsAction(context);
        mFavorite = new FavoriteAction(context);
        mQueueAction = new QueueAction(context);

        mWatchAction = new WatchAction(context);

        // Created on every device, but it is added to the row only when the overlay activity
        // reports picture-in-picture support.
        mPipAction = new PlaybackControlsRow.PictureInPictureAction(context);

        initSchedule();
    }

    /**
     * Events addressed to this glue are accepted and ignored.
     */
    @Override
    public void onEvent(String name, long value, Intent data) {
    }

    /**
     * Forwards to the current activity only when it is an EventsManager; otherwise the event is
     * dropped.
     */
    @Override
    public void collEvent(String name, long value, Intent data) {
        if (WinTools.getActivity() instanceof EventsManager) {
            ((EventsManager) WinTools.getActivity()).collEvent(name, value, data);
        }
    }

    /**
     * Convenience form that sends no Intent payload.
     */
    protected void action(String name, long value) {
        action(name, value, null);
    }

    /**
     * Fragment id and a process-wide counter, e.g. id 2131230800 with counter 3 gives
     * "2131230800_3", so two glues on the same fragment still get different keys.
     */
    protected String key;

    protected void initEventListener() {
        // The counter is incremented before it is used, so each instance takes a new suffix.
        EventsListenerObject.nKey++;
        key = mFragment.getId() + "_" + EventsListenerObject.nKey;


        // If the current activity is not an EventsManager, nothing is registered and no events
        // reach this glue.
        if (WinTools.getActivity() instanceof EventsManager) {
            ((EventsManager) WinTools.getActivity()).addFrame(key, this);
        }
    }

    /**
     * Sends name, value and data to the activity's callMain; when the activity is not an
     * EventsManager, it does nothing.
     */
    public void action(String name, long value, Intent data) {
        if (WinTools.getActivity() instanceof EventsManager) {
            ((EventsManager) WinTools.getActivity()).callMain(name, value, data);

        }
    }

    /**
     * Time in ms of the last key press, used to auto-hide the controls. A value of 0 turns the
     * hide check off. It is set by initSchedule and onKey.
     */
    protected long actionTime = 0;

    /**
     * Resetting actionTime here makes the seven-second hide countdown start from the moment the
     * timer is created.
     */
    protected void initSchedule() {
        if (myScheduledExecutorService != null) myScheduledExecutorService.shutdown();


        actionTime = System.currentTimeMillis();

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The first run is after 200 ms, and each later run starts 200 ms after the previous one
        // ends. updateTimer and the actions it sends run on the executor thread, not the UI
        // thread.
        myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    /**
     * Playback position in ms at the last mid-roll advert. It starts at 0, so the first advert
     * comes once position passes five minutes.
     */
    protected int nLastTimer = 0;

    //Timer
    protected void updateTimer() {
        // Once more than 7000 ms have passed since the last key, hide_controls is sent on every
        // tick (about every 200 ms) until a key press resets actionTime. For example, a key at t=0
        // leads to sends from about t=7.2 s.
        if (actionTime > 0 && (System.currentTimeMillis() - actionTime) > 7000) {
            action("hide_controls", 0);
        }
        // Current position in ms, sent on every tick whether or not media is playing.
        action("progress", getCurrentPosition());
    }

    /**
     * Accumulated seek-preview offset in ms; 0 means no preview, and the sign gives the direction.
     * updateProgress skips adverts while it is non-zero.
     */
    protected long nMove = 0;

    /**
     * Every 10 ms the offset's magnitude grows by 100 ms, and the row shows position plus offset,
     * so the preview runs ten times faster than real time. For example, nMove=500 becomes 600,
     * then 700, and so on until something sets it to 0.
     */
    protected void posMove() {
        if (nMove == 0) return;
        // A new Handler is bound to the calling thread's Looper on each step.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked again at run time because nMove may have been set to 0 after this step
                // was scheduled, and that stops the chain.
                if (nMove != 0) {
                    nMove = nMove > 0 ? (nMove + 100) : (nMove - 100);
                    posMove();
                    getControlsRow().setCurrentPosition(nMove + getCurrentPosition());
                }
            }
        }, 10);
    }

    /**
     * Any key resets the inactivity clock, so the controls are not hidden while the user is
     * pressing keys; the base glue still handles the key itself.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        actionTime = System.currentTimeMillis();
        Log.i(TAG, "onKey action:" + event.getAction() + " nPos:" + nMove);
        return super.onKey(view, keyCode, event);
    }

    /**
     * Stores the media and catalog entry, then refreshes metadata. That also updates the toggle
     * states and adds the id to the "history" list.
     */
    public void setPlay(ApiPlay play, ApiCatalog catalog) {
        mApiPlay = play;
        mApiCatalog = catalog;
        onMetadataChanged();
    }


    /**
     * Override this method to provide a different Callback.
     */
    public MediaController.Callback createMediaControllerCallback() {
        return new MediaControllerCallback();
    }

    /**
     * Runs when the glue is attached to its host (setHost), which then shows this row and
     * presenter in the fragment.
     */
    @Override
    protected void onCreateControlsRowAndPresenter() {
        // The base call builds the row, its presenter and the primary actions, so the
        // customizations below must come after it.
        super.onCreateControlsRowAndPresenter();
        PlaybackControlsRowPresenter presenter = getControlsRowPresenter();
        // Context.getColor exists from API 23; older devices go through Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            presenter.setProgressColor(getContext().getColor(R.color.colorPlayback));
        } else {
            presenter.setProgressColor(getContext().getResources().getColor(R.color.colorPlayback));
        }
        // Replaces the secondary-row button presenter with the custom layout, whose label shows
        // only on focus.
        SecondControlButtonPresenterSelector selector = new SecondControlButtonPresenterSelector();
        ArrayObjectAdapter secondaryRowAdapter = new ArrayObjectAdapter(selector);
        getControlsRow().setSecondaryActionsAdapter(secondaryRowAdapter);

        // Taken from the primary adapter by id so that dispatchAction can match these buttons by
        // reference.
        mFastForwardAction = (PlaybackControlsRow.FastForwardAction) getPrimaryActionsAdapter().lookup(ACTION_FAST_FORWARD);
        mRewindAction = (PlaybackControlsRow.RewindAction) getPrimaryActionsAdapter().lookup(ACTION_REWIND);

        // A boolean resource chooses between a single watch toggle and the queue and favorite
        // pair.
        if (WinTools.getActivity().getResources().getBoolean(R.bool.useHistory)) {
            secondaryRowAdapter.add(mWatchAction);
        } else {
            secondaryRowAdapter.add(mQueueAction);
            secondaryRowAdapter.add(mFavorite);
        }
        if (PlaybackOverlayActivity.supportsPictureInPicture(getContext())) {
            secondaryRowAdapter.add(mPipAction);
        }

        // Settings is always added, and always last.
        secondaryRowAdapter.add(mSettings);
    }

    /**
     * The host hands every click on the controls row to the glue.
     */
    @Override
    public void onActionClicked(Action action) {
        // Every click goes to dispatchAction, which falls back to the base handler for actions it
        // does not handle.
        dispatchAction(action);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void enableProgressUpdating(boolean enabled) {
        // Removing pending posts first keeps two update loops from stacking when this is enabled
        // twice in a row.
        mHandler.removeCallbacks(mUpdateProgressRunnable);
        if (enabled) {
            mHandler.post(mUpdateProgressRunnable);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUpdatePeriod() {
        // Aims for one redraw per pixel of progress: total ms divided by view width, with a
        // minimum of 16. For example, 1,800,000 ms over 1920 px gives 937 ms, and 20,000 ms gives
        // 10, raised to 16. It returns 500 when the view is missing or not yet laid out, or the
        // total time is unknown.
        View view = mFragment.getView();
        int totalTime = getControlsRow().getTotalTime();
        if (view == null || totalTime <= 0 || view.getWidth() == 0) {
            return DEFAULT_UPDATE_PERIOD;
        }
        return Math.max(UPDATE_PERIOD, totalTime / view.getWidth());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateProgress() {
        int currentTime = getCurrentPosition();

        // Every five minutes of playback, pause and show an advert
        if ((currentTime - nLastTimer) > 1000 * 60 * 5 && nMove == 0) {
            // Fires when position is more than 300,000 ms past the last trigger and no seek
            // preview is running. For example, last 0 and position 300,001 triggers it, and the
            // next trigger needs more than 600,001.
            nLastTimer = currentTime;

            // Playback is paused for the advert; the destroy callback reports adFinish and
            // resumes.
            mTransportControls.pause();
            AdvertStarter starter = new AdvertStarter();
            starter.Run(5, mApiPlay.getVideo(), mApiCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
                @Override
                public void destroy(AdvertResult result) {
                    action("adFinish", 0);

                    mTransportControls.play();
                }
            });
        }

        // The runnable is created once and calls updateProgress again, which makes the loop
        // continue.
        if (mUpdateProgressRunnable == null)
            mUpdateProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    updateProgress();
                }
            };

        int totaltime = getMediaDuration();
        // Current and buffered positions are both in ms, taken from the fragment.
        getControlsRow().setCurrentPosition(currentTime);
        getControlsRow().setBufferedPosition((int) mFragment.getBufferedPosition());

        // When the duration is known and has been reached, the loop is stopped. Otherwise the
        // total is written again, which also picks up a duration that becomes known later.
        if (totaltime > 0 && totaltime <= currentTime) {
            stopProgressAnimation();
        } else {
            getControlsRow().setTotalTime(totaltime);
        }
        // Ask the Handler to call us back after however long is appropriate
        // for one pixel to be updated.
        mHandler.postDelayed(mUpdateProgressRunnable, getUpdatePeriod());
    }

    /**
     * Fallback refresh interval in ms when the per-pixel period cannot be computed.
     */
    private static final int DEFAULT_UPDATE_PERIOD = 500;

    @Override
    public long getSupportedActions() {
        // Bitmask that makes the base glue create play/pause, skip and seek buttons in the primary
        // row.
        return ACTION_PLAY_PAUSE
                | ACTION_SKIP_TO_PREVIOUS
                | ACTION_SKIP_TO_NEXT
                | ACTION_FAST_FORWARD
                | ACTION_REWIND
                ;
    }

    @Override
    public boolean hasValidMedia() {
        return mApiPlay != null;
    }

    @Override
    public boolean isMediaPlaying() {
        // Buffering, connecting, seeking and skipping also count as playing, so the play/pause
        // button shows pause during them. With no controller or no state, the result is false.
        if (mMediaController != null && mMediaController.getPlaybackState() != null) {
            int state = mMediaController.getPlaybackState().getState();
            return state == PlaybackState.STATE_FAST_FORWARDING
                    || state == PlaybackState.STATE_BUFFERING
                    || state == PlaybackState.STATE_PLAYING
                    || state == PlaybackState.STATE_CONNECTING
                    || state == PlaybackState.STATE_REWINDING
                    || state == PlaybackState.STATE_SKIPPING_TO_NEXT
                    || state == PlaybackState.STATE_SKIPPING_TO_PREVIOUS;
        }
        return false;
    }

    @Override
    public CharSequence getMediaTitle() {
        return mApiPlay.name;
    }

    /**
     * When tp is 2, the parent name is added in front, e.g. "Parent: Name". When tp is 11, the
     * whole subtitle is replaced by the channel name.
     */
    @Override
    public CharSequence getMediaSubtitle() {
        ApiCatalog catalog = mApiCatalog;
        String subtitle = "";

        if (catalog.tp == 2) {
            subtitle += catalog.getParent().name + ": ";
        }
        subtitle += catalog.name;

        if (catalog.tp == 11) {
            subtitle = catalog.getChannel().name;
        }
        return subtitle;
    }

    @Override
    public int getMediaDuration() {
        // A negative duration from the fragment means it is unknown, so the duration_in_ms from
        // the media record is used. A value of 0 is returned as is.
        int duration = (int) mFragment.getDuration();
        if (duration < 0 && mApiPlay != null) {
            duration = mApiPlay.duration_in_ms;
        }
        return duration;
    }

    @Override
    public Drawable getMediaArt() {
        return mMediaArt;
    }

    @Override
    public int getCurrentSpeedId() {
        // Only two speed ids are reported, so fast-forwarding and rewinding also count as normal
        // speed.
        return isMediaPlaying() ? PLAYBACK_SPEED_NORMAL : PLAYBACK_SPEED_PAUSED;
    }


    @Override
    public int getCurrentPosition() {
        return (int) mFragment.getCurrentPosition();
    }

    @Override
    public void play(int speedId) {
        // Returns early if already at the requested speed. Otherwise it sends play_command and
        // starts the pre-roll advert; the transport play call happens only in the advert's destroy
        // callback, so playback starts after the advert ends.
        if (getCurrentSpeedId() == speedId) return;
        action("play_command", 1);
        // Playback resumes once the pre-roll advert has finished
        AdvertStarter starter = new AdvertStarter();
        starter.Run(4, mApiPlay.getVideo(), mApiCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
            @Override
            public void destroy(AdvertResult result) {
                action("adFinish", 0);

                mTransportControls.play();
            }
        });
    }

    @Override
    public void pause() {
        // Pauses at once and sends the same play_command signal that play uses.
        mTransportControls.pause();
        action("play_command", 1);
    }

    @Override
    public void next() {
        mTransportControls.skipToNext();
    }

    @Override
    public void previous() {
        mTransportControls.skipToPrevious();
    }

    private SettingsAction mSettings;
    private FavoriteAction mFavorite;

    private WatchAction mWatchAction;

    private QueueAction mQueueAction;

    @Override
    protected void onMetadataChanged() {
        if (mFragment.getActivity() == null) {
            return;
        }
        // The metadata is read from the activity's controller and is used below only for the total
        // duration.
        MediaMetadata metadata = mFragment.getActivity().getMediaController().getMetadata();

        if (mApiPlay != null) {
            ApiPlay play = mApiPlay;
            // Each toggle shows whether the play id is in its own stored list ("fav", "watch",
            // "next").
            mFavorite.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(play.id)));

            mWatchAction.setState(GlobalVar.GlobalVars().isFav("watch", String.valueOf(play.id)));

            mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(play.id)));

            // Every metadata refresh for a play adds its id to "history".
            GlobalVar.GlobalVars().addFav("history", String.valueOf(play.id));

            int duration = (int) metadata.getLong(MediaMetadata.METADATA_KEY_DURATION);

            // The duration comes from the metadata's duration key, not from the fragment.
            getControlsRow().setTotalTime(duration);

            // Without these notifications the row would keep drawing the old icons.
            notifyActionChanged(mFavorite);

            notifyActionChanged(mWatchAction);

            notifyActionChanged(mQueueAction);
        }

        // The base refresh runs last, after the toggle states and total time are set.
        super.onMetadataChanged();
    }

    protected void showSettings() {
        // Pauses only where transport controls exist, then asks the activity to show settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTransportControls.pause();
        }

        action("settings", 0, null);
    }

    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;

    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;

    private PlaybackControlsRow.PictureInPictureAction mPipAction;

    /**
     * Any MultiAction first moves to its next index and is redrawn. The toggles then flip their
     * stored flag and set their index from the store again, so the icon matches storage.
     * Fast-forward, rewind and settings are handled here. PiP is matched by id, and anything left
     * over goes to the base handler.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public void dispatchAction(Action action) {

        if (action instanceof PlaybackControlsRow.MultiAction) {
            PlaybackControlsRow.MultiAction multiAction = (PlaybackControlsRow.MultiAction) action;
            multiAction.nextIndex();
            notifyActionChanged(multiAction);
        }

        // Matched by reference: all three toggle actions use the same id resource, so ids cannot
        // tell them apart.
        if (action == mFavorite) {
            GlobalVar.GlobalVars().toggleFav("fav", String.valueOf(mApiPlay.getId()));
            mFavorite.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(mApiPlay.getId())));
        }

        if (action == mWatchAction) {
            GlobalVar.GlobalVars().toggleFav("Watch", String.valueOf(mApiPlay.getId()));
            mWatchAction.setState(GlobalVar.GlobalVars().isFav("Watch", String.valueOf(mApiPlay.getId())));
        }

        if (action == mQueueAction) {
            GlobalVar.GlobalVars().toggleFav("next", String.valueOf(mApiPlay.getId()));
            mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(mApiPlay.getId())));
        }

        // Fast-forward and rewind go straight to the transport controls instead of the base glue's
        // speed handling.
        if (action == mFastForwardAction) {
            mTransportControls.fastForward();
        } else if (action == mRewindAction) {
            mTransportControls.rewind();
        } else if (action == mSettings) {
            showSettings();
        } else if (action.getId() == mPipAction.getId()) {
            ((Activity) getContext()).enterPictureInPictureMode();
        } else {
            super.onActionClicked(action);
        }
    }

    /**
     * Looks for the action in the primary row first, then the secondary row, and redraws that one
     * item. If it is in neither row, nothing happens.
     */
    private void notifyActionChanged(PlaybackControlsRow.MultiAction action) {
        int index;
        index = getPrimaryActionsAdapter().indexOf(action);
        if (index >= 0) {
            getPrimaryActionsAdapter().notifyArrayItemRangeChanged(index, 1);
        } else {
            index = getSecondaryActionsAdapter().indexOf(action);
            if (index >= 0) {
                getSecondaryActionsAdapter().notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    /**
     * Stops the progress loop and clears the runnable, so the next updateProgress creates a new
     * one.
     */
    private void stopProgressAnimation() {
        if (mHandler != null && mUpdateProgressRunnable != null) {
            mHandler.removeCallbacks(mUpdateProgressRunnable);
            mUpdateProgressRunnable = null;
        }
    }

    /**
     * This cast relies on the base glue using a SparseArrayObjectAdapter, keyed by action id, for
     * the primary actions.
     */
    private SparseArrayObjectAdapter getPrimaryActionsAdapter() {
        return (SparseArrayObjectAdapter)
                getControlsRow().getPrimaryActionsAdapter();
    }

    /**
     * Returns the ArrayObjectAdapter installed in onCreateControlsRowAndPresenter.
     */
    private ArrayObjectAdapter getSecondaryActionsAdapter() {
        return (ArrayObjectAdapter)
                getControlsRow().getSecondaryActionsAdapter();
    }

    /**
     * Two-state toggle: index 0 (OFF) is the outline icon and index 1 (ON) is the filled one, with
     * labels at the same indexes.
     */
    public static class FavoriteAction extends PlaybackControlsRow.MultiAction {
        public static int OFF = 0;
        public static int ON = 1;

        public FavoriteAction(Context context) {
            super(R.string.playback_favorite);
            // The cast requires the resource to decode as a bitmap drawable; any other kind throws
            // ClassCastException.
            BitmapDrawable offDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_favorite_border_white_48dp);
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = offDrawable;
            drawables[ON] = context.getResources()
                    .getDrawable(R.drawable.ic_favorite_white_48dp);
            setDrawables(drawables);
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_favorite);
            labels[ON] = context.getString(R.string.playback_favorite_on);
            setLabels(labels);
            setLabel1(labels[OFF]);
            setLabel2(labels[ON]);
            setSecondaryLabels(labels);
            setLabel1(labels[OFF]);
        }

        /**
         * true maps to index ON and false to OFF.
         */
        public void setState(boolean state) {
            setIndex(state ? ON : OFF);
        }
    }

    /**
     * Two-state queue toggle with add and remove icons; only the per-state labels are set.
     */
    public static class QueueAction extends PlaybackControlsRow.MultiAction {
        public static int OFF = 0;
        public static int ON = 1;

        public QueueAction(Context context) {
            super(R.string.playback_favorite);
            BitmapDrawable offDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_add_to_queue_white_48dp);

            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = offDrawable;
            drawables[ON] = context.getResources()
                    .getDrawable(R.drawable.ic_remove_from_queue_white_48dp);
            setDrawables(drawables);
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_queue);
            labels[ON] = context.getString(R.string.playback_queue_on);
            setLabels(labels);
        }

        public void setState(boolean state) {
            setIndex(state ? ON : OFF);
        }
    }

    /**
     * Two-state watch toggle, built the same way as FavoriteAction with its own icons and labels.
     */
    public static class WatchAction extends PlaybackControlsRow.MultiAction {
        public static int OFF = 0;
        public static int ON = 1;

        public WatchAction(Context context) {
            super(R.string.playback_favorite);
            BitmapDrawable offDrawable = (BitmapDrawable) context.getResources()
                    .getDrawable(R.drawable.ic_add_circle_outline_white_48dp);
            Drawable[] drawables = new Drawable[2];
            drawables[OFF] = offDrawable;
            drawables[ON] = context.getResources()
                    .getDrawable(R.drawable.ic_remove_circle_outline_white_48dp);
            setDrawables(drawables);
            String[] labels = new String[drawables.length];
            labels[OFF] = context.getString(R.string.playback_watch);
            labels[ON] = context.getString(R.string.playback_watch_on);
            setLabels(labels);
            setLabel1(labels[OFF]);
            setLabel2(labels[ON]);
            setSecondaryLabels(labels);
            setLabel1(labels[OFF]);
        }

        public void setState(boolean state) {
            setIndex(state ? ON : OFF);
        }
    }

    /**
     * Custom action class for the Settings button.
     */
    public static class SettingsAction extends Action {
        /**
         * Create a new SettingsAction.
         */
        public SettingsAction(Context context) {
            super(R.string.playback_settings);
            setIcon(context.getResources().getDrawable(R.drawable.ic_settings_white_48dp));
            setLabel1(context.getString(R.string.playback_settings));
        }

        /**
         * Reads one icon from the Leanback theme's playback icon set. It returns null when the
         * theme does not define the attribute, and recycles the TypedArray after the read.
         */
        static Drawable getStyledDrawable(Context context, int index) {
            TypedValue outValue = new TypedValue();
            boolean found = context.getTheme().resolveAttribute(
                    androidx.leanback.R.attr.playbackControlsActionIcons, outValue, false);
            if (!found) {
                return null;
            }
            TypedArray drawables = context.getTheme().obtainStyledAttributes(outValue.data,
                    androidx.leanback.R.styleable.lbPlaybackControlsActionIcons);
            Drawable drawable = drawables.getDrawable(index);
            drawables.recycle();
            return drawable;
        }
    }

    /**
     * Keeps the standard primary presenter and replaces only the secondary one.
     */
    static class SecondControlButtonPresenterSelector extends ControlButtonPresenterSelector {

        private final Presenter mSecondaryPresenter = new SecondControlButtonPresenter
                (R.layout.playback_button);

        @Override
        public Presenter getSecondaryPresenter() {
            return mSecondaryPresenter;
        }

        /**
         * Inflates the given layout, which must contain icon, label and button views.
         */
        static class SecondControlButtonPresenter extends Presenter {

            private int mLayoutResourceId;

            SecondControlButtonPresenter(int layoutResourceId) {
                mLayoutResourceId = layoutResourceId;
            }

            /**
             * The label is visible only while the button has focus.
             */
            static class ViewHolder extends Presenter.ViewHolder {
                ImageView mIcon;
                TextView mLabel;
                View mFocusableView;

                public ViewHolder(View view) {
                    super(view);
                    mIcon = view.findViewById(R.id.icon);
                    mLabel = view.findViewById(R.id.label);
                    mFocusableView = view.findViewById(R.id.button);

                    mFocusableView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            mLabel.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                        }
                    });
                }
            }

            @Override
            public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutResourceId,
                        parent, false);
                return new ViewHolder(view);
            }

            @Override
            public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
                Action action = (Action) item;
                ViewHolder vh = (ViewHolder) viewHolder;
                vh.mIcon.setImageDrawable(action.getIcon());
                if (vh.mLabel != null) {
                    vh.mLabel.setText(action.getLabel1());
                }
                // label2 is preferred for the description. The accessibility event is sent only
                // when the description changes, so rebinding the same action is not announced
                // again.
                CharSequence contentDescription = !TextUtils.isEmpty(action.getLabel2())
                        ? action.getLabel2() : action.getLabel1();
                if (!TextUtils.equals(vh.mFocusableView.getContentDescription(), contentDescription)) {
                    vh.mFocusableView.setContentDescription(contentDescription);
                    vh.mFocusableView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            }

            @Override
            public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
                ViewHolder vh = (ViewHolder) viewHolder;
                // Clears the icon, label and description so a recycled view shows nothing from its
                // last action.
                vh.mIcon.setImageDrawable(null);
                if (vh.mLabel != null) {
                    vh.mLabel.setText(null);
                }
                vh.mFocusableView.setContentDescription(null);
            }

            @Override
            public void setOnClickListener(Presenter.ViewHolder viewHolder, View.OnClickListener listener) {
                ViewHolder vh = (ViewHolder) viewHolder;
                // The click listener goes on the focusable button view, not the root view.
                vh.mFocusableView.setOnClickListener(listener);
            }
        }
    }
}
