/*
 * Checks the data layer against the content server and against one that answers every request with
 * 500: channels and a video load into models, an error status reaches LoaderOne.onError, and
 * DataSource.callSync returns "[]" in both setups.
 */
package ru.sytario.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.sytario.TestHost;
import ru.sytario.common.models.Access;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiPlay;
import ru.sytario.common.models.ApiVideo;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    @Test
    public void modelsLoadFromTheServer() {
        TestHost.app();
        ContentServer server = TestHost.startContent();
        try {
            // The content server provides three channels, the first being Кино, with a non-empty
            // first list.
            DataObject[] channels = TestHost.loadChannels();
            assertEquals(3, channels.length);
            ApiChannel first = (ApiChannel) channels[0];
            assertEquals("Кино", first.name);
            assertTrue(first.getList(0).length > 0);

            // One-element holder that the anonymous loader fills from another thread.
            final DataObject[] video = {null};
            ApiVideo.load(101, new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject object) {
                    video[0] = object;
                }

                @Override
                public void onError(int code) {
                }
            });
            TestHost.waitFor(() -> video[0] != null);
            // Loading a video by id yields an ApiPlay, which exposes the stream url.
            ApiPlay play = (ApiPlay) video[0];
            assertEquals(101, play.getId());
            assertTrue(play.url().endsWith("/hls/101/720p.m3u8"));

            // callSync for "video" with a null second argument returns "[]" even while the server
            // is up.
            assertEquals("[]", DataSource.callSync(new String[]{"video"}, null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedRequestReachesOnError() throws Exception {
        TestHost.app();
        // Cleared so Access.load sends a request instead of reusing an earlier result.
        Access.self = null;
        HttpServer server = TestHost.startFailing(500, new ArrayList<>());
        try {
            // -100 is only a marker for "not called yet", so the wait ends once onError has stored
            // a code.
            final int[] code = {-100};
            Access.load(new DataSource.LoaderOne() {
                @Override
                public void onLoad(DataObject object) {
                }

                @Override
                public void onError(int error) {
                    code[0] = error;
                }
            });
            TestHost.waitFor(() -> code[0] != -100);
            assertEquals(500, code[0]);
            // A failed synchronous call also yields "[]".
            assertEquals("[]", DataSource.callSync(new String[]{"sliders"}, null));
        } finally {
            server.stop(0);
        }
    }
}
