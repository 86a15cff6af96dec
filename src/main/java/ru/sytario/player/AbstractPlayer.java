/*
 * Drives video playback of a playlist of ApiVideo items and publishes its state to a MediaSession
 * on Android 5.0 and later, or to PlayerCallbacks on older versions. Subclasses supply the actual
 * decoder through the abstract start, pause, resume, seekTo and getCurrentPosition methods and
 * install their listeners in setupCallbacks. A skip or media-id request picks an index in mItems,
 * setMovie loads its ApiPlay asynchronously, and onLoadMedia hands the URL to setVideoPath.
 * mCurrentPlaybackState is shared with the subclass listeners, which read it to decide whether to
 * start once the media is prepared.
 */
package ru.sytario.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.RequiresApi;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;

public abstract class AbstractPlayer implements EventsListener
{
    /** Tag for logging */
    private static final String TAG = AbstractPlayer.class.getSimpleName();

    /**
     * Also used as the session tag passed to the MediaSession constructor.
     */
    private static String MEDIA_SESSION_TAG = AbstractPlayer.class.getSimpleName();

    public static final int MSG_STOP = 0;
    public static final int MSG_PAUSE = 1;
    public static final int MSG_PLAY = 2;
    public static final int MSG_REWIND = 3;
    public static final int MSG_SKIP_TO_PREVIOUS = 4;
    public static final int MSG_SKIP_TO_NEXT = 5;
    public static final int MSG_FAST_FORWARD = 6;
    public static final int MSG_SET_RATING = 7;
    public static final int MSG_SEEK_TO = 8;
    public static final int MSG_PLAY_PAUSE = 9;
    public static final int MSG_PLAY_FROM_MEDIA_ID = 10;
    public static final int MSG_PLAY_FROM_SEARCH = 11;
    public static final int MSG_SKIP_TO_QUEUE_ITEM = 12;

    /**
     * Holds PlaybackState.STATE_* values; the initial 0 is STATE_NONE, which makes the first
     * playPause call install the subclass callbacks.
     */
    protected int mCurrentPlaybackState = 0;

    private Activity mActivity;
    /**
     * -1 means no duration is known yet, and fastForward does nothing in that state; setVideoPath
     * replaces it with the loaded item's duration or 0.
     */
    private long mDuration = -1;
    private int mPosition = 0;

    private int mCurrentItem;

    /**
     * Static, so every player instance reads and replaces the same playlist.
     */
    private static ArrayList<ApiVideo> mItems;

    protected PlayerCallbacks mPlayerCallbacks;
    private MediaSessionCallback mMediaSessionCallback;
    protected String videoUrl;
    protected ApiPlay mApiPlay;
    private long mStartTimeMillis;
    private MediaSession mSession;

    public int getCurrentPlaybackState() {
        return mCurrentPlaybackState;
    }

