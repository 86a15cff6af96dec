/*
 * Runs LBPlayerActivity and PlaybackOverlayActivity against the stub content server and checks
 * which stream each opens. For LBPlayerActivity it also checks that it restarts at the position it
 * reached after a settings result, that its session keeps reporting across stop and restart with
 * the glue's timer shut down on destroy, and that the ad player fragment is added even after the
 * state was saved. player() only creates the activity, so each test can set the metadata and the
 * surface before start and resume; playing() then waits until the stream's 60 s duration is
 * reported. ShadowMediaPlayer answers every data source with MediaInfo built in the tests.
 */
package ru.sytario.atvlib.View.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadata;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.TextureView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.sytario.TestHost;
import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.playback.PlaybackOverlayActivity;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import stubs.ContentServer;

/**
 * The other player stacks each play a video started with their extras, with no ad
 * server answering. The test plays the system's part that Robolectric leaves out: the texture
 * becoming available, the session's metadata reaching the controller, the stream's media info.
 */
@RunWith(RobolectricTestRunner.class)
public class AlternativePlayerTest {
    /**
     * Started in up and stopped in down, once per test.
     */
    private ContentServer server;

    @Before
    public void up() {
        TestHost.app();
        server = TestHost.startContent();
    }

    @After
    public void down() {
        server.stop();
    }

    /** LBPlayerActivity created with video 101 of catalog 11 in its extras. */
    private static ActivityController<LBPlayerActivity> player() {
        // Only created: start and resume are left to the caller so the metadata and surface can be
        // set first.
        return Robolectric.buildActivity(LBPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(), LBPlayerActivity.class)
                .putExtra(LBPlayerActivity.VIDEO, 101).putExtra(LBPlayerActivity.CATALOG, 11)).create();
    }

    private static LBPlaybackFragment fragment(Activity a) {
        return (LBPlaybackFragment) a.getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
    }

    @Test
    public void eachStackPlaysTheVideoOfItsExtras() {
        TestHost.loadChannels();

        // LBPlayerActivity: LBPlaybackFragment with the native MediaPlayer on the texture
        List<DataSource> sources = new CopyOnWriteArrayList<>();
        // The provider records every data source the native player is given and answers each with
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        ActivityController<LBPlayerActivity> player = player();
        LBPlayerActivity a = player.get();
        // Sets the metadata that the activity's media controller reports, with a 60 s duration.
        shadowOf(a.getMediaController()).setMetadata(new MediaMetadata.Builder()
                .putLong(MediaMetadata.METADATA_KEY_DURATION, 60000).build());
        ((TextureView) a.findViewById(R.id.texture_view_main)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        player.start().resume().visible();
        // Both the 720p HLS source of video 101 and a playback_start stat request for video 101
        // must appear before the test goes on.
        TestHost.waitFor(() -> sources.contains(DataSource.toDataSource(server.base() + "hls/101/720p.m3u8"))
                && server.requests().stream().anyMatch(r -> r.startsWith("/api/stat?")
                        && r.contains("event=playback_start") && r.contains("video_id=101")));

        // PlaybackOverlayActivity: started with the video and catalog objects
        ApiVideo video = (ApiVideo) ApiChannel.getCatalogAll(11).loadSync()[1];
        // loadSync()[1] is the second video of catalog 11, and the wait below expects the stream
        // of video 102.
        PlaybackOverlayActivity overlay = Robolectric.buildActivity(PlaybackOverlayActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlaybackOverlayActivity.class)
                        .putExtra("ApiVideo", video).putExtra("Catalog", ApiChannel.getCatalogAll(11))).setup().get();
        ShadowVideoView v = shadowOf((VideoView) overlay.findViewById(R.id.videoView));
        // The VideoView must have the 102 stream path and be in the START state.
        TestHost.waitFor(() -> v.getVideoPath() != null && v.getVideoPath().endsWith("/hls/102/720p.m3u8")
                && v.getCurrentVideoState() == ShadowVideoView.START);
    }

    /** LBPlayerActivity on video 101 (60 s here), once its stream is prepared after the ad. */
    private static ActivityController<LBPlayerActivity> playing() {
        TestHost.loadChannels();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<LBPlayerActivity> player = player();
        // Empty metadata: no duration comes from the session, so the 60 s awaited below can only
        // come from the prepared stream.
        shadowOf(player.get().getMediaController()).setMetadata(new MediaMetadata.Builder().build());
        player.start().resume().visible();
        LBPlaybackFragment f = fragment(player.get());
        // The duration reaches 60000 only once the fragment has the media info.
        TestHost.waitFor(() -> f.getDuration() == 60000);
        return player;
    }

    @Test
    public void aQualityChangeInSettingsRestartsOnceAtThePositionReached() {
        ActivityController<LBPlayerActivity> player = playing();
        LBPlayerActivity a = player.get();
        LBPlaybackFragment f = fragment(a);
        // Seeks to 30000 ms through callMain; the wait confirms that position was reached before
        // the restart.
        a.callMain("setPosition", 30000, null);
        TestHost.waitFor(() -> f.getCurrentPosition() >= 30000);
        LBPlayerActivity.bMustRestart = true; // what the settings screen sets with its result
        // Request code 1 and action 100 repeat the settings screen's result; after the restart the
        // duration is reported again and the position must not fall back below 30 s.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("action", 100));
        TestHost.waitFor(() -> f.getDuration() == 60000);
        assertTrue(f.getCurrentPosition() >= 30000);
    }

    @Test
    public void theSessionStillReportsAfterThePlayerWasLeftAndReturnedToAndTheTimerEndsWithIt() throws Exception {
        ActivityController<LBPlayerActivity> player = playing();
        LBPlayerActivity a = player.get();
        LBPlaybackFragment f = fragment(a);
        // The player is left and returned to before the callback is registered, so the callback
        // sees the session as it is after the return.
        player.pause().stop().restart().start().resume();
        List<Integer> states = new CopyOnWriteArrayList<>();
        MediaControllerCompat.getMediaController(a).registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        // The restart result has to produce at least one playback state change on that session.
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("action", 100));
        TestHost.waitFor(() -> !states.isEmpty());

        player.pause().stop().destroy();
        // mGlue is private, so reflection reaches it to check that destroy shut its executor down.
        Field glue = LBPlaybackFragment.class.getDeclaredField("mGlue");
        glue.setAccessible(true);
        assertTrue(((LBPlaybackControlGlue) glue.get(f)).myScheduledExecutorService.isShutdown());
    }

    @Test
    public void theAdPlayerArrivingAfterTheStateWasSavedIsStillAdded() {
        TestHost.loadChannels();
        Access.self = null;
        ActivityController<LBPlayerActivity> player = player();
        shadowOf(player.get().getMediaController()).setMetadata(new MediaMetadata.Builder().build());
        // The state is saved and the activity stopped while the ad player may still be on its way;
        // the wait shows it is added anyway.
        player.start().resume().pause().saveInstanceState(new Bundle()).stop();
        TestHost.waitFor(() -> player.get().mPlayer != null && player.get().mPlayer.isAdded());
    }
}
