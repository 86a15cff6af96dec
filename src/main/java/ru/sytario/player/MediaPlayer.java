/*
 * Plays through a framework android.media.MediaPlayer, routing its error, prepared and completion
 * events to PlayerCallbacks and the shared playback state. setVideoPath resets the player and sets
 * its data source, and the listeners are installed by the first playPause call.
 */
package ru.sytario.player;

import android.app.Activity;
import android.content.Intent;
import android.media.session.PlaybackState;

import java.io.IOException;

public class MediaPlayer extends AbstractPlayer {

    private android.media.MediaPlayer mMediaPlayer = new android.media.MediaPlayer();
    /**
     * Returned by getBufferPercentage; while it stays 0, calcBufferedTime returns curTime
     * unchanged.
     */
    protected int nBufferPercentage = 0;
    /**
     * Start offset of the current source in ms, used when playback completes to decide between
     * reporting completion and looping.
     */
    protected int nStartPlay = 0;

    public MediaPlayer(Activity activity) {
        super(activity);
    }

    @Override
    public void seekTo(int msec) {
        mMediaPlayer.seekTo(msec);
    }

    @Override
    public void collEvent(String event, long durationMillis, Intent intent) {
    }

    @Override
    public void onEvent(String event, long durationMillis, Intent intent) {
    }

    @Override
    public void finishPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
        super.finishPlayback();
    }

    @Override
    public int getBufferPercentage() {
        return nBufferPercentage;
    }

    @Override
    public int getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    protected void setupCallbacks() {
        mMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                // Returning true keeps MediaPlayer from also invoking the OnCompletionListener on
                // the reset player.
                mMediaPlayer.reset();
                if (mPlayerCallbacks != null) {
                    mPlayerCallbacks.onError(mApiPlay, 2);
                }
                mCurrentPlaybackState = PlaybackState.STATE_NONE;
                return true;
            }
        });

        mMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                // Starts only if playback was requested; a source prepared while paused or stopped
                // stays idle.
                if (mCurrentPlaybackState == PlaybackState.STATE_PLAYING) {
                    if (mPlayerCallbacks != null) {
                        mPlayerCallbacks.onInitPlayer(mApiPlay);
                    } else {
                        start();
                    }
                }
            }
        });

        mMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                mCurrentPlaybackState = PlaybackState.STATE_NONE;
                // With a nonzero start offset, or no callbacks, playback loops: for nStartPlay
                // 5000 it seeks back to 5000 ms and starts again instead of reporting completion.
                if (mPlayerCallbacks != null && nStartPlay == 0) {
                    mPlayerCallbacks.onCompletion(mApiPlay);
                } else {
                    seekTo(nStartPlay);
                    start();
                }
            }
        });
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    @Override
    public void setVideoPath(String url, int msec) {
        nStartPlay = msec;
        super.setVideoPath(url, msec);

        try {
            // reset returns the framework player to its idle state, the only state in which
            // setDataSource is accepted, so switching sources works after a previous item.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(videoUrl);
        } catch (IOException e) {
            e.printStackTrace();
            if (mPlayerCallbacks != null) {
                mPlayerCallbacks.onError(mApiPlay, 3);
            }
        }


    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    public void resume() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }

    }
}
