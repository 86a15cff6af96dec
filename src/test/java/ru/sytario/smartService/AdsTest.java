package ru.sytario.smartService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.sytario.TestHost;
import ru.sytario.atvlib.R;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.btv.atv.MainActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.smartService.controller.interactiveActivity;
import ru.sytario.smartService.model.AdRiver;
import ru.sytario.smartService.model.AdvertData;
import ru.sytario.smartService.model.AdvertResult;
import stubs.AdServer;
import stubs.ContentServer;

/** The player's pre-roll and the main screen's promo, against the ad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private static final String MEDIA = "http://ad.adriver.ru" + AdServer.MEDIA_PATH;
    private ContentServer content;
    private AdServer ads;

    @Before
    public void start() {
        TestHost.app();
        Access.self = null;
        Manger.mManager = null; // its 5-minute cap would turn the ad off
        // ShadowMediaPlayer has to be told about a data source before setDataSource can use it.
        // This one lasts 10000 ms with no preparation delay, which is why idling the main looper
        // for 10 s ends the ad.
        ShadowMediaPlayer.addMediaInfo(toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(10000, 0));
        content = TestHost.startContent();
        // The server binds port 80 because the app's ad URLs carry no port.
        ads = AdServer.start(AdServer.DEFAULT_PORT);
    }

    @After
    public void stop() {
        Manger.mManager = null;
        // The server is stopped after every test so that the next test's start can bind port 80
        // again.
        ads.stop();
        content.stop();
    }

    /** Loads what the splash leaves behind for the screens: Access and the channels. */
    private static void splashData() {
        // Both loaders report through this array. onError sets no flag, so a failed load never
        // satisfies the wait below.
        final boolean[] loaded = {false, false};
        Access.load(new DataSource.LoaderOne() {
            @Override public void onLoad(DataObject object) { loaded[0] = true; }
            @Override public void onError(int code) { }
        });
        ApiChannel.loadAll(new DataSource.LoaderAll() {
            @Override public void onLoad(DataObject[] objects) { loaded[1] = true; }
            @Override public void onError(int code) { }
        });
        TestHost.waitFor(() -> loaded[0] && loaded[1]);
    }

    /** Starts the player with its real intent; returns once the ad plays. */
    private LBPlaybackActivity play() {
        // Access and the channels are loaded before the activity is created, as they would be
        // after the splash.
        splashData();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LBPlaybackActivity.class)
                .putExtra(LBPlaybackActivity.VIDEO, 101).putExtra(LBPlaybackActivity.CATALOG, 11);
        ActivityController<LBPlaybackActivity> controller = Robolectric.buildActivity(LBPlaybackActivity.class, intent).create();
        // The system's part: a hardware-accelerated window hands the ad TextureView its surface.
        TextureView texture = controller.get().findViewById(R.id.texture_view_main);
        // The listener is read from the view that create() inflated, and it gets its surface
        // before start(), so the ad has a surface before the activity runs.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        LBPlaybackActivity activity = controller.start().postCreate(null).resume().visible().get();
        // Ready means the Player fragment is attached to this very activity and its MediaPlayer
        // has been given the ad's media.
        TestHost.waitFor(() -> Player.self != null && Player.self.getActivity() == activity
                && shadowOf(Player.self.smartVideoPlayer).getDataSource() != null);
        return activity;
    }

    /** Whether the ad server got an AdRiver request for video 101 (custom 15 = its src_id) or the promo. */
    private boolean requested(String... parts) {
        // A request counts only if it is an erle.cgi call for this video or for the promo and also
        // contains every given fragment. Fragments keep their ampersands, so "&pz=1&" does not
        // match pz=10.
        return ads.requests().stream().anyMatch(r -> r.contains("/erle.cgi?") && (r.contains("15=5101") || r.contains("bn=99&"))
                && Arrays.stream(parts).allMatch(r::contains));
    }

    /**
     * Presses back while the ad plays, then checks the paused state: the exit dialog is shown, the
     * ad view is hidden, and neither the ad MediaPlayer nor the video is playing. The caller
     * chooses which button to press.
     */
    private static AlertDialog backDuringTheAd(LBPlaybackActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Выйти из плеера?", shadowOf(dialog).getTitle().toString());
        assertEquals(View.GONE, Player.self.getView().getVisibility());
        assertFalse(Player.self.smartVideoPlayer.isPlaying());
        assertFalse(((VideoView) activity.findViewById(R.id.videoView)).isPlaying());
        return dialog;
    }

    @Test
    public void preRollPlaysTheAdThenTheVideo() {
        LBPlaybackActivity activity = play();
        Player player = Player.self;
        VideoView video = activity.findViewById(R.id.videoView);
        assertTrue(requested("&bn=1&", "&pz=1&")); // the pre-roll place, first slot
        assertEquals(toDataSource(MEDIA), shadowOf(player.smartVideoPlayer).getDataSource());
        assertEquals(View.VISIBLE, player.getView().getVisibility());
        assertEquals("Реклама", player.mRkTitle.getText().toString());
        TestHost.waitFor(() -> player.mTextTime.getText().length() > 0);
        assertEquals("пропустить рекламу \n через 5 секунд", player.mTextTime.getText().toString());
        TestHost.waitFor(() -> player.mTextTime.getText().toString().equals("пропустить рекламу \n через 4 секунды"));
        assertFalse(video.isPlaying());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS); // the ad's 10 s run out
        TestHost.waitFor(video::isPlaying);
        assertTrue(shadowOf(video).getVideoPath().endsWith("/hls/101/720p.m3u8"));
        assertEquals(View.GONE, player.getView().getVisibility());
        TestHost.waitFor(() -> ads.requests().contains("ad.adriver.ru/pixel/complete?bn=1&pz=1"));
    }

    /** Plays the pre-roll to its end; returns the data of one more pre-roll, its keyword picking the stand-in's variant. */
    private AdvertData afterThePreRoll(String keyword) {
        LBPlaybackActivity activity = play();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        TestHost.waitFor(((VideoView) activity.findViewById(R.id.videoView))::isPlaying);
        Manger.mManager.lastTime = 0; // past the 5-minute cap
        // The countdown text is cleared so that the tests can wait for the new ad's text to
        // appear.
        Player.self.setTextTime("");
        AdvertData data = new AdvertData();
        data.custom = new HashMap<>();
        data.adv_cat_id = "0";
        data.place = Access.self.adverts(1)[0];
        data.keyword = keyword;
        return data;
    }

    @Test
    public void theNextAdWithoutASkipTimeCannotBeSkipped() {
        AdvertData data = afterThePreRoll("noskip");
        Manger.mManager.play(1, data, null, r -> { });
        TestHost.waitFor(() -> Player.self.mTextTime.getText().length() > 0);
        // Without a skipTime extension, the text counts down to the ad's end instead of to the
        // moment it can be skipped.
        assertTrue(Player.self.mTextTime.getText().toString().startsWith("до конца рекламы"));
    }

    @Test
    public void pixelsOfASlotWithoutMediaAreNotSentDuringTheNextSlotsAd() {
        AdvertData data = afterThePreRoll("nomedia");
        Manger.mManager.play(1, data, null, r -> { });
        TestHost.waitFor(() -> ads.requests().contains("ad.adriver.ru/pixel/firstQuartile?bn=1&pz=2"));
        assertFalse(ads.requests().stream().anyMatch(r -> r.endsWith("?nomedia")));
    }

    @Test
    public void theImhoWrapperSendsItsDlValueIntact() {
        AdvertData data = afterThePreRoll("imho");
        // The imho variant swaps the skip extension for a wrap extension, so the ad is fetched
        // from ads.adfox.ru. That answer's MediaFile carries the adfox host, so the shadow must
        // know that URL too.
        ShadowMediaPlayer.addMediaInfo(toDataSource("http://ads.adfox.ru" + AdServer.MEDIA_PATH), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Manger.mManager.play(1, data, null, r -> { });
        TestHost.waitFor(() -> ads.requests().stream().anyMatch(r -> r.startsWith("ads.adfox.ru/226279/getCode")));
        String url = ads.requests().stream().filter(r -> r.startsWith("ads.adfox.ru/226279/getCode")).findFirst().get();
        // The recorded getCode request must hold the dl address in its plain form, followed
        // directly by lpdid.
        assertTrue(url, url.contains("&dl=http://www.videoportal.example/&lpdid="));
    }

    @Test
    public void anAdWhoseVideoCannotBeOpenedEndsAsAnError() {
        AdvertData data = afterThePreRoll("");
        // The shadow throws this IOException from setDataSource for the ad URL, the way an
        // unreachable network would.
        ShadowMediaPlayer.addException(toDataSource(MEDIA), new IOException("unreachable"));
        shadowOf(Player.self.smartVideoPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        AdvertResult[] result = {null};
        Manger.mManager.play(1, data, null, r -> result[0] = r);
        TestHost.waitFor(() -> result[0] != null);
        assertTrue(result[0].error);
    }

    @Test
    public void theAdRiverKeywordIsSentWhole() {
        AdvertData data = new AdvertData();
        data.custom = new HashMap<>();
        // The keyword holds a space, "&" and "=", any of which would split the query if left raw.
        // Uri.getQueryParameter gives back the whole string only if advUrl encoded it.
        String url = new AdRiver(1, 1, data, "кино & сериалы=новое", null).advUrl(1);
        assertEquals("кино & сериалы=новое", Uri.parse(url).getQueryParameter("keyword"));
    }

    @Test
    public void removingThePlayerStopsItsPollingAndReleasesItsMediaPlayer() throws InterruptedException {
        LBPlaybackActivity activity = play();
        Player player = Player.self;
        // commitNow removes the fragment synchronously, so its teardown has already run before the
        // looper is idled.
        activity.getFragmentManager().beginTransaction().remove(player).commitNow();
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        assertFalse(player.monitorHandler.hasMessages(0));
        // END is the shadow's state after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.smartVideoPlayer).getState());
    }

    @Test
    public void anEmptyIdAnswerIsAskedAgain() throws IOException {
        ads.stop();
        List<String> paths = new ArrayList<>();
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), AdServer.DEFAULT_PORT), 0);
        // Records each path and answers it 200 with no body (length -1), so every request gets an
        // empty answer.
        empty.createContext("/", ex -> { paths.add(ex.getRequestURI().getPath()); ex.sendResponseHeaders(200, -1); ex.close(); });
        empty.start();
        try {
            new Manger(1);
            // A second recorded path means the manager asked again after the empty answer.
            TestHost.waitFor(() -> paths.size() >= 2);
        } finally {
            empty.stop(0);
            ads = AdServer.start(AdServer.DEFAULT_PORT);
        }
    }

    @Test
    public void backDuringTheAdOffersToLeaveThePlayer() {
        LBPlaybackActivity activity = play();
        AlertDialog dialog = backDuringTheAd(activity);
        // The positive button leaves the player.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void stayingRestartsTheAdsWhoseEmptyAnswerGoesStraightToTheVideo() {
        LBPlaybackActivity activity = play();
        VideoView video = activity.findViewById(R.id.videoView);
        backDuringTheAd(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Within the 5-minute cap the first place is asked again with keyword norkm: the stand-in
        // answers "no ad", and every later slot up to pz 4 is tried before the video starts.
        TestHost.waitFor(video::isPlaying);
        for (int pz = 1; pz <= 4; pz++) assertTrue(requested("&bn=1&", "&pz=" + pz + "&", "keyword=norkm"));
        assertEquals(View.GONE, Player.self.getView().getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void promoAtTheMainScreenOpensTheInteractiveDocumentAndBackClosesIt() {
        // resultMain is static, so it is cleared to keep an earlier test's value out of this test.
        Manger.resultMain = null;
        splashData();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        Intent[] started = {null};
        // The assignment inside the condition keeps the intent for the checks below, because
        // getNextStartedActivity removes each intent it returns.
        TestHost.waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertTrue(requested("&bn=99&", "&pz=0&"));
        assertEquals(interactiveActivity.class.getName(), started[0].getComponent().getClassName());
        // url is the multibanner's ar_cgihref, and viewUrl is its ar_comppath plus ar_name.
        assertEquals("http://ad.adriver.ru/pixel/click?bn=99", started[0].getStringExtra("url"));
        assertEquals("http://ad.adriver.ru/interactive/promo99.xml", started[0].getStringExtra("viewUrl"));

        interactiveActivity promo = Robolectric.buildActivity(interactiveActivity.class, started[0]).setup().get();
        ViewGroup buttons = promo.findViewById(ru.sytario.smartService.R.id.buttons);
        ImageView image = promo.findViewById(ru.sytario.smartService.R.id.bgImage);
        TestHost.waitFor(() -> buttons.getChildCount() == 2 && image.getDrawable() != null
                && ads.requests().contains("ad.adriver.ru/pixel/click?bn=99")); // the promo's counter
        // Fetched once: a second answer would put the first window back over whatever the viewer opened.
        assertEquals(1, ads.requests().stream().filter(r -> r.endsWith("/interactive/promo99.xml")).count());
        buttons.getChildAt(1).performClick(); // "more" opens the second window, its active button focused
        assertEquals(1, buttons.getChildCount());
        assertTrue(buttons.getChildAt(0).isFocused());
        promo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back finishes the activity even without a press on close.
        assertTrue(promo.isFinishing());
    }

    @Test
    public void aDocumentsClickCounterIsSentAndAButtonWithoutActionsDoesNothing() {
        splashData();
        // The activity is started directly with its two extras, without going through the main
        // screen.
        interactiveActivity promo = Robolectric.buildActivity(interactiveActivity.class, new Intent()
                .putExtra("url", "http://ad.adriver.ru/pixel/click").putExtra("viewUrl", "http://ad.adriver.ru/interactive/promo.xml")).setup().get();
        ViewGroup buttons = promo.findViewById(ru.sytario.smartService.R.id.buttons);
        ImageView image = promo.findViewById(ru.sytario.smartService.R.id.bgImage);
        // the image too: a download left pending would hold its address for later tests
        TestHost.waitFor(() -> buttons.getChildCount() == 2 && image.getDrawable() != null);
        ((Interactive) promo.getFragmentManager().findFragmentById(ru.sytario.smartService.R.id.overlayTop)).onLoad("<interactive click=\"http://ad.adriver.ru/pixel/root\"><windows><controls>"
                + "<button id=\"ok\" width=\"9px\" height=\"9px\" left=\"0px\" top=\"0px\"/></controls></windows></interactive>");
        // After onLoad replaces the document, the only button, ok, has no action. Pressing it must
        // still send the root click counter and must leave the activity running.
        buttons.getChildAt(0).performClick();
        TestHost.waitFor(() -> ads.requests().contains("ad.adriver.ru/pixel/root"));
        assertFalse(promo.isFinishing());
    }
}
