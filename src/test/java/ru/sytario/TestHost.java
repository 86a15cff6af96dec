package ru.sytario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.tools.GlobalVar;
import stubs.ContentServer;

/**
 * What the tests share: the replacement content server on the port the app's api_url names,
 * a server that fails every request, and waiting for the app's async work on the main looper.
 */
public final class TestHost {

    /**
     * Does what the system does for a new process (creates the manifest's Picasso provider), and
     * points the app's globals at this test's application (they outlive the test that set them).
     */
    public static void app() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        GlobalVar.GlobalVars().setApp(RuntimeEnvironment.getApplication());
    }

    public static ContentServer startContent() {
        return ContentServer.start(ContentServer.DEFAULT_PORT);
    }

    /** Answers every request with the status, on the port of the content API, and logs its path. */
    public static HttpServer startFailing(int status, List<String> paths) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ContentServer.DEFAULT_PORT), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Runs the main looper (its clock moving with real time) until done, for at most 15 s. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A loader that keeps what it is given. */
    public static class Got implements DataSource.LoaderAll {
        public DataObject[] items;

        @Override
        public void onLoad(DataObject[] objects) {
            items = objects;
        }

        @Override
        public void onError(int code) {
        }
    }

    /** Loads the channels with their catalogs, as the splash does, and waits for them. */
    public static DataObject[] loadChannels() {
        Got channels = new Got();
        ApiChannel.loadAll(channels);
        waitFor(() -> channels.items != null);
        return channels.items;
    }

    /** The first TextView under view whose text is text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits for the card that shows text, clicks it and returns the activity that the click starts. */
    public static Intent clickCard(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        waitFor(() -> find(root, text) != null);
        View card = find(root, text);
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The intent opens playback of the video in the catalog. */
    public static void assertPlays(Intent intent, int catalog, int video) {
        assertEquals(LBPlaybackActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(catalog, intent.getIntExtra(LBPlaybackActivity.CATALOG, 0));
        assertEquals(video, intent.getIntExtra(LBPlaybackActivity.VIDEO, 0));
    }
}
