/*
 * Plays one video from a catalog in a Leanback video fragment and publishes it through a media
 * session. The intent's VIDEO and CATALOG extras drive loadData, which looks up the catalog when
 * it is 0, and loadPlaylist then loads the catalog's videos. play() fills the session, loads the
 * play data, reports it and starts an advert. Only the advert's end, sent back as an "adFinish"
 * event, hands the content URL to the glue, whose prepared callback then starts playback. onAttach
 * must run first, since it registers the fragment with an EventsManager activity under its key and
 * creates the session that play() and the lifecycle methods use.
 */
package ru.sytario.atvlib.View.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.session.MediaController;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import androidx.annotation.RequiresApi;
import androidx.leanback.app.VideoSupportFragment;
import androidx.leanback.app.VideoSupportFragmentGlueHost;
import androidx.leanback.media.PlaybackGlue;
import androidx.leanback.widget.Presenter;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.model.AdvertResult;

public class LBPlaybackVideoFragment extends VideoSupportFragment implements EventsListener {

    private static final String TAG = "LBPlaybackVideoFragment";

    /**
     * Rebuilt on each loadData and filled with the loaded catalog's objects.
     */
    protected DataObjectAdapter mDataObjectAdapter;
    /**
     * Replaced on each loadData; holds the catalog's videos with video_id selected.
     */
    protected Playlist mPlaylist;
    /**
     * The catalog whose videos fill the playlist: the first child of the catalog named by
     * catalog_id, or that catalog itself when it has no children; play() also passes one of its
     * fields to the advert.
     */
    protected ApiCatalog mCatalog;
    /**
     * Play data for the current video, set before the advert starts and read on "adFinish" for the
     * content URL.
     */
    protected ApiPlay mApiPlay;
    protected ScheduledExecutorService myScheduledExecutorService;
    /**
     * Runs the advert that play() starts before any content URL is set; its completion callback
     * leads to the content being loaded.
     */
    protected AdvertStarter ad = new AdvertStarter();
    protected SurfaceTexture surfaceTextureLocal;
    /**
     * Read from the VIDEO extra (0 when absent) and updated to the id of each played video.
     */
    protected int video_id;
    /**
     * From the CATALOG extra; 0 means unknown, so loadData takes it from the video's category_id.
     */
    protected int catalog_id;
    /**
     * Identifies this fragment to the EventsManager; built once from getId() and the shared
     * counter nKey, e.g. id 12 with nKey becoming 3 gives "12_3".
     */
    protected String key;
    /**
     * Last video passed to play(); the "restart" event replays it.
     */
    protected ApiVideo currentVideo = null;
    protected ApiVideo mVideo;
    /**
     * Where a restart resumes once the reloaded content is prepared; 0 for none.
     */
    protected long restartPosition = 0;

    protected VideoSupportFragmentGlueHost glueHost;
    private LBMediaPlayerGlue mMediaPlayerGlue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host ties the glue to this fragment's video and controls; the controls overlay hides
        // itself automatically.
        glueHost = new VideoSupportFragmentGlueHost(
                LBPlaybackVideoFragment.this);


        mMediaPlayerGlue = new LBMediaPlayerGlue(getActivity());
        mMediaPlayerGlue.setHost(glueHost);
        glueHost.setControlsOverlayAutoHideEnabled(true);


        mMediaPlayerGlue.setMode(LBMediaPlayerGlue.NO_REPEAT);


        // Starts playback as soon as the media is prepared, at the restart position if any.
        mMediaPlayerGlue.addPlayerCallback(new PlaybackGlue.PlayerCallback() {
            @Override
            public void onPreparedStateChanged(PlaybackGlue glue) {
                if (glue.isPrepared()) {
                    if (restartPosition > 0) setPosition(restartPosition);
                    restartPosition = 0;
                    mMediaPlayerGlue.play();
                }
            }
        });

