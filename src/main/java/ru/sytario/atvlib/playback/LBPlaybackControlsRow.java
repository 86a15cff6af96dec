package ru.sytario.atvlib.playback;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.ControlButtonPresenterSelector;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnActionClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;

import ru.sytario.atvlib.View.player.LBPlaybackControlGlue;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;

/**
 * The controls row of LBPlaybackControls with its presenter and the rows adapter it heads. The
 * row's item is a placeholder video whose title and subtitle the fragment writes. Transport
 * buttons go to the media controller, or as "native_*" events to the activity when there is none
 * (before API 21). Favourite and watch-later toggle the current video in the "fav" and "next"
 * lists of the profile; settings sends "settings" to the activity.
 */
public class LBPlaybackControlsRow {

    protected Context mContext;
    protected Presenter mDescriptionPresenter;
    protected PlaybackControlsRow mPlaybackControlsRow;
    protected ArrayObjectAdapter mPrimaryActionsAdapter;
    protected ArrayObjectAdapter mSecondaryActionsAdapter;
    protected ArrayObjectAdapter mRowsAdapter;
    protected MediaController mMediaController;
    protected ApiVideo mMedia;

    protected PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    protected PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    protected PlaybackControlsRow.SkipNextAction mSkipNextAction;
    protected PlaybackControlsRow.RewindAction mRewindAction;
    protected PlaybackControlsRow.FastForwardAction mFastForwardAction;
    protected LBPlaybackControlGlue.FavoriteAction mFavoriteAction;
    protected LBPlaybackControlGlue.QueueAction mQueueAction;
    protected LBPlaybackControlGlue.SettingsAction mSettingsAction;

    /**
     * Built in the fragment's onCreate, so the actions take their icons from the window WinTools
     * holds (the playback activity registers itself before its layout).
     */
    public LBPlaybackControlsRow() {
        mContext = WinTools.getContext();

        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(mContext);
        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(mContext);
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(mContext);
        mRewindAction = new PlaybackControlsRow.RewindAction(mContext);
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(mContext);
        mFavoriteAction = new LBPlaybackControlGlue.FavoriteAction(mContext);
        mQueueAction = new LBPlaybackControlGlue.QueueAction(mContext);
        mSettingsAction = new LBPlaybackControlGlue.SettingsAction(mContext);

        mPrimaryActionsAdapter = new ArrayObjectAdapter(new ControlButtonPresenterSelector());
        mPrimaryActionsAdapter.add(mSkipPreviousAction);
        mPrimaryActionsAdapter.add(mRewindAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(mFastForwardAction);
        mPrimaryActionsAdapter.add(mSkipNextAction);

        mSecondaryActionsAdapter = new ArrayObjectAdapter(new ControlButtonPresenterSelector());
        mSecondaryActionsAdapter.add(mFavoriteAction);
        mSecondaryActionsAdapter.add(mQueueAction);
        mSecondaryActionsAdapter.add(mSettingsAction);

        mPlaybackControlsRow = new PlaybackControlsRow(new ApiVideo());
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);
        mPlaybackControlsRow.setSecondaryActionsAdapter(mSecondaryActionsAdapter);
    }

    public void setDescriptionPresenter(Presenter descriptionPresenter) {
        mDescriptionPresenter = descriptionPresenter;
    }

    public PlaybackControlsRow getPlaybackControlsRow() {
        return mPlaybackControlsRow;
    }

    public void setMediaController(MediaController mediaController) {
        mMediaController = mediaController;
    }

    /**
     * Row 0 is the controls row, drawn with the description presenter set before the first call;
     * list rows added after it get a ListRowPresenter.
     */
    public ArrayObjectAdapter getRowsAdapter() {
        if (mRowsAdapter == null) {
            PlaybackControlsRowPresenter presenter = new PlaybackControlsRowPresenter(mDescriptionPresenter);
            presenter.setSecondaryActionsHidden(false);
            presenter.setOnActionClickedListener(new OnActionClickedListener() {
                @Override
                public void onActionClicked(Action action) {
                    dispatchAction(action);
                }
            });
            ClassPresenterSelector selector = new ClassPresenterSelector();
            selector.addClassPresenter(PlaybackControlsRow.class, presenter);
            selector.addClassPresenter(ListRow.class, new ListRowPresenter());
            mRowsAdapter = new ArrayObjectAdapter(selector);
            mRowsAdapter.add(mPlaybackControlsRow);
        }
        return mRowsAdapter;
    }

    /**
     * The video now playing: the favourite and watch-later buttons show and toggle its state.
     */
    public void setMedia(ApiVideo video) {
        mMedia = video;
        mFavoriteAction.setState(GlobalVar.GlobalVars().isFav("fav", String.valueOf(video.getId())));
        mQueueAction.setState(GlobalVar.GlobalVars().isFav("next", String.valueOf(video.getId())));
        notifyChanged(mFavoriteAction);
        notifyChanged(mQueueAction);
    }

    public void onPlaybackStateChanged(PlaybackState state) {
        onPlaybackStateChanged(state.getState());
    }

    /**
     * While playing, the play/pause button offers pause; in every other state it offers play.
     */
    public void onPlaybackStateChanged(int state) {
        mPlayPauseAction.setIndex(state == PlaybackState.STATE_PLAYING
                ? PlaybackControlsRow.PlayPauseAction.INDEX_PAUSE : PlaybackControlsRow.PlayPauseAction.INDEX_PLAY);
        notifyChanged(mPlayPauseAction);
    }

    public void notifyChanged(Action action) {
        ArrayObjectAdapter adapter = mPrimaryActionsAdapter.indexOf(action) >= 0 ? mPrimaryActionsAdapter : mSecondaryActionsAdapter;
        int index = adapter.indexOf(action);
        if (index >= 0) {
            adapter.notifyArrayItemRangeChanged(index, 1);
        }
    }

    protected void dispatchAction(Action action) {
        MediaController.TransportControls controls = mMediaController == null ? null : mMediaController.getTransportControls();
        if (action == mPlayPauseAction) {
            boolean play = mPlayPauseAction.getIndex() == PlaybackControlsRow.PlayPauseAction.INDEX_PLAY;
            if (controls == null) {
                action(play ? "native_play" : "native_pause");
            } else if (play) {
                controls.play();
            } else {
                controls.pause();
            }
        } else if (action == mSkipNextAction) {
            if (controls == null) action("native_next"); else controls.skipToNext();
        } else if (action == mSkipPreviousAction) {
            if (controls == null) action("native_previous"); else controls.skipToPrevious();
        } else if (action == mFastForwardAction) {
            if (controls == null) action("native_fastForward"); else controls.fastForward();
        } else if (action == mRewindAction) {
            if (controls == null) action("native_rewind"); else controls.rewind();
        } else if (action == mFavoriteAction && mMedia != null) {
            GlobalVar.GlobalVars().toggleFav("fav", String.valueOf(mMedia.getId()));
            setMedia(mMedia);
        } else if (action == mQueueAction && mMedia != null) {
            GlobalVar.GlobalVars().toggleFav("next", String.valueOf(mMedia.getId()));
            setMedia(mMedia);
        } else if (action == mSettingsAction) {
            // Paused first; a quality change in settings restarts at the same position.
            if (controls == null) action("native_pause"); else controls.pause();
            action("settings");
        }
    }

    protected void action(String name) {
        GlobalVar.GlobalVars().action(name, 0);
    }
}