    /**
     * Goes through the callbacks so listeners see each change; the subclass listeners that write
     * the field directly skip this notification.
     */
    public void setCurrentPlaybackState(int state) {
        mCurrentPlaybackState = state;
        if (mPlayerCallbacks != null) {
            mPlayerCallbacks.onStateChange(mApiPlay, mCurrentPlaybackState);
        }
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setPlaylist(int position, ArrayList<ApiVideo> items) {
        this.mCurrentItem = position;
        mItems = items;
        if (mItems == null) {
            Log.e(TAG, "mItems null!!");
        }
    }

    public void setPlaylistID(int position, ArrayList<ApiVideo> items) {
        mItems = items;
        if (mItems == null) {
            Log.e(TAG, "mItems null!!");
        }

        setPlaylistID(position);
    }

    /**
     * Treats the argument as a video id, not a list index, and falls back to item 0 when no id
     * matches; mItems must already be set. For ids [7, 12, 30] and argument 12 the loop leaves
     * mCurrentItem at 1.
     */
    public void setPlaylistID(int index) {
        mCurrentItem = 0;      // default value
        int pos = -1;
        for (ApiVideo apiVideo : mItems) {
            pos++;
            if (apiVideo.getId() == index) {
                mCurrentItem = pos;
                break;
            }
        }
    }

    /**
     * Runs at most once per instance and only on API 21+, so on older devices mSession stays null
     * and state and metadata go to PlayerCallbacks instead. The session handles media buttons and
     * transport controls, relaunches the activity's own intent when tapped, and its controller is
     * attached to the activity so key events reach MediaSessionCallback.
     */
    private void createMediaSession(Activity activity) {
        if (mSession == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSession = new MediaSession(activity, MEDIA_SESSION_TAG);
            mMediaSessionCallback = new MediaSessionCallback();
            mSession.setCallback(mMediaSessionCallback);
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mSession.setActive(true);
            Intent notificationIntent = new Intent(mActivity.getIntent());
            PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (mSession!=null) {
                mSession.setSessionActivity(pendingIntent);
            }
            activity.setMediaController(new MediaController(activity, mSession.getSessionToken()));
        }
    }

    public MediaSessionCallback getMediaSessionCallback() {
        return mMediaSessionCallback;
    }

    public AbstractPlayer(Activity activity) {
        mActivity = activity;
        createMediaSession(mActivity);
    }

    public AbstractPlayer(Activity activity, int position, ArrayList<ApiVideo> items) {
        this.mActivity = activity;
        setPlaylist(position, items);
        createMediaSession(mActivity);
    }

    public void setVideoPath(String url, int msec) {
        // The new item's duration first, so the position is clamped to it.
        mDuration = mApiPlay == null ? 0 : mApiPlay.duration_in_ms;
        setPosition(msec);
        mStartTimeMillis = msec;

        Log.i(TAG, "play url:" + url);

        videoUrl = url;
    }

    /**
     * Clamps into the range 0 to mDuration: with mDuration 60000, 75000 becomes 60000 and -500
     * becomes 0. The start timestamp is reset on every call.
     */
    public void setPosition(int position) {

        if (position > mDuration) {
            Log.d(TAG, "position: "+position + ", mDuration: " + mDuration);
            mPosition = (int)mDuration;
        } else if (position < 0) {
            mPosition = 0;
            mStartTimeMillis = System.currentTimeMillis();
        } else {
            mPosition = position;
        }
        mStartTimeMillis = System.currentTimeMillis();
        Log.d(TAG, "position set to "+mPosition );
    }

    public int getPosition() {
        return mPosition;
    }

    /**
     * Collapses the state to two values: anything other than paused or none, including buffering,
     * is reported as playing.
     */
    protected void updatePlaybackState() {
        int state =mCurrentPlaybackState != PlaybackState.STATE_PAUSED && mCurrentPlaybackState != PlaybackState.STATE_NONE ?
                PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder()
                    .setActions(getAvailableActions());
            stateBuilder.setState(state, getCurrentPosition(), 1.0f);

            // On API 21+ the session must already exist, which createMediaSession has ensured in
            // the constructor.
            mSession.setPlaybackState(stateBuilder.build());
        } else {
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onPlaybackState(state);
            }
        }
    }

    /**
     * Advertises the same fixed set of transport actions whatever the current state or playlist
     * position.
     */
    private long getAvailableActions() {
        long actions = PlaybackState.ACTION_PLAY_PAUSE |
                PlaybackState.ACTION_PLAY |
                PlaybackState.ACTION_PAUSE |
                PlaybackState.ACTION_SKIP_TO_NEXT |
                PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                PlaybackState.ACTION_FAST_FORWARD |
                PlaybackState.ACTION_REWIND |
                PlaybackState.ACTION_PLAY_FROM_SEARCH |
                PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;

        return actions;
    }

    /**
     * Estimates how far playback is buffered by taking the buffer percentage of the remaining
     * time. With curTime 100000, mDuration 600000 and 50 percent: 100000 + (500000 * 50) / 100 =
     * 350000.
     */
    public int calcBufferedTime(int curTime){
        return curTime + ((int) ((mDuration - curTime) * getBufferPercentage()) / 100);
    }

    public abstract int getBufferPercentage();

    public int getCurrentItem() {
        return mCurrentItem;
    }


    public void setCurrentItem(int position) {
        Log.v(TAG, "setCurrentItem: " + position);
        mCurrentItem = position;
    }

    /**
     * Reads the item at mCurrentItem, so the index must be in range of mItems before this is
     * called.
     */
    public void updateMetadata() {

        Log.i(TAG, "updateMetadata: getCurrentItem" + getCurrentItem());
        ApiVideo movie = mItems.get(getCurrentItem());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateMetadata(movie);
        } else {
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onMetadata(movie);
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void updateMetadata(final ApiVideo track) {
        final MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();

        // To provide most control over how an item is displayed set the
        // display fields in the metadata
        track.getTitle().replace("_", " -");
        // The media id is the decimal form of the video id, the same form onPlayFromMediaId
        // compares against.
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, Long.toString(track.getId()));
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, track.getMediaTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, track.getMediaSubtitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, track.getDescription());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, track.getCardImageUrl());

        // And at minimum the title and artist for legacy support
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, track.duration_in_ms);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, track.getMediaTitle());
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, track.getMediaSubtitle());

        if (mActivity!=null && !mActivity.isDestroyed()) {
            // For notifications/lockscreen etc. Set the large bitmap in the metadata.
            Glide.with(mActivity)
                    .load(Uri.parse(track.getCardImageUrl()))
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(500, 500) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                            mSession.setMetadata(metadataBuilder.build());
                        }
                    });
        }
    }

    public void releaseMediaSession() {
        if (mSession!=null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSession.release();
        }
    }

    protected abstract void setupCallbacks();

    /**
     * Installs the subclass listeners on the first call, while the state is still none. Returns
     * early when the requested state already holds, so repeated play or pause requests cause no
     * side effects and publish no new state.
     */
    public void playPause(boolean play) {
        if (mCurrentPlaybackState == PlaybackState.STATE_NONE) {
            setupCallbacks();
        }
        if (play) {
            Log.d(TAG, "playPause: play");
            if (mCurrentPlaybackState == PlaybackState.STATE_PLAYING) {
                return;
            }
            // The state is set before start so the subclass prepared listeners, which only start
            // when the state is playing, see it.
            setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
            start();
            mStartTimeMillis = System.currentTimeMillis();
        } else {
            Log.d(TAG, "playPause: pause");

            if (mCurrentPlaybackState == PlaybackState.STATE_PAUSED) {
                return; // already paused
            }
            setCurrentPlaybackState(PlaybackState.STATE_PAUSED);
            // Saves the current position before pausing so getPosition reflects where playback
            // stopped.
            setPosition(getCurrentPosition());
            pause();
        }
        updatePlaybackState();
    }


    /**
     * Jumps by one twentieth of the duration: with 600000 ms the step is 30000 ms. setPosition
     * clamps the target to the duration before seeking.
     */
    public void fastForward() {
        if (mDuration != -1) {
            setPosition(getCurrentPosition() + Math.round(getDuration() / 20));
            seekTo(mPosition);
        }
    }

    public void rewind() {
        // Unlike fastForward there is no unknown-duration check; with mDuration -1 the step rounds
        // to 0 and setPosition clamps the target.
        setPosition(getCurrentPosition() - Math.round(getDuration() / 20));
        seekTo(mPosition);
    }

    public abstract void seekTo(int position);

    public abstract int getCurrentPosition();

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class MediaSessionCallback extends MediaSession.Callback {

        @Override
        public void onPlay() {
            // At position 0 the full playPause path runs, including installing callbacks on the
            // first call; otherwise play resumes from where playback stopped.
            if (getCurrentPosition() == 0) {
                playPause(true);
            } else {
                play();
            }
        }

        @Override
        public void onPause() {
            playPause(false);
        }

        @Override
        public void onSkipToNext() {
            skipToNext();
        }

        @Override
        public void onSkipToPrevious() {
            skipToPrevious();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {

            // mediaId is the video id that updateMetadata publishes; an id not in mItems plays
            // nothing.
            ApiVideo movie = null;
            for (int i = 0; i < mItems.size() && movie == null; i++) {
                if (Long.toString(mItems.get(i).getId()).equals(mediaId)) {
                    mCurrentItem = i;
                    movie = mItems.get(i);
                }
            }

            if (movie != null) {
                setMovie(movie);
                updateMetadata();
                // Passes the current playing flag, so the new item keeps the play or pause state;
                // playPause returns without change when that state already holds.
                playPause(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
            }
        }

        @Override
        public void onSeekTo(long position) {

            // Seeks to the clamped mPosition rather than the raw request, so out-of-range
            // positions land on 0 or the duration.
            setPosition((int) position);
            seekTo(mPosition);
            updatePlaybackState();
        }

        @Override
        public void onFastForward() {
            fastForward();
        }

        @Override
        public void onRewind() {
            rewind();
        }
    }

    /**
     * Wraps around: from the last index it goes back to 0. Loading is asynchronous, so the new URL
     * reaches setVideoPath only when setMovie's loader answers.
     */
    public void skipToNext() {

        mCurrentItem = mCurrentItem + 1;
        if (mCurrentItem >= mItems.size()) {
            mCurrentItem = 0;
        }
        Log.d(TAG, "onSkipToNext: " + mCurrentItem);

        ApiVideo movie = mItems.get(mCurrentItem);

        if (movie != null) {

            setMovie(movie);
            updateMetadata();
            playPause(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);

        } else {
            Log.e(TAG, "onSkipToNext movie is null!");
        }
    }

    public void skipToPrevious() {

        // Wraps from index 0 to the last item; for a 5-item list that is index 4.
        mCurrentItem = mCurrentItem - 1;
        if (mCurrentItem < 0) {
            mCurrentItem = mItems.size()-1;
        }

        ApiVideo movie = mItems.get(mCurrentItem);
        if (movie != null) {
            setMovie(movie);
            updateMetadata();
            playPause(mCurrentPlaybackState == PlaybackState.STATE_PLAYING);
        } else {
            Log.e(TAG, "onSkipToPrevious movie is null!");
        }
    }

    /**
     * Asynchronous: the result arrives through onLoadMedia, or as onError with reason 1 when the
     * load fails, reported against the previous mApiPlay.
     */
    public void setMovie(final ApiVideo video) {
        video.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject webData) {
                onLoadMedia((ApiPlay) webData);
            }

            @Override
            public void onError(int errorType) {
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onError(mApiPlay, 1);
                }
            }
        });
    }

    /**
     * Always replaces mApiPlay and reports onInit; the URL is passed to the decoder only when svod
     * is not 1.
     */
    protected void onLoadMedia(ApiPlay data) {
        mApiPlay = data;

        if (mPlayerCallbacks != null) {
            mPlayerCallbacks.onInit(mApiPlay);
        }

        if (mApiPlay.svod != 1) {
            setVideoPath(data.url(), 0);
        }
    }

    /**
     * Writes the playing state directly, without notifying callbacks, so the subclass prepared
     * listener starts playback once the reloaded source is ready.
     */
    public void restartPlayback(int msec) {
        mCurrentPlaybackState = PlaybackState.STATE_PLAYING;
        if (mApiPlay!=null ) {
            setVideoPath(mApiPlay.url(), msec);
        }

    }

    public void setPlayerCallbacks(PlayerCallbacks callbacks) {
        mPlayerCallbacks = callbacks;
    }

    public void finishPlayback() {
        releaseMediaSession();
    }

    /**
     * With callbacks set, resuming is left to the callback, which learns whether this is the first
     * run from position 0; without callbacks the subclass resumes directly.
     */
    protected void play() {

        if (mPlayerCallbacks != null) {
            mPlayerCallbacks.onResume(mApiPlay, getCurrentPosition() == 0);
        } else {
            resume();
        }
        updatePlaybackState();
    }

    /**
     * Receives player events; the error reasons passed in the shown code are 1 for a failed item
     * load, 2 for a decoder error and 3 for a data source that could not be set.
     */
    public interface PlayerCallbacks {
        void onInitPlayer(ApiPlay data);

        void onInit(ApiPlay data);

        void onStateChange(ApiPlay data, int state);

        void onResume(ApiPlay data, boolean isFirstRun);

        void onCompletion(ApiPlay data);

        void onPause(ApiPlay data);

        void onProgress(ApiPlay data, int currentPosition);

        void onSeek(ApiPlay data);

        void onError(ApiPlay data, int reason);

        void onMetadata(ApiVideo video);

        void onPlaybackState(int state);

        void onVideoSize(ApiPlay data, int width, int height);
    }
}
