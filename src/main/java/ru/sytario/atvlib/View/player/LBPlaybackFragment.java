/*
 * Runs a Leanback video playback screen. It reads a video and catalog from the launching intent,
 * loads the catalog's videos into a playlist, builds a controls row with rows of related videos
 * below it, and plays the chosen stream through VideoPlayerNative after an advert step when the
 * play has geo access. Loading is asynchronous and chained: loadData leads to loadPlaylist,
 * startPlaying, onLoad and finally playVideo, which prepares the player and takes audio focus. A
 * MediaSessionCompat created on attach receives transport commands such as play, pause, skip, seek
 * and play by id, and setPlaybackState and updateMetadata keep it current. Events from the hosting
 * activity arrive in onEvent, and outgoing ones go through collEvent and action, but only when the
 * activity is an EventsManager.
 */
package ru.sytario.atvlib.View.player;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import androidx.annotation.RequiresApi;
import androidx.leanback.app.PlaybackFragment;
import androidx.leanback.app.PlaybackFragmentGlueHost;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackControlsRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.PlaybackOverlayActivity;
import ru.sytario.atvlib.View.presenter.CardPresenter;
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
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.controller.SurfaceActively;
import ru.sytario.smartService.model.AdvertResult;

/**
 * The fragment is the player's listener, the loader for single plays and an event listener of the
 * hosting activity all at once. Most of its state lives in fields that asynchronous callbacks set,
 * so fields such as mGlue, mPlayer and play stay null until their step has run.
 */
public class LBPlaybackFragment extends PlaybackFragment implements VideoPlayerNative.Listener, DataSource.LoaderOne, EventsListener {

    /**
     * Created once in onAttach, deactivated in onStop, activated again in onStart and released in
     * onDestroy. setPlaybackState and updateMetadata publish nothing while it is null.
     */
    private MediaSessionCompat mSession;
    /**
     * The activity's framework controller. It is set only on API 21 and up, when the controls row
     * is first built, and onDestroy unregisters the glue callback from it.
     */
    private MediaController mMediaController;
    private MediaController.Callback mMediaControllerCallback;

    /**
     * Holds the videos of the selected catalog. Its next and previous drive the skip commands, and
     * current gives the first video to play.
     */
    private Playlist mPlaylist;
    private ApiCatalog mSelectedCatalog;
    /**
     * Grows as each category row finishes loading, or is replaced by the videos of a clicked
     * catalog whose tp is 11. onPlayFromMediaId searches it by id and does nothing while it is
     * null.
     */
    protected ApiVideo[] allVideo;
    /**
     * The play descriptor of the stream being shown. It is set only when the advert step finishes,
     * and the restart event reuses it.
     */
    protected ApiPlay play;

    /**
     * The video that startPlaying loads next. The playlist, row clicks and play-by-id all set it.
     */
    private ApiVideo mSelectedVideo;
    ItemViewClickedListener itemViewClickedListener;

    private VideoPlayerNative mPlayer;
    private ArrayObjectAdapter mRowsAdapter;
    private LBPlaybackControlGlue mGlue;
    protected ListRow mDetailListRow;



    private List<ApiVideo> mQueue = new ArrayList<ApiVideo>();
    /**
     * Stays -1 until onPlayFromMediaId finds a match, and then holds that match's position in
     * allVideo.
     */
    private int mQueueIndex = -1;

    private boolean mIsMetadataSet = false;

    private static final String TAG = "LBPlaybackFragment";
    private static final String AUTO_PLAY = "auto_play";
    private static final Bundle mAutoPlayExtras = new Bundle();


    /**
     * True only after a transient focus loss paused playback. pause() clears it, so after any
     * other kind of pause a later focus gain does not resume.
     */
    private boolean mPauseTransient;
    /**
     * Set when the user skips or picks another video, and cleared once the advert step hands over
     * to playVideo. onCompletion returns early while it is set.
     */
    boolean bStoped = false;

    private AudioManager mAudioManager;
    /**
     * Records the last grant so requestAudioFocus asks the system only once, until
     * abandonAudioFocus clears it.
     */
    private boolean mHasAudioFocus;
    /**
     * Resumes only playback that a transient loss paused. A permanent loss gives up focus and
     * pauses, and because pause() clears mPauseTransient, a later gain does not resume after that.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                    if (mPauseTransient) {
                        play();
                    }
                    break;
                // Nothing is done for a duckable loss, so playback goes on.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mGlue != null && mGlue.isMediaPlaying()) {
                        pause();
                        // The flag is set after pause() because pause() itself clears it; in the
                        // opposite order the flag would be lost and the next gain would not
                        // resume.
                        mPauseTransient = true;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    abandonAudioFocus();
                    pause();
                    break;
                default:
                    break;
            }
        }
    };



    private static final int QUEUE_VIDEOS_LOADER = 2;
    private static final int RECOMMENDED_VIDEOS_LOADER = 1;

    /**
     * Identifies this fragment to the EventsManager. It is built once from getId() and the next
     * value of the shared counter, so id 5 with the counter moving to 7 gives "5_7".
     */
    protected String key;

