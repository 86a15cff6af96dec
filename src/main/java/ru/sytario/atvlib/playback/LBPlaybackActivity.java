/*
 * Hosts Leanback video playback on a VideoView driven by VideoViewPlayer, with a TextureView
 * surface for adverts started through AdvertStarter and a Player fragment added once Access loads.
 * Player callbacks and the ad flow report through action with a string event name, and onEvent
 * switches on the same names to drive the controller, the loader and view visibility. Ads are
 * requested by a type code: 1 after init, 2 at completion, 4 on an automatic resume and 5 as a
 * mid-roll, and advComplete continues playback according to that code. Shared state is the current
 * ApiPlay, playback position, duration and last ad position; onInit must set currentApiPlay before
 * any ad runs.
 */
package ru.sytario.atvlib.playback;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.session.PlaybackStateCompat;
import androidx.core.os.BuildCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.LeanbackActivity;
import ru.sytario.atvlib.View.player.LBPlayerActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.SytarioStat;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.player.AbstractPlayer;
import ru.sytario.player.VideoViewPlayer;
import ru.sytario.smartService.AdvertStarter;
import ru.sytario.smartService.Player;
import ru.sytario.smartService.controller.SurfaceActively;
import ru.sytario.smartService.model.AdvertResult;

public class LBPlaybackActivity extends LeanbackActivity implements SurfaceActively
{

    /**
     * Logs under LBPlayerActivity's simple name, not this class's.
     */
    private static final String TAG = LBPlayerActivity.class.getSimpleName();

    public static String
            CATALOG = "ApiCatalog",
            VIDEO = "ApiVideo",
            VIDEO_OBJECT = "ApiVideoObject";

    /**
     * Static, so shared by every instance; onActivityResult reads it to restart playback at the
     * last timer position and then clears it.
     */
    public static boolean bMustRestart = false;


    /**
     * Latch for the analog triggers so a held trigger fires rewind or fast-forward once; it is
     * cleared only when both triggers drop below the off threshold.
     */
    private boolean gamepadTriggerPressed = false;

    /**
     * The on threshold sits above the off threshold, leaving a band where the latch keeps its
     * state: an axis value of 0.47 neither fires nor releases.
     */
    private static final float GAMEPAD_TRIGGER_INTENSITY_ON = 0.5f;
    private static final float GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f;


    /**
     * Set by onInit; adv reads its video, so onInit must run before any ad is requested.
     */
    protected ApiPlay currentApiPlay;


    protected View pbLoader;
    /**
     * Video id from the intent's LBPlayerActivity.VIDEO extra, 0 when absent; onNewIntent compares
     * against it to decide whether to relaunch.
     */
    protected int video_id;


    /**
     * When true, an automatic resume skips the resume ad; set by the blockAd event (data 1 means
     * true) and reset on every onInit.
     */
    protected boolean  blockAd = false;
    /**
     * advPosition is the timer value at the last mid-roll, currentPosition the last timer value or
     * controller position, dAdv the mid-roll interval of 600 * 1000 = 600000 in timer units, and
     * duration comes from the duration event for progress stats.
     */
    protected long     advPosition = 0, currentPosition = 0, dAdv = 600*1000, duration = 0;



    protected VideoView mVideoView = null;
    protected TextureView mMainView;

    protected VideoViewPlayer mPlaybackController;
    protected Player mPlayer;



    /**
     * Stored when the TextureView's texture becomes available; getSurface wraps it and returns
     * null until then.
     */
    protected SurfaceTexture  surfaceTextureLocal;

