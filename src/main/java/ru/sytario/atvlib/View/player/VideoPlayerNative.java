/*
 * Plays one media uri through an Android MediaPlayer and forwards its events to registered
 * listeners. The constructor registers the callbacks and calls prepare, which resets the player,
 * sets the uri from the renderer builder and prepares asynchronously. onPrepared then marks the
 * player prepared, applies any seek asked for meanwhile, starts playback and attaches the stored
 * surface. Seeks are bracketed by buffering start and buffering end state changes, the end coming
 * from the seek complete callback. PlayerControl exposes the same MediaPlayer to a MediaController
 * and reports 0 where a value is unknown.
 */
package ru.sytario.atvlib.View.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.widget.MediaController;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoPlayerNative implements
                                MediaPlayer.OnPreparedListener,
                                MediaPlayer.OnErrorListener,
                                MediaPlayer.OnInfoListener,
                                MediaPlayer.OnCompletionListener
{
    private static final String TAG = VideoPlayerNative.class.getName();

    /**
     * Of these methods the player itself calls getUri in prepare and cancel in release.
     */
    public interface RendererBuilder {
        void buildRenderers(VideoPlayerNative player);
        void cancel();
        String getUri();
        Context getContext();
    }

    /**
     * onStateChanged receives MediaPlayer info codes, namely buffering start, buffering end or
     * video rendering start; onError receives the MediaPlayer what code.
     */
    public interface Listener
    {
        void onStateChanged(int nState);
        void onError(int nError);
        void onVideoSizeChanged(int nWidth, int nHeight);
        void onCompletion();
    }

    /**
     * One instance for the lifetime of the player, handed out by getPlayerControl.
     */
    PlayerControl mPlayerControl = new PlayerControl();

    protected RendererBuilder rendererBuilder;

    /**
     * Set in onPrepared, cleared by prepare and stop. While it is false both duration getters
     * report 0 and play does not start the player.
     */
    protected boolean bPrepare = false;
    /**
     * A seek asked for while preparing, made once prepared; 0 for none.
     */
    protected long nSeek = 0;
    /**
     * Last video size reported by the player, 0 until the first size callback.
     */
    protected int nWidth = 0;
    protected int nHeight = 0;

    protected Handler mainHandler;

    /**
     * Copy on write so the callback loops can iterate while addListener adds; a listener added
     * twice is called twice.
     */
    private final CopyOnWriteArrayList<Listener> listeners;

    /**
     * Kept so onPrepared can attach it to the player once preparation finishes.
     */
    private Surface surface = null;
    /**
     * Changed only through setBackgrounded, which acts only when the value changes.
     */
    private boolean backgrounded;

    private MediaPlayer mMediaPlayer;

    public VideoPlayerNative(RendererBuilder rendererBuilder)
    {
        this.rendererBuilder = rendererBuilder;

        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnPreparedListener(this);

        // The size is stored in the fields before each listener gets it.
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                nWidth = width;
                nHeight = height;
                for(Listener l : listeners)
                {
                    l.onVideoSizeChanged(nWidth, nHeight);
                }
            }
        });

        mMediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log.i(TAG, "onBufferingUpdate:" + percent);
            }
        });

        // Reports seek completion as buffering end, closing the buffering start that seekTo sends
        // before it seeks.
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                onInfo(mp, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
            }
        });

        // Starts loading at once; playback then begins by itself in onPrepared, with no call to
        // play needed.
        prepare();
        mainHandler = new Handler();
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.i(TAG, "onPrepared;");
        bPrepare = true;
        // bPrepare must already be true here, or seekTo would store the position back into nSeek
        // instead of seeking; a pending 0 is ignored by seekTo.
        seekTo(nSeek);
        nSeek = 0;
        // Starting here means every completed preparation begins playback.
        mMediaPlayer.start();

        if(surface != null) {
            mMediaPlayer.setSurface(surface);
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so per the platform contract it
     * then calls onCompletion and listeners get onCompletion after onError.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.i(TAG, "onError:" + what + " extra:" + extra);
        for(Listener l : listeners)
        {
            l.onError(what);
        }
        return false;
    }

    /**
     * Also called directly by seekTo and by the seek complete callback with extra 0. Only the
     * three codes below reach listeners and are reported handled with true; any other code returns
     * false.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int info, int extra) {
        Log.i(TAG, "onInfo:" + info);
        switch (info) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                for(Listener l : listeners)
                {
                    l.onStateChanged(info);
                }
                return true;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.i(TAG, "onCompletion");

        for(Listener l : listeners)
        {
            l.onCompletion();
        }
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    /**
     * Same value as getDuration.
     */
    public long getMediaDuration()
    {
        return getDuration();
    }

    /**
     * Milliseconds; unlike PlayerControl.getDuration, a -1 from the player is passed through
     * unchanged.
     */
    public long getDuration()
    {
        if( mMediaPlayer == null )
            return 0;

        if(!bPrepare)
            return 0;

        return mMediaPlayer.getDuration();
    }

    public void seek(long position)
    {
        seekTo(position);
    }

    /**
     * A position of 0 is ignored, so this never seeks to the start. Other positions are cast to
     * int milliseconds; before onPrepared they are kept for it.
     */
    public void seekTo(long position)
    {
        if( mMediaPlayer == null )
            return;

        if( position == 0 )
            return;

        // a preparing player cannot seek yet
        if( !bPrepare ) {
            nSeek = position;
            return;
        }

        // report buffering until the seek completes
        onInfo(mMediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // Example: while prepared, seekTo(90000) sends buffering start to listeners now and
        // buffering end when the player reports the seek complete.
        mMediaPlayer.seekTo((int) position);
    }

    /**
     * Not gated on bPrepare, so it reads the player in any state.
     */
    public long getCurrentPosition()
    {
        if( mMediaPlayer == null )
            return 0;

        return mMediaPlayer.getCurrentPosition();

    }

    /**
     * Clears the prepared flag and pending seek before reset, so the next onPrepared starts fresh.
     * An IOException from setDataSource is only logged and prepareAsync still runs. This is the
     * way back to playing after stop, since play does not restart a stopped player.
     */
    public void prepare()
    {
        bPrepare = false;
        nSeek = 0;
        mMediaPlayer.reset();

        try
        {
            mMediaPlayer.setDataSource(rendererBuilder.getUri());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        mMediaPlayer.prepareAsync();
    }

    /**
     * Only a playing player is stopped; a paused one is left as is and keeps bPrepare true.
     */
    public void stop()
    {
        if(mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
            bPrepare = false;
        }
    }

    public void play()
    {
        // A stopped player needs a new prepare, and onPrepared starts a preparing one.
        if( bPrepare && !mMediaPlayer.isPlaying() )
            mMediaPlayer.start();
    }

    /**
     * bPrepare stays true, so play resumes from here.
     */
    public void pause()
    {
        if( mMediaPlayer.isPlaying() )
            mMediaPlayer.pause();
    }

    public void setRendererBuilder(RendererBuilder rendererBuilder) {
        this.rendererBuilder = rendererBuilder;
    }

    /**
     * Going to the background drops the stored surface; coming back does nothing here, so a new
     * surface comes only from setSurface.
     */
    public void setBackgrounded(boolean backgrounded) {
        if (this.backgrounded == backgrounded) {
            return;
        }
        this.backgrounded = backgrounded;
        if (backgrounded) {
            blockingClearSurface();
        }
    }

    /**
     * Given to the player now and also stored so onPrepared can attach it after a new preparation.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;

        if(mMediaPlayer != null)
        {
            mMediaPlayer.setSurface(surface);
        }

        pushSurface(false);
    }

    public Surface getSurface()
    {
        return this.surface;
    }

    /**
     * Only the stored reference is cleared; nothing here reaches the MediaPlayer, so it keeps any
     * surface already set, and onPrepared will not attach one.
     */
    public void blockingClearSurface()
    {
        surface = null;
        pushSurface(true);
    }

    /**
     * Reports pause and both seek directions as allowed and the buffer percentage as 0; apart from
     * getDuration these calls go to the MediaPlayer without checking bPrepare.
     */
    public class PlayerControl implements MediaController.MediaPlayerControl {
        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getBufferPercentage() {
            return 0;
        }

        @Override
        public int getAudioSessionId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int getCurrentPosition() {
            // A position of -1 is reported as 0.
            return mMediaPlayer.getCurrentPosition()==-1?0:mMediaPlayer.getCurrentPosition();
        }

        @Override
        public int getDuration() {

            if (!bPrepare) return 0;
            // a duration of -1 means unknown length
            return (mMediaPlayer.getDuration() != -1) ? mMediaPlayer.getDuration() : 0;
        }

        @Override
        public boolean isPlaying() {
            return mMediaPlayer.isPlaying();
        }

        @Override
        public void start() {
            mMediaPlayer.start();
        }

        public void play() {
            mMediaPlayer.start();
        }

        @Override
        public void pause() {
            mMediaPlayer.pause();
        }

        /**
         * Example with a 60000 ms duration: 75000 clamps to 60000 and -500 to 0. An unknown
         * duration of -1 sends any request to 0, and before preparation getDuration gives 0, so
         * every target clamps to 0.
         */
        @Override
        public void seekTo(int position) {
            // a duration of -1 means unknown length
            long target = mMediaPlayer.getDuration()==-1?0:position;
            target = Math.min(Math.max(0, target), getDuration());
            mMediaPlayer.seekTo((int) target);
        }


    }

    public PlayerControl getPlayerControl()
    {
        return mPlayerControl;
    }

    private void pushSurface(boolean blockForSurfacePush) {
    }

    /**
     * Cancels the builder, forgets the surface and releases the MediaPlayer, in that order.
     */
    public void release() {
        rendererBuilder.cancel();
        surface = null;
        if( mMediaPlayer != null )
            mMediaPlayer.release();
    }

    /**
     * Always 0.
     */
    public int getBufferedPosition() {
        return 0;
    }

    public void mute(boolean mute) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
    }

    /**
     * Holds a context, user agent and uri; only the uri and context are handed back, and
     * buildRenderers and cancel do nothing.
     */
    public static class ExtractorRendererBuilder implements RendererBuilder {

        private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
        private static final int BUFFER_SEGMENT_COUNT = 256;

        private final Context context;
        private final String userAgent;
        private final String uri;

        public ExtractorRendererBuilder(Context context, String userAgent, String uri) {
            this.context = context;
            this.userAgent = userAgent;
            this.uri = uri;
        }

        @Override
        public void buildRenderers(VideoPlayerNative player) {
        }

        @Override
        public void cancel() {
            //nothing to do
        }

        @Override
        public Context getContext() {
            return this.context;
        }

        @Override
        public String getUri() {
            return this.uri;
        }
    }

}