    protected int video_id;
    protected int catalog_id;

    /**
     * Registers this fragment under key with the hosting activity so that onEvent receives its
     * events, and does nothing when the activity is not an EventsManager. Because onAttach runs
     * this first, the key check in onCreate then finds the key already set.
     */
    protected void initEvents() {
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        };
        if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).addFrame(key, this);
    }

    /**
     * The session is created here, before onCreate starts the asynchronous loading that later
     * publishes state and metadata to it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initEvents();
        createMediaSession();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The session is inactive while stopped, onStart activates it again and onDestroy
        // releases it.
        mSession.setActive(false);
    }

    /**
     * Leaves the activity's event registry first, then detaches the glue callback, releases the
     * session and releases the player, which also gives up audio focus.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).deleteFrame(key);
        if (mMediaController != null) mMediaController.unregisterCallback(mMediaControllerCallback);
        mSession.release();
        releasePlayer();
        // The glue's timer thread would otherwise keep running after the screen is gone.
        if (mGlue != null) mGlue.myScheduledExecutorService.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
        mSession.setActive(true);
        int notificationId = getActivity().getIntent().getIntExtra("NotificationId", -1);
        if (notificationId == -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 100);
    }


    /**
     * Only sliders are handled, and any other object is ignored. The slider's catalog is loaded;
     * when videos_id is positive and matches a loaded video, that video plays, otherwise the first
     * video plays. An empty catalog plays nothing, and load errors are ignored.
     */
    protected void initPlayingVideo(DataObject object) {
        if(object instanceof  ApiSlider) {
            final ApiSlider apiSlider = (ApiSlider) object;
            mSelectedCatalog = apiSlider.getCatalog();
            mSelectedCatalog.load(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] objects) {
                    if(apiSlider.videos_id > 0) {
                        for(ApiVideo video: (ApiVideo[])objects) {
                            if(video.getId() == apiSlider.videos_id) {
                                startPlayingDataDelayed(video);
                                return;
                            }
                        }
                    }
                    ApiVideo[] videos = (ApiVideo[])objects;
                    if(videos.length > 0) {
                        ApiVideo first = videos[0];
                        mSelectedVideo = first;
                        startPlayingDataDelayed(first);
                    }

                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }
    }

    /**
     * Runs startPlayingData 1000 ms later on the looper of the calling thread.
     */
    protected void startPlayingDataDelayed(final ApiVideo item) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startPlayingData(item);
            }
        }, 1000);
    }

    /**
     * An int extra "ApiVideo" of 0 means there is no video id: the "Catalog" extra is loaded and
     * its first result plays, and an empty result makes objects[0] throw. Otherwise the video is
     * loaded by id and the ApiPlay's video plays. Load errors are ignored in both branches.
     */
    protected void initPlayingData() {
        int videoId = getActivity().getIntent().getIntExtra("ApiVideo", 0);
        if(videoId  ==  0) {
            mSelectedCatalog = (ApiCatalog) getActivity().getIntent().getSerializableExtra("Catalog");
            if (mSelectedCatalog != null) mSelectedCatalog.load(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] objects) {
                    startPlayingData((ApiVideo) objects[0]);
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        } else {
            ApiVideo.load(videoId, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject object) {
                    ApiPlay apiPlay = (ApiPlay) object;
                    startPlayingData(apiPlay.getVideo());
                }

                @Override
                public void onError(int errorCode) {

                }
            });
        }
    }

    /**
     * Guards startPlayingData so that the glue, the controls row and the rows are built only for
     * the first video.
     */
    protected boolean bInitRows = false;

    protected void startPlayingData(ApiVideo video) {

        updateMetadata(video);
        if(!updateSelectedVideo(video)) return;
        // Every video after the first returns here: the existing glue and rows stay, and only the
        // metadata and the session activity above have been refreshed.
        if(bInitRows) return;
        bInitRows = true;

        mGlue = new LBPlaybackControlGlue(getActivity(), this);

        // Attaching the glue to this fragment builds its controls row and presenter.
        mGlue.setHost(new PlaybackFragmentGlueHost(this));
        final PlaybackControlsRowPresenter controlsRowPresenter = mGlue.getControlsRowPresenter();
        controlsRowPresenter.setSecondaryActionsHidden(false);
        PlaybackControlsRow controlsRow = mGlue.getControlsRow();

        mGlue.enableProgressUpdating(true);
        // The glue's callback follows the session through the activity's framework controller,
        // which is only available from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mMediaControllerCallback = mGlue.createMediaControllerCallback();
            mMediaController = getActivity().getMediaController();
            mMediaController.registerCallback(mMediaControllerCallback);
        }
        controlsRowPresenter.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        // Picks the presenter by row class: the controls row uses the glue's presenter and every
        // ListRow uses a standard list presenter. The controls row has to be item 0, because
        // updatePlaybackRow and addOtherRows treat position 0 as the controls row.
        ClassPresenterSelector rowPresenterSelector = new ClassPresenterSelector();
        rowPresenterSelector.addClassPresenter(PlaybackControlsRow.class, controlsRowPresenter);
        rowPresenterSelector.addClassPresenter(ListRow.class, new ListRowPresenter());
        mRowsAdapter = new ArrayObjectAdapter(rowPresenterSelector);
        mRowsAdapter.add(controlsRow);
        addOtherRows();
        updatePlaybackRow();
        setAdapter(mRowsAdapter);
    }

    /**
     * Shows an error toast, then finishes the activity 200 ms later. The activity is captured
     * first so the delayed finish still reaches it.
     */
    protected void errorExit() {
        final Activity activity = getActivity();
        // A load that fails after the fragment was detached has nothing to close.
        if (activity == null) return;
        Toasty.error(activity, "Не удалось загрузить видео", Toast.LENGTH_LONG).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 200);


    }

    /**
     * Reads the video and catalog ids from the intent. With only a video id, the video is loaded
     * first to learn its category_id, which becomes catalog_id. In every other case the playlist
     * loads right away; for example, catalog 12 with video 0 goes straight to loadPlaylist. A
     * failed video load closes the screen through errorExit.
     */
    protected void loadData() {
        mPlaylist = new Playlist();
        mDataObjectAdapter = new DataObjectAdapter(new GlobalPresenter());
        video_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.VIDEO, 0);
        catalog_id = getActivity().getIntent().getIntExtra(LBPlayerActivity.CATALOG, 0);
        if(catalog_id == 0 && video_id != 0) {
            ApiVideo.load(video_id, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject object) {
                    ApiPlay apiPlay = (ApiPlay)object;
                    catalog_id = apiPlay.category_id;
                    loadPlaylist();
                }

                @Override
                public void onError(int errorCode) {
                    errorExit();
                }
            });
        } else loadPlaylist();
    }

    /**
     * Starts from the channel catalog for catalog_id and switches to its first child when it has
     * children and tp is not 3. The loaded videos fill the playlist and the shared adapter,
     * setVideo(video_id) positions the playlist, and its current video is then played. A failed
     * load closes the screen.
     */
    protected void loadPlaylist() {
        mSelectedCatalog = ApiChannel.getCatalogAll(catalog_id);
        ApiCatalog[] categories = mSelectedCatalog.getChildren();
        if(categories != null && categories.length > 0 && mSelectedCatalog.tp != 3) {
            mSelectedCatalog = categories[0];
        }
        mSelectedCatalog.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] objects) {
                ApiVideo[] apiVideos = (ApiVideo[])objects;
                mPlaylist.setPlayList(apiVideos);
                mPlaylist.setVideo(video_id);
                mDataObjectAdapter.setData(objects);
                mSelectedVideo = mPlaylist.current();

                startPlaying();


            }

            @Override
            public void onError(int errorCode) {
                errorExit();
            }
        });
    }

    /**
     * Holds the loaded playlist videos, and each loadData call creates it anew.
     */
    protected DataObjectAdapter mDataObjectAdapter;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * loadData starts here, so the rows and playback are built asynchronously once the catalog
     * arrives. The audio manager is set before that, because later focus requests use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        if (key == null) {
            EventsListenerObject.nKey++;
            key = getId() + "_" + EventsListenerObject.nKey;
        };
        setBackgroundType(BG_LIGHT);
        itemViewClickedListener = new ItemViewClickedListener();
        setOnItemViewClickedListener(itemViewClickedListener);
        loadData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setControlsOverlayAutoHideEnabled(true);
        return view;
    }

    /**
     * Points the session's activity at a copy of the launching intent that carries the video under
     * "ApiVideo", so opening the session relaunches this screen with that video. Request code 0
     * together with FLAG_UPDATE_CURRENT makes each call replace the extras of the same pending
     * intent. Always returns true.
     */
    private boolean updateSelectedVideo(ApiVideo video) {
        Intent intent = new Intent(getActivity().getIntent());

        intent.putExtra("ApiVideo", video);
        PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        if (mSession != null) {
            mSession.setSessionActivity(pi);
        }
        mSelectedVideo = video;
        return true;
    }

    /**
     * While playing, the screen asks to stay visible behind other activities, and playback pauses
     * only if that request is refused and the activity is not in picture-in-picture. When nothing
     * is playing, the request is withdrawn.
     */
    @Override
    public void onPause() {
        super.onPause();
        if ((mGlue != null) && (mGlue.isMediaPlaying())) {
            boolean visibleBehind = getActivity().requestVisibleBehind(true);
            boolean inPictureInPicture = PlaybackOverlayActivity.supportsPictureInPicture(getActivity())
                    && getActivity().isInPictureInPictureMode();
            if (visibleBehind || inPictureInPicture) {
            } else pause();
        } else getActivity().requestVisibleBehind(false);
    }


    /**
     * In picture-in-picture the glue stops fading, the fragment's own fading is turned on and the
     * overlay fades out at once, so only the video shows. Leaving picture-in-picture turns glue
     * fading back on.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        if (isInPictureInPictureMode) {
            mGlue.setFadingEnabled(false);
            setFadingEnabled(true);
            fadeOut();
        } else {
            mGlue.setFadingEnabled(true);
        }
    }

    /**
     * Clamps the target to the range from 0 to the duration before seeking: with a duration of
     * 600000, a target of 620000 seeks to 600000 and -5000 seeks to 0. mPlayer must be non-null.
     */
    private void setPosition(long newPosition) {
        if (newPosition > mPlayer.getMediaDuration()) {
            mPlayer.seek(mPlayer.getMediaDuration());
        } else if (newPosition < 0) {
            mPlayer.seek(0);
        } else {
            mPlayer.seek((int) newPosition);
        }
    }

    /**
     * Builds the session only once, handling media buttons and transport controls through
     * MediaSessionCallback. A compat controller bound to its token is registered on the activity;
     * getPlaybackState and the catalog-click path reach this controller through
     * getActivity().getMediaController(). The initial state is STATE_NONE.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void createMediaSession() {
        if (mSession == null) {
            mSession = new MediaSessionCompat(getActivity(), getActivity().getPackageName());
            mSession.setCallback(new MediaSessionCallback());
            mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            try {
                MediaControllerCompat.setMediaController(getActivity(), new MediaControllerCompat(getActivity(), mSession.getSessionToken()));
                setPlaybackState(PlaybackState.STATE_NONE);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            setPlaybackState(PlaybackState.STATE_NONE);
        }
    }

    /**
     * Maps transport commands from the session onto this fragment's play, pause, seek and skip
     * logic.
     */
    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Bundle data = new Bundle();
            data.putString("_id", mediaId);
            int index = 0;
            // Linear search of allVideo by id. The match's position becomes mQueueIndex. If no id
            // matches, or no row has loaded yet, nothing is selected or played. A non-numeric
            // mediaId makes parseInt throw NumberFormatException.
            if (allVideo == null) return;
            for (ApiVideo video : allVideo) {
                if (video.id != Integer.parseInt(mediaId)) {
                    ++index;
                } else {
                    mQueueIndex = index;
                    mSelectedVideo = video;
                    updateSelectedVideo(mSelectedVideo);
                    updateMetadata(mSelectedVideo);
                    startPlaying();
                    break;
                }
            }
        }

        @Override
        public void onPause() {
            pause();
        }

        /**
         * bStoped is set before loading so that onCompletion returns early until the new stream
         * starts. The load reports to this fragment's onLoad, which runs the advert step and then
         * playVideo for the next video.
         */
        @Override
        public void onSkipToNext() {
            bStoped = true;
            ApiVideo next = mPlaylist.next();
            String mediaId = String.valueOf(next.getId());
            // The load runs this fragment's onLoad for the id, once.
            ApiVideo.load(Integer.parseInt(mediaId), LBPlaybackFragment.this);
        }

        /**
         * Publishes STATE_SKIPPING_TO_PREVIOUS, then loads the previous playlist video through the
         * same onLoad path as skip-to-next. Unlike skip-to-next, it leaves bStoped as it is.
         */
        @Override
        public void onSkipToPrevious() {
            setPlaybackState(PlaybackState.STATE_SKIPPING_TO_PREVIOUS);


            ApiVideo previous = mPlaylist.previous();
            String mediaId = String.valueOf(previous.getId());
            ApiVideo.load(Integer.parseInt(mediaId), LBPlaybackFragment.this);
        }

        /**
         * Jumps forward by a twentieth of the duration, for example 30000 ms in a 600000 ms video,
         * and setPosition clamps at the end. The state reads fast-forwarding during the seek and
         * is then restored to the value the activity's controller reported. Nothing happens when
         * the player reports a duration of -1.
         */
        @Override
        public void onFastForward() {
            if (mPlayer.getMediaDuration() != -1) {
                int currentState = getPlaybackState();
                setPlaybackState(PlaybackStateCompat.STATE_FAST_FORWARDING);
                setPosition(mPlayer.getCurrentPosition() + mPlayer.getMediaDuration() / 20);
                setPlaybackState(currentState);
            }
        }

        /**
         * Steps back by the same twentieth of the duration, and setPosition clamps the result at
         * 0. The previous state is restored afterwards, as in fast-forward.
         */
        @Override
        public void onRewind() {
            int currentState = getPlaybackState();
            setPlaybackState(PlaybackStateCompat.STATE_REWINDING);
            setPosition(mPlayer.getCurrentPosition() - mPlayer.getMediaDuration() / 20);
            setPlaybackState(currentState);
        }

        @Override
        public void onSeekTo(long pos) {
            setPosition(pos);
        }
    }

    /**
     * Wraps a video as a session queue item, using its id both as the media id and as the queue
     * id.
     */
    private MediaSessionCompat.QueueItem getQueueItem(ApiVideo video) {
        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setDescription(video.description)
                .setMediaId(String.valueOf(video.id))
                .setIconUri(Uri.parse(video.getCardImageUrl()))
                .setSubtitle(video.getStudio())
                .setTitle(video.name + "+")
                .build();
        return new MediaSessionCompat.QueueItem(desc, video.id);
    }

    /**
     * Wraps a catalog the same way, adding the bundled icon as the icon bitmap.
     */
    private MediaSessionCompat.QueueItem getQueueItem(ApiCatalog catalog) {
        MediaDescriptionCompat desc = new MediaDescriptionCompat.Builder()
                .setDescription(catalog.description)
                .setMediaId(String.valueOf(catalog.id))
                .setIconUri(Uri.parse(catalog.getCardImageUrl()))
                .setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.reocmende_icon))
                .setSubtitle(catalog.getStudio())
                .setTitle(catalog.name + "|+")
                .build();
        return new MediaSessionCompat.QueueItem(desc, catalog.id);
    }

    public long getBufferedPosition() {
        if (mPlayer != null) {
            return 0;
        } else return 0;
    }

    public long getCurrentPosition() {
        if (mPlayer != null) {
            return mPlayer.getCurrentPosition();
        } else return 0;
    }

    /**
     * Reports -1 when no player exists.
     */
    public long getDuration() {
        if (mPlayer != null) {
            return mPlayer.getMediaDuration();
        } else return -1;
    }

    /**
     * Audio focus is requested before the null check; without it nothing starts. With no player,
     * the session just reports STATE_NONE. The player starts only when the glue exists and
     * reports that nothing is playing.
     */
    private void play() {
        requestAudioFocus();
        if (!mHasAudioFocus) return;
        if (mPlayer == null) {
            setPlaybackState(PlaybackState.STATE_NONE);
            return;
        }
        if (mGlue!= null && !mGlue.isMediaPlaying()) {
            mPlayer.play();
            setPlaybackState(PlaybackState.STATE_PLAYING);
        }

    }

    /**
     * Always clears mPauseTransient, even when nothing gets paused. Without a player it only
     * reports STATE_NONE, and the player pauses only while the glue reports that media is playing.
     */
    private void pause() {
        mPauseTransient = false;
        if (mPlayer == null) {
            setPlaybackState(PlaybackState.STATE_NONE);
            return;
        }
        if (mGlue != null && mGlue.isMediaPlaying()) {
            mPlayer.pause();
            setPlaybackState(PlaybackState.STATE_PAUSED);
        }
    }

    /**
     * Asks for permanent music focus at most once until it is abandoned. A refusal pauses playback
     * and leaves mHasAudioFocus false, so play() then returns without starting.
     */
    private void requestAudioFocus() {
        if (mHasAudioFocus) {
            return;
        }
        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
            mHasAudioFocus = true;
        } else {
            pause();
        }
    }

    /**
     * Clears the flag so that the next play() asks for focus again.
     */
    private void abandonAudioFocus() {
        mHasAudioFocus = false;
        mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }


    /**
     * Handles clicks on videos and catalogs shown in the rows below the controls.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {
            // A video click stops the current stream, sets bStoped so that onCompletion returns
            // early, loads the new video through startPlaying and moves the selection back to the
            // controls row at position 0.
            if (item instanceof ApiVideo) {
                ApiVideo video = (ApiVideo) item;
                mSelectedVideo = video;
                bStoped = true;
                if(mPlayer != null) mPlayer.stop();

                startPlaying();
                setSelectedPosition(0);
            } else if(item instanceof ApiCatalog) {
                final ApiCatalog catalog = (ApiCatalog)item;
                // When tp is not 11, the clicked catalog is loaded, or its first child when tp is
                // 10. The activity is then replaced by a new PlaybackOverlayActivity that carries
                // the catalog and its first video. Load errors are ignored.
                if(catalog.tp != 11) {
                    (catalog.tp == 10 ? catalog.getChildren()[0] : catalog).load(new DataSource.LoaderAll() {
                        @Override
                        public void onLoad(DataObject[] objects) {
                            final ApiVideo video = (ApiVideo) objects[0];

                            getActivity().finish();
                            Intent intent = new Intent(getActivity(), PlaybackOverlayActivity.class);
                            intent.putExtra("Catalog", catalog);
                            intent.putExtra("ApiVideo", video);
                            startActivity(intent);
                        }

                        @Override
                        public void onError(int errorCode) {

                        }
                    });
                } else {
                    // When tp is 11, the loaded videos replace allVideo and a play-by-id for the
                    // first one is sent through the activity's controller. That command reaches
                    // MediaSessionCallback.onPlayFromMediaId, which matches index 0.
                    catalog.load(new DataSource.LoaderAll() {
                        @Override
                        public void onLoad(DataObject[] objects) {
                            allVideo = (ApiVideo[]) objects;
                            Bundle data = new Bundle();
                            String mediaId = String.valueOf(allVideo[0].id);
                            data.putBoolean(AUTO_PLAY, true);
                            getActivity().getMediaController().getTransportControls().playFromMediaId(mediaId, data);
                        }

                        @Override
                        public void onError(int errorCode) {

                        }
                    });
                }
            }
        }
    }

    /**
     * Item 0 is the controls row, so only that row is redrawn.
     */
    void updatePlaybackRow() {
        mRowsAdapter.notifyArrayItemRangeChanged(0, 1);
    }

    /**
     * Rebuilds the rows under the controls row, first dropping any rows after item 0. A catalog
     * whose tp is 11 gets one row of its channel's list. Otherwise each child category gets a row,
     * or the catalog itself does when it has no children or its tp is 3.
     */
    private void addOtherRows() {
        ApiCatalog[] categories = mSelectedCatalog.getChildren();
        if(mRowsAdapter.size() > 1){
            Object controlsRow = mRowsAdapter.get(0);
            mRowsAdapter.clear();
            mRowsAdapter.add(controlsRow);
        }
        if(categories == null || mSelectedCatalog.tp == 3) categories = new ApiCatalog[]{mSelectedCatalog};

        if(mSelectedCatalog.tp == 11) {
            ApiCatalog[] freeChanels = mSelectedCatalog.getChannel().getList(0);
            HeaderItem header = new HeaderItem(0, mSelectedCatalog.getChannel().name);
            DataObjectAdapter airChanels = new DataObjectAdapter(new CardPresenter());
            airChanels.setData(freeChanels);
            mRowsAdapter.add(new ListRow(header, airChanels));
        } else for (final ApiCatalog category : categories) {
            final HeaderItem header = new HeaderItem(0, category.name);
            DataObjectAdapter videoAdapter = category.getVideo(new GlobalPresenter());
            category.load();

            category.load(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] objects) {
                    // Appends the returned videos after those already in allVideo, in the order
                    // the loads return. With 3 known and 2 new, a new array of 5 holds the old 3
                    // and then the new 2. category.onLoad then passes the results on.
                    ApiVideo[] videos = new ApiVideo[(allVideo == null ? 0 : allVideo.length)+objects.length];
                    Log.i(TAG, "len:" + videos.length);
                    int i = 0;
                    if(allVideo!= null) for (ApiVideo video: allVideo) videos[i++] = video;
                    for (DataObject object: objects) videos[i++] = (ApiVideo) object;
                    allVideo = videos;
                    category.onLoad(objects);
                }

                @Override
                public void onError(int errorCode) {

                }
            });
            mDetailListRow = new ListRow(header, videoAdapter);
            mRowsAdapter.add(mDetailListRow);
        }

        setOnItemViewClickedListener(itemViewClickedListener);
    }

    /**
     * Builds the extractor renderer from the current play's URL, so play must already be set. A
     * null URL throws IllegalStateException, which preparePlayer turns into errorExit.
     */
    private VideoPlayerNative.RendererBuilder getRendererBuilder() {
        String url = play.url();
        if(url == null) throw new IllegalStateException("Это видео временно не доступно");
        Log.i(TAG, "Play url:" + url);
        return new VideoPlayerNative.ExtractorRendererBuilder(getActivity(), "Sytario Media", url);
    }



    /**
     * Returns at once when detached. On first use it creates the player and registers this
     * fragment as its listener; later it reuses the player and points it at the new stream. Both
     * paths seek to 0, prepare and request audio focus, and the activity's surface is attached
     * when it offers one. Any exception, such as a missing URL, ends in errorExit.
     */
    private void preparePlayer() {
        if (getActivity() == null) {
            return;
        }
        try {
            if (mPlayer == null) {
                mPlayer = new VideoPlayerNative(getRendererBuilder());
                mPlayer.addListener(this);
                mPlayer.setRendererBuilder(getRendererBuilder());
                mPlayer.seek(0);
            } else {
                mPlayer.seek(0);
                mPlayer.setRendererBuilder(getRendererBuilder());
            }
            mPlayer.prepare();
            requestAudioFocus();
            if (getActivity() instanceof SurfaceActively) {
                Surface surface = ((SurfaceActively)getActivity()).getSurface();
                if(surface != null) mPlayer.setSurface(surface);
            }
        } catch(Exception e) {
            errorExit();
        }

    }

    /**
     * Sets the player to null so that the next preparePlayer builds a new one. Focus is given up
     * even when no player existed.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        abandonAudioFocus();
    }

    @Override
    public void onStateChanged(int state) {
        // Only buffering start and end are forwarded. Every other code is ignored.
        switch (state) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                action("bufferingStart",0, null);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                action("bufferingEnd",0, null);
                break;
        }
    }


    /**
     * Holds width over height times 1000, truncated, and stays 1 until the first size report.
     */
    protected long aspectRation = 1;

    @Override
    public void onVideoSizeChanged(int width, int height) {
        Log.i(TAG, "width:" + width + " height:" + height);
        // For example, 1920x1080 gives 1.777… × 1000, which is stored as 1777. A height of 0 makes
        // the float ratio infinite, and the cast turns that into Long.MAX_VALUE.
        aspectRation = (long)(((float)width/(float)height) * 1000);
        collEvent("AspectRation", aspectRation, null);
    }

    /**
     * Reads the state back from the activity's framework controller. The result is STATE_NONE when
     * the fragment is detached or no state has been published yet.
     */
    private int getPlaybackState() {
        int state = PlaybackState.STATE_NONE;
        Activity activity = getActivity();
        if (activity != null) {
            PlaybackState playbackState = activity.getMediaController().getPlaybackState();
            if (playbackState != null) {
                state = playbackState.getState();
            }
        }
        return state;
    }

    protected long duration;
    /**
     * Publishes the state with the player's current position (0 without a player) at normal speed
     * 1.0. Nothing is published before the session exists.
     */
    private void setPlaybackState(int state) {
        long position = getCurrentPosition();

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions(state));

        stateBuilder.setState(state, position, 1.0f);
        if (mSession != null) {
            mSession.setPlaybackState(stateBuilder.build());


        }

    }

    /**
     * Builds the title from the category name: it is prefixed with the parent's name when tp is 2
     * (parent "A" and category "B" give "A: B") and replaced by the channel name when tp is 11.
     * Metadata is published twice: at once with the bundled icon, and again when Glide delivers
     * the card image as art. The second publish reuses the same builder, so it keeps every earlier
     * field.
     */
    private void updateMetadata(final ApiVideo video) {
        final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        ApiCatalog category = video.getCatalog();
        String title = category.name;
        if(category.tp == 2) title = category.getParent().name + ": " +  title;
        if(category.tp == 11) title = category.getChannel().name;

        metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, "" + video.id);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, video.name + "//+");
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_DESCRIPTION, title);
        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON,
                BitmapFactory.decodeResource(getResources(), R.drawable.reocmende_icon));
        // The duration is also kept in the duration field.
        duration = video.duration_in_ms;
        metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, video.name);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, title);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                "android.resource://" +
                        getActivity().getPackageName() + "/drawable/reocmende_icon");


        Resources res = getResources();
        int cardWidth = res.getDimensionPixelSize(R.dimen.playback_overlay_width);
        int cardHeight = res.getDimensionPixelSize(R.dimen.playback_overlay_height);
        if (mSession != null) {
            mSession.setMetadata(metadataBuilder.build());
        }
        Glide.with(this)
                .load(Uri.parse(video.getCardImageUrl()))
                .asBitmap()
                .centerCrop()
                .into(new SimpleTarget<Bitmap>(cardWidth, cardHeight) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, resource);
                        if (mSession != null) {
                            mSession.setMetadata(metadataBuilder.build());
                        }
                    }
                });
    }
    /**
     * The state is not consulted, so every state advertises the same set of play, pause, search,
     * play-by-id, skip, fast-forward and rewind actions.
     */
    private long getAvailableActions(int state) {
        long actions = PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_FAST_FORWARD
                | PlaybackStateCompat.ACTION_REWIND;
        return actions;
    }

    /**
     * Needs play to be set. It prepares the stream, calls tickle() to show the controls overlay,
     * and passes the aspect mode to GlobalVar: 2 for "4:3", and 1 otherwise or when the value is
     * unset. It then publishes STATE_PAUSED and calls play(), which starts the prepared player
     * once the glue reports that nothing is playing.
     */
    private void playVideo(ApiPlay apiPlay, final Bundle extras) {
        updateSelectedVideo(mSelectedVideo);
        preparePlayer();

        tickle();
        if(apiPlay.aspect_ratio != null && apiPlay.aspect_ratio.equals("4:3")) GlobalVar.GlobalVars().action("AspectRation", 2);
        else GlobalVar.GlobalVars().action("AspectRation", 1);


        setPlaybackState(PlaybackState.STATE_PAUSED);
        play();

    }

    /**
     * A catalog whose svod is 1 shows an alert that closes the activity on confirmation. Otherwise
     * the selected video is loaded with this fragment as the loader, and the flow continues in
     * onLoad.
     */
    private void startPlaying() {
        if(mSelectedCatalog.svod == 1) {
            WinTools.Alert("Этот контенти доступен только по подписке", "Платный контент", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
        } else mSelectedVideo.load(this);
    }

    /**
     * Continues every load made with this fragment as the loader. The first call builds the rows,
     * and every call updates the glue and the statistics. With geo access, the advert runs first,
     * and when it ends the play is stored and playVideo starts it. Without access, an alert closes
     * the activity on confirmation.
     */
    @Override
    public void onLoad(DataObject object) {
        final ApiPlay play = (ApiPlay)object;
        startPlayingData(play.getVideo());
        updateSelectedVideo(mSelectedVideo);

        if(mGlue != null) mGlue.setPlay(play, mSelectedCatalog);
        SytarioStat.setVideo(play);
        if(play.isGeoAccess) {
            Access.self.callGemius(play.channel_id);
            AdvertStarter advertStarter = new AdvertStarter();
            // The player's surface is taken away while the advert runs. The updateSurface event or
            // the next preparePlayer hands it back.
            if(mPlayer != null) mPlayer.setSurface(null);

            advertStarter.Run(1, play.getVideo(), mSelectedCatalog.adv_сat, new AdvertStarter.AdvertEvent() {
                @Override
                public void destroy(final AdvertResult result) {
                    SytarioStat.call(9);
                    SytarioStat.clickHouseVideo("playback_start");
                    LBPlaybackFragment.this.play = play;
                    setPlaybackState(PlaybackState.STATE_PAUSED);
                    collEvent("adFinish", 0, null);
                    playVideo(LBPlaybackFragment.this.play, mAutoPlayExtras);
                    bStoped = false;
                }
            });
        } else {
            SytarioStat.call(2);
            WinTools.AlertMessage("Нам очень жаль, но сейчас видео \"" + play.name + "\" недоступно для просмотра в вашей стране. Мы понимаем, что вас огорчают такие ограничения. Мы прикладываем все усилия, чтобы наше видео стало доступным в любой точке мира.",
                    "Ограничение по территории", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    });
        }
    }

    @Override
    public void onError(int errorCode) {

    }

    @Override
    public void onCompletion() {
        if(bStoped) return;
    }


    /**
     * Loads all sliders and passes the one whose id matches to initPlayingVideo. If nothing
     * matches or the load fails, nothing happens.
     */
    protected void startSlider(final long sliderId) {
        ApiSlider.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] objects) {
                for (ApiSlider slider : (ApiSlider[]) objects) {
                    if (slider.getId() == sliderId) {
                        initPlayingVideo(slider);
                        break;
                    }
                }

            }

            @Override
            public void onError(int errorCode) {

            }
        });
    }

    /**
     * Dispatches events from the hosting activity by name and ignores unknown names.
     */
    @Override
    public void onEvent(String name, final long newVal, Intent intent) {
        switch(name)  {
            case "hide_controls":
                Log.i(TAG, "actionTime: hide_controls:" + isControlsOverlayVisible());
                if(!isControlsOverlayVisible()) break;
                Log.i(TAG, "actionTime: hide_controls event");
                hideControlsOverlay(false);
                break;
            // Rebinds the player to whatever surface the activity holds now, which may be null.
            case "updateSurface":
                if(mPlayer != null && getActivity() instanceof SurfaceActively) {
                    Surface surface = ((SurfaceActively)getActivity()).getSurface();
                    mPlayer.setSurface(surface);
                }
                break;
            // Only pauses the player and leaves the surface as it is.
            case "adPlay":
                Log.i(TAG, "adPlay setSurface(null)");
                if(mPlayer != null) mPlayer.pause();
                break;
            // Sends the last measured aspect ratio to the activity again once the advert ends.
            case "adFinish":
                Log.i(TAG, "AdvDestroy");
                collEvent("AspectRation", aspectRation, null);
                break;
            // Treats newVal as a slider id and starts that slider 100 ms later.
            case "newPlay":
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startSlider(newVal);
                    }
                }, 100);
                break;
            case "setPosition":
                SytarioStat.call(13);
                setPosition(newVal);
                break;
            // Records statistic 12 for command 1, 13 for commands 2 and 3, and 15 for command 5;
            // any other value records nothing.
            case "play_command":
                switch((int)newVal) {
                    case 1:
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
            // Replays a click from the main screen: the "object" extra goes through the row-click
            // listener with the shared view holder and no row, so intent must be non-null.
            case "mainClick":
                Presenter.ViewHolder itemViewHolder = GlobalVar.activeViewHolder;
                Serializable item = intent.getSerializableExtra("object");
                itemViewClickedListener.onItemClicked(itemViewHolder, item, null, null);
                break;
            case "restart":
                // The position is saved first and restored after playVideo, which prepares the
                // stream anew; the player makes the seek once it is prepared.
                long position = getCurrentPosition();
                playVideo(LBPlaybackFragment.this.play, mAutoPlayExtras);
                mPlayer.seek(position);
                break;
            default:
                break;
        }
    }
    /**
     * Forwards the event to the activity's callMain, and drops it when the activity is not an
     * EventsManager.
     */
    @Override
    public void collEvent(String name, long newVal, Intent intent) {
        if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).callMain(name, newVal, intent);
    }

    protected void action(String name, long newVal) {
        action(name, newVal, null);
    }

    /**
     * Forwards the same way as collEvent; the two-argument form passes a null intent.
     */
    public void action(String name, long newVal, Intent intent) {
        if(getActivity() instanceof EventsManager) ((EventsManager)getActivity()).callMain(name, newVal, intent);
    }
}
