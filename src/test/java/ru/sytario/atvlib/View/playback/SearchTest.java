/*
 * Drives the search screen against the stub content server: an empty query must not reach
 * /api/video, a query for a known title fills one row of four cards, clicking an episode card
 * starts playback of that episode, and a query that matches nothing empties the rows again.
 */
package ru.sytario.atvlib.View.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.sytario.TestHost;
import ru.sytario.atvlib.View.SearchVideoFragment;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void queryShowsMatchingVideosAndAClickedOnePlays() {
        TestHost.app();
        ContentServer server = TestHost.startContent();
        try {
            SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
            SearchVideoFragment search = (SearchVideoFragment)
                    activity.getFragmentManager().findFragmentById(android.R.id.content);
            // The same adapter is read once and then watched by every wait below.
            ObjectAdapter rows = search.getResultsAdapter();

            // an empty query asks nothing and shows no row
            search.onQueryTextChange("");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, rows.size());
            // requests() logs the paths the stub served, so no /api/video path shows the empty
            // query sent nothing.
            assertFalse(server.requests().toString().contains("/api/video"));

            search.setSearchQuery("дача", true);
            // With submit true the query goes to the server asynchronously; waitFor turns the
            // looper until a row appears.
            TestHost.waitFor(() -> rows.size() > 0);
            assertEquals(1, rows.size());
            assertEquals(4, ((ListRow) rows.get(0)).getAdapter().size());

            // the card of episode 1 (video 201 of catalog 21) opens playback
            TestHost.assertPlays(TestHost.clickCard(activity, "серия 1"), 21, 201);

            // a query that matches nothing clears the earlier results
            search.setSearchQuery("zzz", true);
            TestHost.waitFor(() -> rows.size() == 0);
        } finally {
            server.stop();
        }
    }
}