        // The framework MediaController exists from Lollipop on; when the activity holds one, the
        // glue's callback is registered on it so session changes reach the glue, and onDestroy
        // unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaControllerCallback = mMediaPlayerGlue.createMediaControllerCallback();
            mMediaController = getActivity().getMediaController();
            if (mMediaController != null) {
                mMediaController.registerCallback(mMediaControllerCallback);
            }
        }

        myScheduledExecutorService = Executors.newScheduledThreadPool(1);


        // Set here only if onAttach, which runs before onCreate, has not already set it.
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        }


        // Starts the asynchronous chain loadData, loadPlaylist, play; the session that play() uses
        // already exists because onAttach ran first.
        loadData();
        setBackgroundType(BG_LIGHT);

    }


    /**
     * Created once in onAttach, active between onStart and onStop, released in onDestroy.
     */
    private MediaSessionCompat mSession;
    private MediaController.Callback mMediaControllerCallback;
    private MediaController mMediaController;
    /**
     * Gains one item on every play(), including replays by "restart", and is pushed to the session
     * whole each time.
     */
    private List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<MediaSessionCompat.QueueItem>();

    /**
     * Returns the same mask of eight actions whatever the state: play, pause, rewind, fast
     * forward, both skips and the two play-from requests.
     */
    private long getAvailableActions(final int state) {
        return PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }


    /**
     * Does nothing once mSession exists. Otherwise creates the session with this fragment's
     * MediaSessionCallback, lets it take media buttons and transport controls, activates it, and
     * installs a compat controller for its token on the activity so the activity's transport
     * controls reach the callback.
     */
    private void createMediaSession() {
        if (mSession == null) {
            mSession = new MediaSessionCompat(getActivity(), getActivity().getPackageName());
            mSession.setCallback(new MediaSessionCallback());
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            try {
                MediaControllerCompat.setMediaController(getActivity(),
                        new MediaControllerCompat(getActivity(), mSession.getSessionToken()));
                setPlaybackState(PlaybackStateCompat.STATE_NONE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            setPlaybackState(PlaybackStateCompat.STATE_NONE);
        }
    }

    /**
     * Publishes the given state with the glue's current position (0 before the glue exists) at
     * normal speed; the session is left untouched until mSession exists.
     */
    private void setPlaybackState(final int state) {
        long position = 0;

        if (mMediaPlayerGlue != null) {
            position = mMediaPlayerGlue.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder =
                new PlaybackStateCompat.Builder().setActions(getAvailableActions(state));

        stateBuilder.setState(state, position, 1.0f);
        if (mSession != null) {
            mSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * Clamps to the media's range before seeking: with a duration of 60000, 75000 seeks to 60000
     * and -500 to 0; in-range values are narrowed to int.
     */
    private void setPosition(long position) {
        if (position > mMediaPlayerGlue.getMediaDuration()) {
            mMediaPlayerGlue.seek(mMediaPlayerGlue.getMediaDuration());
        } else if (position < 0) {
            mMediaPlayerGlue.seek(0);
        } else {
            mMediaPlayerGlue.seek((int) position);
        }
    }

    /**
     * These four transport methods forward straight to the glue.
     */
    public void skipToNext() {
        mMediaPlayerGlue.next();
    }

    public void skipToPrevious() {
        mMediaPlayerGlue.previous();
    }

    public void rewind() {
        mMediaPlayerGlue.rewind();
    }

    public void fastForward() {
        mMediaPlayerGlue.fastForward();
    }

    void updatePlaybackRow() {
    }

    /**
     * Receives transport requests from the session; play and pause go to the glue, and seeks are
     * clamped through setPosition.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            mMediaPlayerGlue.play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Media ids come from getQueueItem as decimal video ids; a non-numeric id makes
            // Integer.parseInt throw NumberFormatException.
            Bundle bundle = new Bundle();
            for (ApiVideo video : mPlaylist.getPlayList()) {
                if (video.getId() == Integer.parseInt(mediaId)) {
                    break;
                }
            }
        }

        @Override
        public void onSeekTo(long pos) {
            setPosition(pos);
        }

        @Override
        public void onPause() {
            mMediaPlayerGlue.pause();
        }

        @Override
        public void onRewind() {
        }

        @Override
        public void onFastForward() {
        }

        @Override
        public void onSkipToNext() {
        }

        @Override
        public void onSkipToPrevious() {
        }
    }


    /**
     * Resets the playlist and adapter, so a "newVideo" event starts over from the activity's
     * current intent. A CATALOG of 0 needs one extra load: the video's ApiPlay supplies
     * category_id before loadPlaylist runs. Any load error closes the activity through errorExit.
     */
    protected void loadData() {
        mPlaylist = new Playlist();
        mDataObjectAdapter = new DataObjectAdapter(new GlobalPresenter());
        video_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.VIDEO, 0);
        catalog_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.CATALOG, 0);
        if (catalog_id == 0) {
            ApiVideo.load(video_id, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject obj) {
                    catalog_id = ((ApiPlay) obj).category_id;
                    loadPlaylist();
                }

                @Override
                public void onError(int error) {
                    errorExit();
                }
            });
        } else {
            loadPlaylist();
        }

    }


    /**
     * Loads all videos of the chosen catalog, selects video_id and plays it; Playlist.current
     * falls back to the first video when video_id is not in the list.
     */
    protected void loadPlaylist() {
        mCatalog = ApiChannel.getCatalogAll(catalog_id);
        ApiCatalog[] children = mCatalog.getChildren();
        if (children != null && children.length > 0) {
            mCatalog = children[0];
        }

        mCatalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] objects) {
                // The array itself must be an ApiVideo[] at runtime, or the cast throws
                // ClassCastException.
                ApiVideo[] videos = (ApiVideo[]) objects;
                mPlaylist.setPlayList(videos);

                mPlaylist.setVideo(video_id);
                mDataObjectAdapter.setData(objects);
                mVideo = mPlaylist.current();
                play(mVideo);

            }

            @Override
            public void onError(int error) {
                errorExit();
            }
        });

    }

    /**
     * Builds a media session queue item for the given video.
     */
    private MediaSessionCompat.QueueItem getQueueItem(ApiVideo video) {

        // The media id is the video id as a string, which onPlayFromMediaId parses back; the queue
        // id is the same number.
        MediaDescriptionCompat media = new MediaDescriptionCompat.Builder()
                .setDescription(video.description)
                .setMediaId("" + video.id)
                .setIconUri(Uri.parse(video.getCardImageUrl()))
                .setSubtitle(video.getStudio())
                .setTitle(video.name).build();
        return new MediaSessionCompat.QueueItem(media, video.id);

    }

    /**
     * Shows an error toast, then finishes the activity 200 ms later.
     */
    protected void errorExit() {
        final Activity activity = getActivity();
        // A load that fails after the fragment was detached has nothing to close.
        if (activity == null) return;
        Toasty.error(activity, "Не удалось загрузить видео", Toast.LENGTH_LONG).show();
        // The activity is held in a final local, so the delayed finish still reaches it if the
        // fragment detaches during those 200 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 200);

    }


    /**
     * Needs mSession from onAttach. Publishes the video to the session, then loads its play data;
     * the content URL reaches the glue only after the advert ends, through "adFinish", and the
     * prepared callback in onCreate then starts playback.
     */
    private void play(ApiVideo video) {
        mQueue.add(getQueueItem(video));
        mSession.setQueue(mQueue);

        // The session activity reopens this player on the same video: a copy of the current intent
        // with VIDEO and CATALOG replaced. Request code 0 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent and refreshes its extras.
        Intent intent = new Intent(getActivity().getIntent());
        intent.putExtra(LBPlayerActivity.VIDEO, video.getId());
        intent.putExtra(LBPlayerActivity.CATALOG, video.category_id);

        PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mSession.setSessionActivity(pi);
        mSession.setQueueTitle(video.getTitle());
        currentVideo = video;

        mMediaPlayerGlue.onMetadataChanged(video);

        // Keeps video_id in step with the played video, which differs from the requested id when
        // Playlist.current fell back to the first entry.
        video_id = video.getId();

        mMediaPlayerGlue.setTitle(video.getTitle());
        mMediaPlayerGlue.setArtist(video.description);

        video.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject obj) {
                mApiPlay = (ApiPlay) obj;
                SytarioStat.setVideo(mApiPlay);
                // Sends "play_command" with n = 1 through the activity; onEvent's handler for that
                // command reads mCatalog's channel id.
                action("play_command", 1);
                // When the advert ends, "adFinish" with n = 1 is sent and the controls overlay is
                // shown again.
                ad.Run(1, mApiPlay.getVideo(), mCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
                    @Override
                    public void destroy(AdvertResult result) {
                        collEvent("adFinish", 1, null);
                        mMediaPlayerGlue.getHost().showControlsOverlay(true);
                    }
                });
            }

            @Override
            public void onError(int error) {
                errorExit();
            }
        });

    }


    /**
     * Pauses playback whenever the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMediaPlayerGlue != null) {
            mMediaPlayerGlue.pause();
        }
    }


    /**
     * Runs before onCreate: assigns the key if needed, registers this fragment as a listener with
     * an EventsManager activity so onEvent receives events, and creates the media session that
     * onStart, play() and onDestroy use.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        }
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).addFrame(key, this);
        }


        createMediaSession();
    }

    @Override
    public void onStart() {
        super.onStart();
        mSession.setActive(true);
    }

    /**
     * The session is inactive while stopped; onDestroy releases it.
     */
    @Override
    public void onStop() {
        super.onStop();
        mSession.setActive(false);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        // Undoes onAttach and onCreate: removes the listener registration under the same key,
        // unregisters the glue's controller callback and releases the session.
        super.onDestroy();

        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).deleteFrame(key);
        }
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mMediaControllerCallback);
        }
        mSession.release();
    }


    /**
     * Forwards an event to the activity's callMain when the activity is an EventsManager;
     * otherwise the event is dropped. action(name, n, intent) does the same.
     */
    public void collEvent(final String name, final long n, final Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(name, n, intent);

        }
    }




    /**
     * Events arrive by name; a null name throws NullPointerException in the string switch, and
     * names not listed are ignored.
     */
    @Override
    public void onEvent(String name, long n, Intent intent) {

        switch (name) {
            case "newVideo":
                // Reloads from scratch using the activity's intent, which onNewIntent replaces
                // before it sends this event.
                loadData();
                break;
            case "mainClick":
                Presenter.ViewHolder viewHolder = GlobalVar.activeViewHolder;
                intent.getSerializableExtra("object");
                break;
            case "progress":
                break;
            case "adFinish":
                Log.i(TAG, "AdvDestroy");
                // Only n = 1, the value that play()'s advert callback sends, sets the content URL;
                // the glue's prepared callback then starts playback.
                if ((int) n == 1) {

                    SytarioStat.clickHouseVideo("playback_start");
                    SytarioStat.call(9);
                    mMediaPlayerGlue.setVideoUrl(mApiPlay.url());
                }
                break;
            case "setPosition":
                SytarioStat.call(13);
                break;
            case "adPlay":

                Log.i(TAG, "adPlay setSurface(null)");

                // Content pauses while an advert plays.
                mMediaPlayerGlue.pause();
                break;
            case "restart":
                // The position is read before play() reloads the video, and restored with
                // clamping once the reloaded content is prepared.
                restartPosition = mMediaPlayerGlue.getCurrentPosition();
                play(currentVideo);
                break;
            case "hide_controls":
                break;
            case "newPlay":


                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                    }
                }, 100);

                break;
            case "play_command":

                // Codes 1, 2, 3 and 5 each trigger a stat call, and other codes do nothing; only 1
                // also calls callGemius with the catalog's channel id.
                switch ((int) n) {
                    case 1:
                        Access.self.callGemius(mCatalog.channel_id);
                        SytarioStat.call(12);
                        break;
                    case 2:
                        SytarioStat.call(13);
                        break;
                    case 3:
                        SytarioStat.call(13);
                        break;
                    case 5:
                        SytarioStat.call(15);
                        break;
                }
                break;
        }
    }


    /**
     * Shorthand for action with no intent.
     */
    protected void action(final String name, final long n) {
        action(name, n, null);
    }


    public void action(final String name, final long n, final Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(name, n, intent);

        }
    }

}
