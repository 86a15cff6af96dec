package ru.sytario.atvlib.View.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;
import androidx.leanback.media.MediaPlayerGlue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import ru.sytario.common.models.ApiVideo;

/**
 * The MediaPlayerGlue of LBPlaybackVideoFragment, with the seek and step calls the fragment makes
 * and a callback that refreshes the controls from the fragment's media session.
 */
public class LBMediaPlayerGlue extends MediaPlayerGlue {

    public LBMediaPlayerGlue(Context context) {
        super(context);
    }

    public MediaController.Callback createMediaControllerCallback() {
        return new MediaController.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackState state) {
                onStateChanged();
            }

            @Override
            public void onMetadataChanged(MediaMetadata metadata) {
                LBMediaPlayerGlue.this.onMetadataChanged();
            }
        };
    }

    /**
     * The fragment clamps the position to the media first. Nothing happens before the media is
     * prepared.
     */
    public void seek(int position) {
        seekTo(position);
    }

    /**
     * One FAST_FORWARD_REWIND_STEP (10 s) back, not before the start.
     */
    public void rewind() {
        seekTo(Math.max(0, getCurrentPosition() - FAST_FORWARD_REWIND_STEP));
    }

    /**
     * One FAST_FORWARD_REWIND_STEP (10 s) on, not past the end.
     */
    public void fastForward() {
        seekTo(Math.min(getMediaDuration(), getCurrentPosition() + FAST_FORWARD_REWIND_STEP));
    }

    /**
     * Shows the video's title at once and its card image once loaded.
     */
    public void onMetadataChanged(ApiVideo video) {
        setTitle(video.getTitle());
        onMetadataChanged();
        Glide.with(getContext())
                .load(video.getCardImageUrl())
                .asBitmap()
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        setCover(new BitmapDrawable(getContext().getResources(), resource));
                        onMetadataChanged();
                    }
                });
    }
}
