/*
 * Seeds the watch history with four ids, one unknown to the stub server and one repeated, then
 * opens the profile screen and checks its three rows. Row 1 holds the history as server videos,
 * and rows 0 and 2 each hold one empty placeholder. Finally a click on a history card must start
 * playback of that video in its own catalog. The stub server is stopped in finally, so a failing
 * assertion does not leave it running.
 */
package ru.sytario.atvlib.View.profile;

import static org.junit.Assert.assertEquals;


import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.sytario.TestHost;
import ru.sytario.atvlib.R;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.ProfileItem;
import ru.sytario.common.tools.GlobalVar;
import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void historyRowListsWatchedVideosNewestFirstAndEmptyListsSaySo() {
        TestHost.app();
        ContentServer server = TestHost.startContent();
        try {
            // as playback records them: 999 is not on the server, 201 was watched again last
            for (String id : new String[]{"201", "999", "101", "201"}) {
                GlobalVar.GlobalVars().addFav("history", id);
            }
            ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
            ProfileFragment profile = (ProfileFragment)
                    activity.getFragmentManager().findFragmentById(R.id.profile_fragment);
            ObjectAdapter history = ((ListRow) profile.getAdapter().get(1)).getAdapter();
            // The history row fills asynchronously. Two entries remain because 999 has no server
            // video and 201 shows once, at the front as the last one watched.
            TestHost.waitFor(() -> history.size() == 2);
            assertEquals(201, ((ApiVideo) history.get(0)).getId());
            assertEquals(101, ((ApiVideo) history.get(1)).getId());
            // Rows 0 and 2 had nothing seeded, so each must hold only the placeholder item.
            for (int row : new int[]{0, 2}) {
                ObjectAdapter empty = ((ListRow) profile.getAdapter().get(row)).getAdapter();
                assertEquals(1, empty.size());
                assertEquals(ProfileItem.ProfileItemEmpty.class, empty.get(0).getClass());
            }
            // The empty-favourites message is waited for in the view tree, since the rows are
            // bound after their adapters are filled.
            TestHost.waitFor(() -> TestHost.find(activity.getWindow().getDecorView(),
                    "Вы еще не добавили ни одно видео в избранное.") != null);

            // a history card plays the video in its own catalog
            TestHost.assertPlays(TestHost.clickCard(activity, "Весёлые соседи"), 11, 101);
        } finally {
            server.stop();
        }
    }
}
