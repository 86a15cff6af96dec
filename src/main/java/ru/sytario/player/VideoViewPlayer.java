/*
 * Plays through an android.widget.VideoView, which must be supplied by setVideoView before any
 * path, seek or callback method dereferences it. Its info, error, prepared and completion events
 * update the shared playback state and forward to PlayerCallbacks. The start offset recorded in
 * setVideoPath is applied when the view reports the media prepared.
 */
package ru.sytario.player;

import android.app.Activity;
import android.content.Intent;
import android.media.session.PlaybackState;
import android.widget.VideoView;

public class VideoViewPlayer extends AbstractPlayer {

    private VideoView mVideoView;

    public VideoViewPlayer(Activity activity) {
        super(activity);
    }

    /**
     * Start offset in ms recorded by setVideoPath and applied in the prepared listener.
     */
    protected int nStartPlay = 0;

    @Override
    public void onEvent(String event, long duration, Intent intent) {
    }

    @Override
    public void collEvent(String event, long durationMillis, Intent intent) {
    }

    @Override
    public int getBufferPercentage() {
        // No buffer level is reported, so calcBufferedTime always returns curTime.
        return 0;
    }

    /**
     * Installs the listeners immediately, so the view must be set before playback; playPause may
     * install them again on a later call, replacing these with identical ones.
     */
    public void setVideoView(VideoView videoView) {
        mVideoView = videoView;
        setupCallbacks();
    }

    @Override
    public void seekTo(int msec) {
        if (mPlayerCallbacks != null) {
            mPlayerCallbacks.onSeek(mApiPlay);
        }
        mVideoView.seekTo(msec);
    }

    @Override
    public void finishPlayback() {

        if (mVideoView != null) {
            mVideoView.stopPlayback();
            mVideoView.suspend();
            mVideoView.setVideoURI(null);
        }

        super.finishPlayback();
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView == null ? 0 : mVideoView.getCurrentPosition();
    }

    @Override
    protected void setupCallbacks() {

        mVideoView.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
                // Goes through setCurrentPlaybackState, so callbacks get onStateChange for
                // buffering and for the resume after it; first rendered frame also counts as
                // playing.
                switch (what) {
                    case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        setCurrentPlaybackState(PlaybackState.STATE_BUFFERING);
                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
                        break;
                    case android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        mVideoView.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                mVideoView.stopPlayback();
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onError(mApiPlay, 2);
                }
                // Written directly, so no onStateChange is sent; the next playPause call
                // reinstalls listeners because the state is none.
                mCurrentPlaybackState = PlaybackState.STATE_NONE;
                return false;
            }
        });

        mVideoView.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                int videoHeight = mp.getVideoHeight();
                int videoWidth = mp.getVideoWidth();

                // The video size is reported on every prepare, whether or not playback is
                // requested.
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onVideoSize(mApiPlay, videoWidth, videoHeight);
                }

                if (mCurrentPlaybackState == PlaybackState.STATE_PLAYING) {
                    // A nonzero offset is applied here rather than by callbacks: for nStartPlay
                    // 5000 the view seeks to 5000 ms and starts.
                    if (mPlayerCallbacks != null && nStartPlay == 0) {
                        mPlayerCallbacks.onInitPlayer(mApiPlay);
                    } else {
                        seekTo(nStartPlay);
                        start();
                    }
                }
            }
        });

        mVideoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                mCurrentPlaybackState = PlaybackState.STATE_NONE;
                // Without callbacks the view is started again from its current position.
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onCompletion(mApiPlay);
                } else {
                    start();
                }
            }
        });

    }

    @Override
    public void start() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    @Override
    public void setVideoPath(String url, int msec) {
        nStartPlay = msec;
        super.setVideoPath(url, msec);

        // The view is reset to 0 here; the requested offset is applied later by the prepared
        // listener.
        mVideoView.setVideoPath(videoUrl);
        mVideoView.seekTo(0);
        mVideoView.resume();
    }

    @Override
    public void pause() {
        if (mPlayerCallbacks != null) {
            mPlayerCallbacks.onPause(mApiPlay);
        }
        if (mVideoView != null) {
            mVideoView.pause();
        }
        updatePlaybackState();
    }

    @Override
    public void resume() {
        if (mVideoView != null) {
            mVideoView.start();
            // Marks playback as playing so callbacks and the session see the change.
            setCurrentPlaybackState(PlaybackState.STATE_PLAYING);
            updatePlaybackState();
        }

    }
}
