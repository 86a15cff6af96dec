/*
 * Plays videos through LBPlaybackActivity against a stub content server that is started before and
 * stopped after each test. play loads the channel list as the splash does and launches the
 * activity with the VIDEO and CATALOG extras. playing then waits until the video view has a path
 * with the expected ending and has been started. Playback is steered through the media session
 * callback and the controls fragment. It is observed through the VideoView shadow, the stored
 * preferences and the statistics requests the server recorded, which stat searches.
 */
package ru.sytario.atvlib.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.widget.FrameLayout;
import android.widget.VideoView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.sytario.TestHost;
import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.player.AbstractPlayer;
import stubs.ContentServer;

/**
 * Against the replacement server, with no ad server answering (every ad flow fails and playback
 * goes on). Robolectric's MediaController does not reach the session, so what the transport
 * controls would deliver is given to the session callback.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Tests edit this server's data before launching, to shape its answers, and read the requests
     * it recorded.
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

    /** The splash's data load (the playlist needs the catalogs), then the activity's real intent. */
    private static LBPlaybackActivity play(int video, int catalog) {
        TestHost.loadChannels();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                .putExtra(LBPlaybackActivity.VIDEO, video).putExtra(LBPlaybackActivity.CATALOG, catalog);
        return Robolectric.buildActivity(LBPlaybackActivity.class, intent).setup().get();
    }

    private static ShadowVideoView view(Activity a) {
        return shadowOf((VideoView) a.findViewById(R.id.videoView));
    }

    /** Waits for the stream ending so to be set and started (which the end of the pre-roll does). */
    private static void playing(ShadowVideoView v, String end) {
        TestHost.waitFor(() -> v.getVideoPath() != null && v.getVideoPath().endsWith(end)
                && v.getCurrentVideoState() == ShadowVideoView.START);
    }

    private static LBPlaybackControls controls(Activity a) {
        return (LBPlaybackControls) a.getFragmentManager().findFragmentById(R.id.playback_controls_fragment);
    }

    /**
     * Returns true when any recorded /api/stat request carries every given key=value pair, in any
     * order. substring(10) drops the 10-character "/api/stat?" prefix and the rest is split at
     * '&'. For example, "/api/stat?video_id=101&code=1" matches stat("code=1", "video_id=101") but
     * not stat("code=2").
     */
    private boolean stat(String... args) {
        for (String r : server.requests()) {
            if (r.startsWith("/api/stat?") && Arrays.asList(r.substring(10).split("&")).containsAll(Arrays.asList(args))) return true;
        }
        return false;
    }

    @Test
    public void playsTheHlsVariantOfTheQualitySettingAfterThePreRoll() {
        // The qq preference names the quality, so with 1080 the 1080p HLS variant of video 101 is
        // expected.
        GlobalVar.GlobalVars().setPrefStr("qq", "1080");
        LBPlaybackActivity a = play(101, 11);
        playing(view(a), "/hls/101/1080p.m3u8");
        // History stores ids between bars, so one watched video gives "|101|".
        assertEquals("|101|", GlobalVar.GlobalVars().getPrefStr("history"));
        // The start statistics (code 1 and the playback_start event) and the ch=1 hit must all
        // reach the server.
        TestHost.waitFor(() -> stat("code=1", "video_id=101") && stat("event=playback_start", "video_id=101")
                && server.requests().contains("/gemius/hit?ch=1"));

        assertEquals("Весёлые соседи", ((ApiVideo) controls(a).getPlaybackControlsRow().getItem()).getTitle());
        assertEquals("Комедии", ((ListRow) controls(a).getAdapter().get(1)).getHeaderItem().getName());
    }

    @Test
    public void aColdStartFromARecommendationLoadsThePlaylistItself() throws Exception {
        // Nulling ApiChannel's static list makes the activity start as if no catalogs were loaded,
        // so it has to load the playlist itself.
        Field channels = ApiChannel.class.getDeclaredField("list");
        channels.setAccessible(true);
        channels.set(null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                .putExtra(LBPlaybackActivity.VIDEO, 201).putExtra(LBPlaybackActivity.CATALOG, 21);
        playing(view(Robolectric.buildActivity(LBPlaybackActivity.class, intent).setup().get()), "/hls/201/720p.m3u8");
    }

    @Test
    public void aColdStartWhoseChannelListFailsExitsWithTheError() throws Exception {
        Field channels = ApiChannel.class.getDeclaredField("list");
        channels.setAccessible(true);
        channels.set(null, null);
        // With channels removed from the stub data the channel request fails, and the activity
        // must finish with an error toast.
        server.data().remove("channels");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                .putExtra(LBPlaybackActivity.VIDEO, 201).putExtra(LBPlaybackActivity.CATALOG, 21);
        LBPlaybackActivity a = Robolectric.buildActivity(LBPlaybackActivity.class, intent).setup().get();
        TestHost.waitFor(a::isFinishing);
        assertTrue(ShadowToast.showedToast("Не удалось загрузить видео"));
    }

    @Test
    public void withoutHlsTheMp4PlaysAndTheRowActionsWork() {
        GlobalVar.GlobalVars().setPrefStr("qq", "1080");
        LBPlaybackActivity a = play(103, 12);
        ShadowVideoView v = view(a);
        playing(v, "/media/103_1080p.mp4");

        LBPlaybackControlsRow row = controls(a).controlsRow;
        // Each dispatch toggles. The first favorite adds "|103|", the second removes it and leaves
        // "", and the queue action adds the id to the next preference.
        row.dispatchAction(row.mFavoriteAction);
        assertEquals("|103|", GlobalVar.GlobalVars().getPrefStr("fav"));
        row.dispatchAction(row.mFavoriteAction);
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("fav"));
        row.dispatchAction(row.mQueueAction);
        assertEquals("|103|", GlobalVar.GlobalVars().getPrefStr("next"));

        // a quality change in settings restarts the new stream at the position reached
        MediaSession.Callback session = a.getPlaybackController().getMediaSessionCallback();
        // Seeks to 30000 ms, the position the restarted stream must resume from.
        session.onSeekTo(30000);
        row.dispatchAction(row.mSettingsAction);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        GlobalVar.GlobalVars().setPrefStr("qq", "720");
        // The settings result carries action 100, which makes the activity switch to the qq value
        // set just before, 720.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, new Intent().putExtra("action", 100));
        assertTrue(v.getVideoPath().endsWith("/media/103_720p.mp4"));
        // The saved position is applied and playback started in the prepared callback, so that
        // callback is fired by hand.
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(30000, ((VideoView) a.findViewById(R.id.videoView)).getCurrentPosition());
        assertEquals(ShadowVideoView.START, v.getCurrentVideoState());
    }

    @Test
    public void aRestartFlaggedBySettingsResumesAtThePositionReached() {
        LBPlaybackActivity a = play(201, 21);
        ShadowVideoView v = view(a);
        playing(v, "/hls/201/720p.m3u8");
        MediaSession.Callback session = a.getPlaybackController().getMediaSessionCallback();
        session.onSeekTo(30000);
        // The tick stores 30000 as the position reached, which the flagged restart in
        // onActivityResult resumes from.
        controls(a).action("updateTimer", 30000, null); // the progress timer's tick
        LBPlaybackActivity.bMustRestart = true;
        a.onActivityResult(2, Activity.RESULT_OK, null);
        v.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals(30000, ((VideoView) a.findViewById(R.id.videoView)).getCurrentPosition());
    }

    @Test
    public void aControllerPlaysTheMediaIdTheSessionPublished() {
        LBPlaybackActivity a = play(201, 21);
        ShadowVideoView v = view(a);
        playing(v, "/hls/201/720p.m3u8");
        MediaSession.Callback session = a.getPlaybackController().getMediaSessionCallback();
        // The controller asks for id 202, which the last assertion shows is index 1 of the
        // playlist.
        session.onPlayFromMediaId("202", null);
        playing(v, "/hls/202/720p.m3u8");
        assertEquals(1, a.getPlaybackController().getCurrentItem());
    }

    @Test
    public void completionNextPreviousAndTheRelatedRowMoveAlongTheCatalog() {
        LBPlaybackActivity a = play(201, 21);
        ShadowVideoView v = view(a);
        playing(v, "/hls/201/720p.m3u8");
        List<Long> adsDone = new ArrayList<>();
        // The probe frame records the value of each advComplete event, so the post-roll's end can
        // be seen.
        a.addFrame("probe", new EventsListener() {
            @Override public void onEvent(String event, long value, Intent i) { if (event.equals("advComplete")) adsDone.add(value); }
            @Override public void collEvent(String event, long value, Intent i) { }
        });

        // completion: end statistics, then the post-roll (2), whose end asks the transport for the next video
        v.getOnCompletionListener().onCompletion(null);
        // Waits for three things together: the post-roll end (value 2), statistics code 21 for
        // video 201, and its playback_end event.
        TestHost.waitFor(() -> adsDone.contains(2L) && stat("code=21", "video_id=201") && stat("event=playback_end", "video_id=201"));
        MediaSession.Callback session = a.getPlaybackController().getMediaSessionCallback();
        session.onSkipToNext();
        playing(v, "/hls/202/720p.m3u8");
        // Next from 202 leads to 201, and previous from 201 leads back to 202.
        session.onSkipToNext();
        playing(v, "/hls/201/720p.m3u8");
        session.onSkipToPrevious();
        playing(v, "/hls/202/720p.m3u8");
        assertEquals(1, a.getPlaybackController().getCurrentItem());

        // a click on the first card of the related row plays it
        ObjectAdapter cards = ((ListRow) controls(a).getAdapter().get(1)).getAdapter();
        Presenter presenter = cards.getPresenter(cards.get(0));
        // The related row is not laid out in the test, so a card view is created and bound by its
        // presenter directly. Binding attaches the click handling that plays the card.
        Presenter.ViewHolder card = presenter.onCreateViewHolder(new FrameLayout(a));
        presenter.onBindViewHolder(card, cards.get(0));
        card.view.performClick();
        playing(v, "/hls/201/720p.m3u8");
        // Each id appears once, ordered by when it last played, though 201 played three times.
        assertEquals("|202||201|", GlobalVar.GlobalVars().getPrefStr("history"));
    }

    @Test
    public void aLoadErrorArrivingAfterThePlayerWasLeftIsIgnored() {
        TestHost.loadChannels();
        ActivityController<LBPlaybackActivity> left = Robolectric.buildActivity(LBPlaybackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                        .putExtra(LBPlaybackActivity.VIDEO, 201).putExtra(LBPlaybackActivity.CATALOG, 21)).setup();
        // The controls fragment is kept past destroy so a late error can still be delivered to it.
        LBPlaybackControls controls = controls(left.get());
        left.pause().stop().destroy();
        // errorExit is called as a late load error would arrive, and with the player already left
        // it must show no toast.
        controls.errorExit();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anErrorOfTheMediaPlayerEngineIsNotAlsoACompletion() throws Exception {
        // Tests the engine wrapper on its own, hosted by a plain activity.
        ru.sytario.player.MediaPlayer player = new ru.sytario.player.MediaPlayer(Robolectric.setupActivity(Activity.class));
        List<String> heard = new ArrayList<>();
        // A dynamic proxy implements the PlayerCallbacks interface and records the name of each
        // method called on it.
        player.setPlayerCallbacks((AbstractPlayer.PlayerCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AbstractPlayer.PlayerCallbacks.class}, (proxy, method, args) -> heard.add(method.getName())));
        player.playPause(false); // installs the engine listeners
        // The wrapped Android MediaPlayer is private, so reflection reaches it and its shadow
        // raises the error.
        Field engine = ru.sytario.player.MediaPlayer.class.getDeclaredField("mMediaPlayer");
        engine.setAccessible(true);
        shadowOf((MediaPlayer) engine.get(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertTrue(heard.contains("onError"));
        assertFalse(heard.contains("onCompletion"));
    }

    @Test
    public void paidAndGeoBlockedVideosAreRefusedWithTheirAlerts() {
        // Video 104 of catalog 12 is refused as paid: an alert appears and no stream path is set.
        LBPlaybackActivity paid = play(104, 12);
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Платный контент", shadowOf(alert).getTitle().toString());
        assertNull(view(paid).getVideoPath());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(paid::isFinishing);

        LBPlaybackActivity geo = play(204, 23);
        // Waits for a dialog other than the paid one, so the geo alert cannot be confused with it.
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        AlertDialog geoAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ограничение по территории", shadowOf(geoAlert).getTitle().toString());
        // A geo refusal reports code 2, while the paid refusal sent no start code 1.
        TestHost.waitFor(() -> stat("code=2", "video_id=204"));
        assertFalse(stat("code=1", "video_id=104"));
        geoAlert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(geo::isFinishing);
        // Neither refused video was added to the history.
        assertEquals("", GlobalVar.GlobalVars().getPrefStr("history"));
    }
}
