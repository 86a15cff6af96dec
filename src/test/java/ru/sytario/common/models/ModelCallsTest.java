/*
 * Calls model loaders directly and checks what reaches their callbacks, against the content
 * server, a server that fails every request with 500, or a server set up inline that answers a
 * playlist. Static caches such as ApiChannel.list, the ApiCatalog maps, ApiApp.self and
 * HistoryManager.serials persist between tests, so each test resets the ones it reads before
 * loading. Got and One store what a loader receives in fields that TestHost.waitFor checks, and
 * count() matches recorded request paths by prefix, so query strings still count.
 */
package ru.sytario.common.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import ru.sytario.TestHost;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import stubs.ContentServer;

/** The model calls no screen reaches yet, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ModelCallsTest {

    /** Collects what a LoaderAll gets. */
    private static TestHost.Got got() {
        return new TestHost.Got();
    }

    private static long count(List<String> requests, String path) {
        // Matches by prefix, so "/api/channels/1/product" also counts requests that carry a query
        // string.
        return requests.stream().filter(r -> r.startsWith(path)).count();
    }

    /** Keeps the code a LoaderOne's onError gets, or what onLoad gets. */
    static class One implements DataSource.LoaderOne {
        /**
         * Integer so that null means onError has not been called yet.
         */
        Integer error;
        DataObject object;

        @Override
        public void onLoad(DataObject object) {
            this.object = object;
        }

        @Override
        public void onError(int code) {
            error = code;
        }
    }

    @Test
    public void failedRequestsReachTheLoaders() throws Exception {
        TestHost.app();
        // Cleared so the wait below can see loadServer set it again.
        HistoryManager.serials = null;
        HttpServer server = TestHost.startFailing(500, new ArrayList<>());
        try {
            One app = new One();
            ApiApp.load(app);
            // Sets items to an empty array on error, because otherwise a failed load would leave
            // items null and the wait would never end.
            TestHost.Got videos = new TestHost.Got() {
                @Override
                public void onError(int code) {
                    items = new DataObject[0];
                }
            };
            new ApiCatalog().getProductList(videos);
            new ApiChannel().loadProduct(null);
            // loadServer builds its path from ApiApp.self (the app id), so an empty ApiApp is set
            // first.
            ApiApp.self = new ApiApp();
            HistoryManager.loadServer();
            // Waits for all three failures together before checking any of them.
            TestHost.waitFor(() -> app.error != null && videos.items != null && HistoryManager.serials != null);
            assertEquals(500, (int) app.error);
            // Without the server's history the records start empty.
            assertNull(HistoryManager.category(1021));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void playlistBodyIsNoVideoAndAnAudioVariantIsSkipped() throws Exception {
        TestHost.app();
        // Binds loopback at ContentServer.DEFAULT_PORT, the port that the video request and the
        // hls link below both use.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ContentServer.DEFAULT_PORT), 0);
        server.createContext("/", exchange -> {
            // A master playlist listing an audio-only variant (codec mp4a, 64000 bandwidth) before
            // a 1280x720 variant.
            byte[] body = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\"\naudio.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nv720.m3u8\n").getBytes();
            // Sends the exact body length as Content-Length before writing the body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The video request answered with a playlist, not JSON.
            One video = new One();
            ApiVideo.load(101, video);
            TestHost.waitFor(() -> video.error != null);
            // A body that is not JSON reaches onError as -1 rather than as a status code.
            assertEquals(-1, (int) video.error);

            One hls = new One();
            ApiPlay play = new ApiPlay();
            play.links = new ApiVideoLinks();
            // The link has no scheme, as in "//localhost:port/...".
            play.links.hls = "//localhost:" + ContentServer.DEFAULT_PORT + "/hls/master.m3u8";
            play.loadHLS(hls);
            TestHost.waitFor(() -> hls.object != null);
            // The url chosen is the 720p variant; the audio-only entry listed first is passed
            // over.
            assertEquals("v720.m3u8", play.url());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void guideTopsSearchAndServerHistory() {
        TestHost.app();
        // Clears the caches the guide, top, search and history calls below fill, so results from
        // earlier tests cannot satisfy them.
        ApiChannel.list = null;
        ApiCatalog.channelsCatalog.clear();
        ApiCatalog.products.clear();
        ApiApp.self = null;
        HistoryManager.serials = null;
        ContentServer server = TestHost.startContent();
        try {
            // Fills the channel list that ApiChannel.get(1) reads.
            TestHost.loadChannels();
            ApiChannel kino = ApiChannel.get(1);

            // Programme guide: channels/1/guide.
            TestHost.Got guide = got();
            kino.loadGuide(guide);
            TestHost.waitFor(() -> guide.items != null);
            assertEquals(2, guide.items.length);
            assertEquals("Весёлые соседи", ((Guide) guide.items[0]).name);
            assertEquals("2024-01-01 18:00", ((Guide) guide.items[0]).start);

            // Top products: channels/1/product into the channel's top row, the channel entry last;
            // a second loadTop answers from what the first fetched.
            DataObjectAdapter top = kino.getCategoryTop(null);
            kino.loadTop(Activity.class);
            TestHost.waitFor(() -> top.size() == 3);
            ApiProduct first = (ApiProduct) top.get(0);
            assertEquals("Фильмы", first.name);
            assertEquals(105, first.video_id);
            assertEquals(1010, first.getCatalog().uid);
            assertTrue(top.get(2) instanceof TextModel);
            // After clearing, the second loadTop refills the adapter at once, with no wait, and
            // the request count stays at one.
            top.clear();
            kino.loadTop(Activity.class);
            assertEquals(3, top.size());
            assertEquals(1, count(server.requests(), "/api/channels/1/product"));

            // Search: product?q= gives uids, resolved through the catalogs loadAll cached.
            TestHost.Got found = got();
            ApiCatalog.Search("сез", found);
            TestHost.waitFor(() -> found.items != null);
            assertEquals(2, found.items.length);
            assertEquals("Сезон 1", ((ApiCatalog) found.items[0]).name);
            assertEquals(1022, ((ApiCatalog) found.items[1]).uid);
            // SearchDirect: product?q=&show=1 gives the catalogs themselves, synchronously.
            ApiCatalog[] direct = ApiCatalog.SearchDirect("сказ");
            assertArrayEquals(new int[]{1031, 1032}, new int[]{direct[0].uid, direct[1].uid});
            assertEquals("Русские сказки", direct[1].name);

            // Server history: app/{ApiApp id}/pay/history/{time}?unik={ANDROID_ID}.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "tv-7");
            // A null loader is passed; the wait watches ApiApp.self instead.
            ApiApp.load(null);
            TestHost.waitFor(() -> ApiApp.self != null);
            HistoryManager.loadServer();
            TestHost.waitFor(() -> HistoryManager.serials != null);
            // The time segment can be any digits, so it is matched with \d+.
            assertTrue(server.requests().stream().anyMatch(r -> r.matches("/api/app/1/pay/history/\\d+\\?unik=tv-7")));
            HistoryManager.SerialCounts seen = HistoryManager.category(1021);
            assertEquals("see", seen.status);
            assertEquals(2, seen.cnt);
            assertEquals("new", HistoryManager.category(1011).status);
            // A catalog uid missing from the server's history gives null.
            assertNull(HistoryManager.category(1099));

            // Per-video records of the history: 201 finished; a play of 202 is kept in seconds.
            TestHost.Got videos = got();
            // Catalog 21 of channel 2 supplies videos 201 and 202.
            ApiChannel.get(2).getCatalog(21).load(videos);
            TestHost.waitFor(() -> videos.items != null);
            assertEquals("finish", HistoryManager.videoSee((ApiVideo) videos.items[0], 0));
            // 90500 ms is stored as whole seconds: 90500 / 1000 gives 90.
            HistoryManager.videoPlay((ApiVideo) videos.items[1], 90500);
            assertEquals(90, HistoryManager.video((ApiVideo) videos.items[1]).pl);
        } finally {
            server.stop();
        }
    }
}
