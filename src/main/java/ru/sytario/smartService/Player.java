/*
 * Plays one ad video at a time on a single MediaPlayer, draws it on a surface that the host
 * activity supplies, and reports progress and outcome to one PlayerEvent listener. newInstance
 * stores the sid in the arguments, and onCreate reads it back. onCreateView inflates a hidden
 * view, starts a 100 ms poll that drives updateTimer, and registers the player callbacks. play,
 * PlayUrl or a "playUrl" event resets the player, sets the source, attaches the surface and
 * prepares asynchronously. Completion, errors, the back key and the title button end in
 * stopPlayback and listener events, and playerState decides which reports and cleanups run.
 */
package ru.sytario.smartService;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.widget.BaseFragment;
import ru.sytario.smartService.controller.SurfaceActively;

public class Player extends BaseFragment implements MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * Bundle key under which newInstance stores the sid and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "AdRiverSID";
    public static final String TAG = Player.class.getSimpleName();
    private int sid = 0;
    /**
     * The same player is reused for every ad: play() resets it before each source, stopPlayback
     * stops and resets it, and only onDestroy releases it.
     */
    MediaPlayer smartVideoPlayer = new MediaPlayer();
    /**
     * Stays init until the first play(). play() sets play, pause() sets pause, and stopPlayback
     * and onDestroy set stop. onError stays silent in stop; "stopSmartService", Enter and
     * onDestroy act only in play.
     */
    protected PlayerState playerState = PlayerState.init;
    protected TextView mTextTime;
    protected Button mRkTitle;
    public static Player self;
    /**
     * Built during construction without a Looper argument, so it runs updateTimer on the looper of
     * the thread that creates the fragment.
     */
    Handler monitorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateTimer(false);
        }
    };
    protected ScheduledExecutorService monitor;
    /**
     * True while the activity's surface is attached, so play() sets it only once; stopPlayback and
     * AdvDestroy clear it so the next play attaches it again.
     */
    protected boolean bInitSurface = false;
    protected Surface mSurface;
    protected PlayerEvent listener;

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * Keeps a single listener; a later call replaces the earlier one.
     */
    public void addOnPlayerEvent(PlayerEvent event) {
        listener = event;
    }

    public interface PlayerEvent {
        /**
         * The value is a position or duration in milliseconds for "progress" and "duration", the
         * error code for "error", and 0 for "complete", "buttonClick" and "advStop".
         */
        void onPlayEvent(String event, long value);
    }

    enum PlayerState {
        init, stop, pause, play
    }

    protected static Player mPlayer;

    /**
     * The sid goes into the arguments so it survives the fragment being recreated; mPlayer keeps
     * the most recently built instance.
     */
    public static Player newInstance(int sid) {
        mPlayer = new Player();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, sid);
        mPlayer.setArguments(args);
        return mPlayer;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Landscape clears FLAG_FORCE_NOT_FULLSCREEN and sets FLAG_FULLSCREEN; any other
        // orientation only sets the force-not-fullscreen flag.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    public Player() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, sid keeps its default of 0.
        if (getArguments() != null) {
            sid = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mMainView is inherited, since this class does not declare it.
        mMainView = inflater.inflate(R.layout.fragment_manage, container, false);

        init();

        // Stays hidden until PlayUrl or a "playUrl" event shows it.
        mMainView.setVisibility(View.GONE);
        mTextTime = mMainView.findViewById(R.id.textTime);

        mRkTitle = mMainView.findViewById(R.id.rkTitle);

        // The pool thread only posts a message, so all MediaPlayer polling happens on the
        // handler's thread. The first run is immediate, then one every 100 ms, until onDestroyView.
        monitor = Executors.newScheduledThreadPool(1);
        monitor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        monitorHandler.sendMessage(monitorHandler.obtainMessage());
                    }
                }, 0, 100, TimeUnit.MILLISECONDS);

        // Error, completion and info callbacks are registered once here; play() sets the prepared
        // callback for each source.
        initPlay();
        self = this;
        mRkTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRkTitle.setVisibility(View.GONE);
                // The button hides itself and stops playback before reporting, so the listener
                // sees the player already reset.
                stopPlayback();
                if (listener != null)
                    listener.onPlayEvent("buttonClick", 0);

            }
        });
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops scheduling; a message already posted may still run updateTimer once.
        monitor.shutdownNow();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Released when destroyed mid-ad; otherwise it is idle (reset or never used), and replies
        // of an ad session still loading may reach it through self.
        if (playerState == PlayerState.play) {
            playerState = PlayerState.stop;
            smartVideoPlayer.release();
        }
    }

    public void setLabelText(String text) {
        mRkTitle.setText(text);
    }

    public void setTextTime(String text) {
        mTextTime.setText(text);
    }

    public void setRkTime(String text) {
        mRkTitle.setText(text);
        mRkTitle.requestFocus();
    }

    public void pause() {
        // While paused, isPlaying is false, so updateTimer stops reporting until playback resumes.
        playerState = PlayerState.pause;
        smartVideoPlayer.pause();
    }

    protected void initPlay() {
        if (smartVideoPlayer != null) {
            smartVideoPlayer.setOnErrorListener(this);
            smartVideoPlayer.setOnCompletionListener(this);
            smartVideoPlayer.setOnInfoListener(this);
        }
    }

    public void play(String playedUrl) {

        // Set first, so an error raised while the source is being set up is still reported, since
        // onError is silent only in stop.
        playerState = PlayerState.play;

        mRkTitle.setVisibility(View.VISIBLE);

        // reset returns the player to the idle state from any state, which setDataSource requires.
        smartVideoPlayer.reset();

        Log.i(TAG, "play:" + playedUrl);

        collEvent("adPlay", 0, null);
        try {
            smartVideoPlayer.setDataSource(playedUrl);
        } catch (IOException e) {
            e.printStackTrace();
            // Reported as a player error, so the ad ends instead of preparing a player with no source.
            onError(smartVideoPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }

        // The surface is attached only when the host activity implements SurfaceActively; other
        // hosts play without one.
        if (getActivity() instanceof SurfaceActively) {
            if (!bInitSurface) {
                bInitSurface = true;
                smartVideoPlayer.setSurface(((SurfaceActively) getActivity()).getSurface());
            }
        }
        // prepareAsync returns at once, and playback starts from this callback when preparation
        // finishes.
        smartVideoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                smartVideoPlayer.start();
            }
        });
        smartVideoPlayer.prepareAsync();
    }

    public void stop() {
        stopPlayback();
    }

    /**
     * Focus goes to the title button so key presses land on this view during the ad.
     */
    public void PlayUrl(String path) {
        mMainView.setVisibility(View.VISIBLE);
        play(path);
        mRkTitle.requestFocus();
    }

    /**
     * Detaches and hides only; the player keeps its state, and playerState is not changed.
     */
    public void AdvDestroy() {
        smartVideoPlayer.setSurface(null);
        bInitSurface = false;
        mMainView.setVisibility(View.GONE);
    }

    @Override
    public void onEvent(String event, long params, Intent data) {
        // "AdvDestroy" and "adComplete" only hide the view; "playUrl" reads the address from the
        // "videoUrl" extra.
        switch (event) {
            case "AdvDestroy":
            case "adComplete":
                mMainView.setVisibility(View.GONE);
                break;
            case "stopSmartService":
                if (playerState == PlayerState.play) {
                    AdvDestroy();
                    listener.onPlayEvent("advStop", 0);
                }
                break;
            case "playUrl":
                mMainView.setVisibility(View.VISIBLE);
                play(data.getStringExtra("videoUrl"));
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isKeyDispatched = false;
        // Only key-down counts. Back always detaches and reports "advStop", while Enter reports
        // "buttonClick" only during play; unhandled keys go to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (GlobalVar.isBack(event)) {
                AdvDestroy();
                listener.onPlayEvent("advStop", 0);
                isKeyDispatched = true;
            }
            if (GlobalVar.isEnter(event)) {
                if (playerState == PlayerState.play) {
                    listener.onPlayEvent("buttonClick", 0);
                    isKeyDispatched = true;
                }
            }
        }

        return isKeyDispatched || super.dispatchKeyEvent(event);
    }

    /**
     * Last duration reported to the listener, so it is sent again only when it changes.
     */
    protected int duration = 0;
    /**
     * Offset added to the player's position before reporting; it starts at 0.
     */
    protected int startPlayback = 0;
    /**
     * Last position reported; an equal position on the next tick sends nothing.
     */
    protected int positionPlayback = 0;

    /**
     * Runs every 100 ms, and only while playing. For example, a first tick with duration 30000 and
     * position 1200 reports "duration" 30000 and "progress" 1200. A next tick still at 1200
     * reports nothing.
     */
    protected void updateTimer(boolean force) {
        if (smartVideoPlayer.isPlaying()) {

            if (duration != smartVideoPlayer.getDuration()) {
                duration = smartVideoPlayer.getDuration();
                if (listener != null)
                    listener.onPlayEvent("duration", duration);
            }
            int position = smartVideoPlayer.getCurrentPosition() + startPlayback;
            if (position != positionPlayback) {
                if (listener != null)
                    listener.onPlayEvent("progress", position);
                action("progress", position);
                positionPlayback = position;
            }


        }

    }

    public void byAd() {
        WinTools.Alert("купить отказ от рекламы", "реклама");
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Ошибка видео
        // отчитываемся
        if (listener != null && playerState != PlayerState.stop)
            listener.onPlayEvent("error", what);

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Rendering start is reported as buffering end too; unrecognised codes return false.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                Log.i(TAG, "adBufferingStart");
                action("adBufferingStart", 0, null);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                Log.i(TAG, "adBufferingEnd");
                action("adBufferingEnd", 0, null);
                return true;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                action("adBufferingEnd", 0, null);
                return true;
        }

        return false;
    }

    protected void stopPlayback() {
        // The surface is detached first, so play() attaches it again next time.
        if (bInitSurface) {
            bInitSurface = false;
            smartVideoPlayer.setSurface(null);
        }

        // The state check makes repeated calls, such as from the button and then completion, do
        // nothing after the first.
        if (playerState != PlayerState.stop) {
            playerState = PlayerState.stop;
            smartVideoPlayer.stop();
            smartVideoPlayer.reset();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Stopping first sets stop, so a later onError stays silent before "adComplete" and
        // "complete" go out.
        stopPlayback();
        // Завершение вывода
        // отчитываемся
        action("adComplete", 0, null);

        if (listener != null) {
            listener.onPlayEvent("complete", 0);
        }
    }
}