    public AbstractPlayer getPlaybackController()
    {
        return mPlaybackController;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered before the layout: the controls fragment builds its row with this window.
        WinTools.setActivity(this);

        // Created before the layout is set, then given the VideoView once it is found.
        mPlaybackController = new VideoViewPlayer(this);
        setContentView(R.layout.activity_lbplayback);
        pbLoader = findViewById(R.id.pbLoading);

        video_id = getIntent().getIntExtra(LBPlayerActivity.VIDEO, 0);

        mMainView = findViewById(R.id.texture_view_main);

        mMainView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // The texture is stored before updateSurface is announced, so a getSurface call
                // made in response can wrap it.
                surfaceTextureLocal = surface;
                action("updateSurface", 0, null);
            }
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {return false;}
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
        });

        mVideoView = findViewById(R.id.videoView);
        // Keeps D-pad focus off the VideoView in both touch and non-touch modes.
        mVideoView.setFocusable(false);
        mVideoView.setFocusableInTouchMode(false);

        mPlaybackController.setVideoView(mVideoView);


        // Runs last because the callbacks it installs use mVideoView and the controller, which
        // must already be set up.
        loadViews();
    }

    /**
     * True only on Android N or later when the device also reports the picture-in-picture system
     * feature.
     */
    public static boolean supportsPictureInPicture(Context context) {
        return BuildCompat.isAtLeastN()
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void loadViews()
    {

        // The Player fragment is added only on a successful load; on error nothing is added and
        // mPlayer stays null.
        Access.load(new DataSource.LoaderOne() {
            @Override
            public void onLoad(DataObject data)
            {

                mPlayer = Player.newInstance(Access.self.adriver);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.SmartService, mPlayer);
                // Lets the add go through even if the load finishes after the activity state was
                // saved, at the cost of the transaction not surviving a state restore.
                transaction.commitAllowingStateLoss();

            }

            @Override
            public void onError(int code) {

            }
        });

        mPlaybackController.setPlayerCallbacks(new AbstractPlayer.PlayerCallbacks() {
            @Override
            public void onMetadata(ApiVideo video)
            {
                action("native_metadata", video.getId(), null);
            }

            @Override
            public void onPlaybackState(int playbackState)
            {
                action("native_playback_state", playbackState, null);
            }

            @Override
            public void onInit(ApiPlay play)
            {
                // Each new play starts with resume ads allowed again.
                blockAd = false;

                currentApiPlay = play;


                // Either the catalog or the play having svod 1 shows the subscription alert
                // instead; stats and the geo check run only when both differ from 1.
                if (play.getCatalog().svod != 1 && play.svod != 1)
                {
                    SytarioStat.setVideo(play);

                    Access.self.callGemius(play.channel_id);
                    SytarioStat.call(1);
                    SytarioStat.clickHouseVideo("init");

                    // A geo-blocked play never starts an ad; the alert's button closes the
                    // activity.
                    if (!play.isGeoAccess) {
                        SytarioStat.call(2);
                        SytarioStat.clickHouseVideo("geo_blocked");
                        WinTools.AlertMessage("Нам очень жаль, но сейчас видео \"" + play.name + "\" недоступно для просмотра в вашей стране. Мы понимаем, что вас огорчают такие ограничения. Мы прикладываем все усилия, чтобы наше видео стало доступным в любой точке мира.", "Ограничение по территории", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }
                    else
                    {
                        // Requests the type 1 ad, so playback starts in advComplete(1) once the ad
                        // is destroyed; the play id is also added to the history favourites.
                        action("adv", 1, null);
                        GlobalVar.GlobalVars().addFav("history", String.valueOf(play.id));
                    }
                }
                else
                {
                    WinTools.AlertMessage("Этот контенти доступен только по подписке", "Платный контент", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }

            @Override
            public void onInitPlayer(ApiPlay play)
            {
                // Resumes as soon as the player is initialised, apart from the ad flow.
                mPlaybackController.resume();
            }

            @Override
            public void onResume(ApiPlay play, boolean isUser)
            {
                // An automatic resume with ads not blocked goes through a type 4 ad and resumes in
                // advComplete(4); a user resume, or any resume while ads are blocked, resumes
                // directly.
                if(!(isUser || blockAd)) {
                    action("adv", 4, null);
                }
                else {
                    SytarioStat.clickHouseVideo("resume_by_user");
                    mPlaybackController.resume();
                }

            }

            @Override
            public void onProgress(ApiPlay play, int position)
            {
                // Progress is forwarded as native_progress only below Lollipop.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                    action("native_progress", position, null);
            }

            @Override
            public void onCompletion(ApiPlay play)
            {
                SytarioStat.call(21);
                SytarioStat.clickHouseVideo("playback_end");

                // The completion ad's advComplete(2) skips to the next item on Lollipop and later.
                action("adv", 2, null);
            }

            @Override
            public void onError(ApiPlay play, int what)
            {
            }

            @Override
            public void onStateChange(ApiPlay play, int stateId)
            {
                action("native_playback_state", stateId, null);

                // Any state other than buffering sends bufferingEnd, which hides the loader in
                // onEvent.
                if (stateId != PlaybackStateCompat.STATE_BUFFERING)
                    action("bufferingEnd", 0, null);
                else
                    action("bufferingStart", 0, null);
            }

            @Override
            public void onSeek(ApiPlay play)
            {
                SytarioStat.call(13);
                SytarioStat.clickHouseVideo("seek");
            }

            @Override
            public void onPause(ApiPlay play)
            {
                SytarioStat.call(14);
                SytarioStat.clickHouseVideo("pause_by_user");
            }

            @Override
            public void onVideoSize(ApiPlay play, int width, int height)
            {
                // Center the video horizontally on a 1280x720 screen
                int screenHeight = 720;
                int screenWidth = 1280;


                // Width of the video scaled to the 720 screen height, with the product taken in
                // int before the float division; a 640x480 source gives 720 * 640 / 480 = 960 and
                // m = (1280 - 960) / 2 = 160 per side, while 1920x1080 gives 1280 and m = 0.
                int w = Math.round(screenHeight * width / (float) height);

                int m = (screenWidth - w) / 2;
                Log.i(TAG, "margin:"+m);


                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                lp.setMargins(m, 0, m, 0);
            }
        });





    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops the controller after the superclass teardown.
        mPlaybackController.finishPlayback();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // On Lollipop and later, asks to keep playing while a translucent activity covers this
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            requestVisibleBehind(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i(TAG, "onKeyDown action:"+event.getAction()+"  code: "+event.getKeyCode());

        // R1 and L1 are consumed here; L2 and R2 act and still fall through to the superclass
        // handler.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_R1) {
            getMediaController().getTransportControls().skipToNext();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L1) {
            getMediaController().getTransportControls().skipToPrevious();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_L2) {
            getMediaController().getTransportControls().rewind();
        } else if (keyCode == KeyEvent.KEYCODE_BUTTON_R2) {
            getMediaController().getTransportControls().fastForward();
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The left trigger takes precedence when both cross the on threshold in the same event.
        if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().rewind();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_RTRIGGER) > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
            getMediaController().getTransportControls().fastForward();
            gamepadTriggerPressed = true;
        } else if (event.getAxisValue(MotionEvent.AXIS_LTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF && event.getAxisValue(MotionEvent.AXIS_RTRIGGER) < GAMEPAD_TRIGGER_INTENSITY_OFF) {
            gamepadTriggerPressed = false;
        }
        return super.onGenericMotionEvent(event);
    }

    /**
     * Dispatches by event name; data means something different per event (seek target, position,
     * ad type, flag), and unknown names are ignored.
     */
    @Override
    public void onEvent(String event, long data, Intent intent)
    {
        switch (event)
        {
            case "native_next":
                mPlaybackController.skipToNext();
                break;
            case "native_previous":
                mPlaybackController.skipToPrevious();
                break;
            case "native_fastForward":
                mPlaybackController.fastForward();
                break;
            case "native_stop":
                mPlaybackController.pause();
                break;
            case "native_rewind":
                mPlaybackController.rewind();
                break;

            case "blockAd":
                blockAd = data==1;

                break;

            case "native_play":
                mPlaybackController.resume();
                break;
            case "native_pause":
                mPlaybackController.pause();
                break;
            case "native_seek_to":
                // The long position is narrowed to int for the controller.
                mPlaybackController.seekTo((int) data);
                break;


            case "duration":
                duration = data;
                break;
            case "updateTimer":

                // data is the playback position, which a restart from settings resumes at.
                currentPosition = data;

                SytarioStat.timeProgress(data, duration);

                // Show a mid-roll ad once the interval since the last one has passed
                if (dAdv < (data - advPosition))
                {
                    // With dAdv at 600000, a timer value of 600001 starts an ad and moves
                    // advPosition there, so the next ad needs a value above 1200001; exactly
                    // 600000 does not trigger because the test is strict.
                    advPosition = data;
                    // Playback stays paused until advComplete(5) resumes it after the type 5 ad is
                    // destroyed.
                    mPlaybackController.pause();

                    Log.i(TAG, "updateTimer:"+data);


                    action("adv", 5, null);

                }

                break;
            case "exitPlayer":
                finish();
                break;

            case "adBufferingStart":
            case "bufferingStart":
                pbLoader.setVisibility(View.VISIBLE);
                break;
            case "adBufferingEnd":
            case "bufferingEnd":
                pbLoader.setVisibility(View.GONE);
                break;

            case "adPlay":
                // During an ad the controls are hidden and the texture view is shown; AdvDestroy
                // restores the controls and advComplete hides the texture view.
                findViewById(R.id.playback_controls_fragment).setVisibility(View.GONE);
                mMainView.setVisibility(View.VISIBLE);

                break;
            case "AdvDestroy":
                findViewById(R.id.playback_controls_fragment).setVisibility(View.VISIBLE);

                break;
            case "adComplete":
                pbLoader.setVisibility(View.GONE);
                break;

            case "settings":
                // Request code 1 is the code onActivityResult checks for the settings result.
                startActivityForResult(new Intent(this, SettingsActivity.class), 1);
                break;

            case "adv":
                adv((int) data);
                break;

            case "advComplete":

                mMainView.setVisibility(View.GONE);
                // type is the code given to adv, so playback continues the way that ad's trigger
                // requires.
                advComplete((int) data);
                break;

            case "restart":
                mPlaybackController.pause();
                // Pauses first, then restarts playback at the position passed in data.
                mPlaybackController.restartPlayback((int) data);
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int videoId = intent.getIntExtra(LBPlayerActivity.VIDEO, 0);

        // A matching id is ignored and playback continues; a different id stops the smart service,
        // starts the activity with the new intent and finishes this instance.
        if (videoId != video_id)
        {
            action("stopSmartService", 0, null);
            startActivity(intent);

            finish();
        }
    }

    /**
     * Type 1 starts playback from position 0, 2 skips to the next item on Lollipop and later, 4
     * logs a user resume and resumes, and 5 resumes after a mid-roll; any other code does nothing.
     */
    protected void advComplete(int type)
    {

        switch (type)
        {
            case 1:
                // Resetting the saved position means a restart from settings before the first
                // timer tick begins at 0.
                currentPosition = 0;

                SytarioStat.clickHouseVideo("playback_start");
                SytarioStat.call(9);

                mPlaybackController.resume();

                break;

            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    getMediaController().getTransportControls().skipToNext();

                break;

            case 4:

                SytarioStat.call(10);
                SytarioStat.clickHouseVideo("resume_by_user");
                mPlaybackController.resume();

                break;

            case 5:
                mPlaybackController.resume();
                break;

            default:
                break;
        }
    }

    @Override
    public Surface getSurface() {
        Log.i(TAG, "getSurface:");
        // A new Surface wraps the stored texture on each call; null until
        // onSurfaceTextureAvailable has run.
        return surfaceTextureLocal == null ? null : new Surface(surfaceTextureLocal);
    }

    @Override
    public SurfaceView getSurfaceView() {
        // No SurfaceView is used; adverts render through the TextureView's surface.
        return null;
    }


    protected void adv(final int type)
    {
        AdvertStarter starter = new AdvertStarter();
        // The catalog comes from the intent's CATALOG extra, 0 when absent.
        ApiCatalog catalog = ApiChannel.getCatalogAll(getIntent().getIntExtra(LBPlayerActivity.CATALOG, 0));

        // When the advert is destroyed, its type is sent under the advComplete name, which onEvent
        // handles by calling advComplete.
        starter.Run(1, currentApiPlay.getVideo(), catalog.adv_сat, new AdvertStarter.AdvertEvent() {
            @Override
            public void destroy(AdvertResult result)
            {
                collEvent("advComplete", type, null);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Checked for every result regardless of request code; restarts at the last timer position
        // and clears the static flag.
        if (bMustRestart)
        {
            action("restart", currentPosition, null);
            bMustRestart = false;
        }


        // Only the settings request returning action 100 restarts, at the controller's live
        // position; if bMustRestart was also set, restart is requested twice in this one call.
        if (requestCode == 1 && data != null) {
            int action = data.getIntExtra("action", 0);
            if (action == 100)
            {
                currentPosition = mPlaybackController.getCurrentPosition();
                action("restart", currentPosition, null);

            }
        }
    }
}
