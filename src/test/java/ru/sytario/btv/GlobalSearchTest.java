/*
 * Plays a global search pick through the app as the system would. The searchable configuration
 * gives the provider's authority, path and selection plus the intent action and data;
 * VideoSearchProvider is queried with them, and the picked row's id is appended to the intent
 * data. The resulting intent must resolve to SplashActivity, which starts LBPlaybackActivity for
 * the video and finishes. A second test breaks the first video's HLS link and checks that the
 * stream is requested more than once and a toast is shown.
 */
package ru.sytario.btv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.sytario.TestHost;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {
    /**
     * The Android attribute namespace, needed to read android: attributes through the XML parser.
     */
    static final String NS = "http://schemas.android.com/apk/res/android";

    /** What the system search does: query the provider as searchable.xml says, send the picked row's intent. */
    @Test
    public void pickedSuggestionPlaysItsVideoAfterTheSplash() throws Exception {
        TestHost.app();
        ContentServer server = TestHost.startContent();
        try {
            Application app = RuntimeEnvironment.getApplication();
            XmlResourceParser config = app.getResources().getXml(R.xml.searchable);
            while (!"searchable".equals(config.getName())) config.next();
            String authority = config.getAttributeValue(NS, "searchSuggestAuthority");
            String path = config.getAttributeValue(NS, "searchSuggestPath");
            // The intent action is a string resource reference, so its id is read and then
            // resolved.
            String action = app.getString(config.getAttributeResourceValue(NS, "searchSuggestIntentAction", 0));
            String data = config.getAttributeValue(NS, "searchSuggestIntentData");

            Robolectric.setupContentProvider(VideoSearchProvider.class, authority);
            Cursor rows = app.getContentResolver().query(
                    Uri.parse("content://" + authority + "/" + path + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                    null, config.getAttributeValue(NS, "searchSuggestSelection"), new String[]{"дача"}, null);
            // Four suggestions match, and the row at position 1 carries video id 201 as its intent
            // data id.
            assertEquals(4, rows.getCount());
            rows.moveToPosition(1);
            assertEquals("Дача. Серия 1", rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            String id = rows.getString(rows.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
            assertEquals("201", id);

            // The system appends the picked id to the configured intent data.
            Intent picked = new Intent(action, Uri.parse(data + "/" + id));
            assertEquals(SplashActivity.class.getName(),
                    app.getPackageManager().resolveActivity(picked, 0).activityInfo.name);
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, picked).setup().get();
            Intent[] play = {null};
            // The assignment inside the lambda keeps the intent that ended the wait.
            TestHost.waitFor(() -> (play[0] = shadowOf(splash).getNextStartedActivity()) != null);
            assertEquals(LBPlaybackActivity.class.getName(), play[0].getComponent().getClassName());
            assertEquals(201, play[0].getIntExtra(LBPlaybackActivity.VIDEO, 0));
            assertEquals(21, play[0].getIntExtra(LBPlaybackActivity.CATALOG, 0));
            assertTrue(splash.isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedVideoLoadAfterTheSplashIsReportedAndRetried() {
        TestHost.app();
        ContentServer server = TestHost.startContent();
        try {
            JsonObject video = server.data().getAsJsonArray("videos").get(0).getAsJsonObject();
            // A protocol-relative link to a path the stub server does not serve, so the stream
            // request fails.
            video.getAsJsonObject("links").addProperty("hls", "//localhost:" + server.port() + "/gone/master.m3u8");
            Intent picked = new Intent(RuntimeEnvironment.getApplication().getString(R.string.global_search),
                    Uri.parse("content://search/" + video.get("id").getAsInt()));
            Robolectric.buildActivity(SplashActivity.class, picked).setup();
            // Two or more requests for the missing playlist show the load was retried after
            // failing.
            TestHost.waitFor(() -> server.requests().stream().filter(r -> r.equals("/gone/master.m3u8")).count() > 1);
            assertTrue(ShadowToast.showedToast("не удалось подключитьс кинтернету"));
        } finally {
            server.stop();
        }
    }
}
