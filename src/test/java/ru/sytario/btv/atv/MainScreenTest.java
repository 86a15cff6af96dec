/*
 * Exercises the main browse screen in a landscape TV configuration against the content server.
 * open() builds MainActivity before each test and waits until the browse fragment holds its five
 * header rows; close() stops the server. Tests reach a channel page through page(), which focuses
 * a header the way the D-pad does and waits for the new RowsFragment, and press cards through
 * click(), which finds the laid-out card bound to an item and returns the intent that its click
 * started. The checks cover row names and order, badge images, the extras each kind of card puts
 * on its intent, the profile row's actions, and the double-press back exit.
 */
package ru.sytario.btv.atv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.sytario.TestHost;
import ru.sytario.atvlib.View.AgreementFragment;
import ru.sytario.atvlib.View.SettingsActivity;
import ru.sytario.atvlib.View.playback.VideoDetailsActivity;
import ru.sytario.atvlib.View.presenter.ClearListRow;
import ru.sytario.atvlib.View.profile.ProfileActivity;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.btv.R;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiVideo;
import stubs.ContentServer;

/** The main screen: headers, channel pages, card clicks, the profile row and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MainScreenTest {
    /**
     * Set up in open() for each test, with activity and browse.
     */
    private ContentServer server;
    private MainActivity activity;
    private MainFragment browse;

    @Before
    public void open() {
        TestHost.app();
        server = TestHost.startContent();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        browse = (MainFragment) activity.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        // The five rows are Главная, the three channels and Профиль; they load after setup, so
        // this waits for all of them.
        TestHost.waitFor(() -> browse.getAdapter() != null && browse.getAdapter().size() == 5);
    }

    @After
    public void close() {
        server.stop();
    }

    /** The header view the header presenter made (the one that takes focus). */
    private View header(int position) {
        // Each child of browse_headers wraps the header view as its first child, and only that
        // inner view takes focus.
        ViewGroup headers = activity.findViewById(R.id.browse_headers);
        return ((ViewGroup) headers.getChildAt(position)).getChildAt(0);
    }

    /** Focuses the header, as the D-pad does, and waits for its page to hold the rows. */
    private RowsFragment page(int position, int rows) {
        // The current page is kept so the wait below can tell when focusing the header has swapped
        // in a new one.
        Fragment before = browse.getMainFragment();
        header(position).requestFocus();
        // All three conditions must hold: a different fragment, a RowsFragment, and the expected
        // row count; an older page or one still filling keeps the wait going.
        TestHost.waitFor(() -> browse.getMainFragment() != before && browse.getMainFragment() instanceof RowsFragment
                && ((RowsFragment) browse.getMainFragment()).getAdapter().size() == rows);
        return (RowsFragment) browse.getMainFragment();
    }

    /**
     * Number of cards in the given row's own adapter, not the number of rows.
     */
    private static int size(ObjectAdapter rows, int row) {
        return ((ListRow) rows.get(row)).getAdapter().size();
    }

    /** Clicks the card showing the item at the index of the row, as the user's OK key does. */
    static Intent click(RowsFragment page, int row, int index) {
        // Takes the item from the row's adapter, then looks for the card whose holder is bound to
        // that same instance.
        Object item = ((ListRow) page.getAdapter().get(row)).getAdapter().get(index);
        HorizontalGridView grid = ((ListRowPresenter.ViewHolder) page.getRowViewHolder(row)).getGridView();
        // Only the grid's current children are searched, so an item whose card is not laid out
        // ends in the AssertionError below.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ItemBridgeAdapter.ViewHolder vh = (ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
            if (vh.getItem() == item) {
                vh.getViewHolder().view.performClick();
                // Null when the click started no activity, as when it shows a fragment.
                return shadowOf(page.getActivity()).getNextStartedActivity();
            }
        }
        throw new AssertionError("no card for " + item);
    }

    @Test
    public void channelPageShowsSliderAndCatalogRowsAndHeaderSwapsBadge() {
        // Header 1 is the first channel, whose page holds the slider row and two catalog rows.
        RowsFragment page = page(1, 3);
        ObjectAdapter rows = page.getAdapter();
        // The rows fill one by one after the page appears, so each row's card count is waited for.
        TestHost.waitFor(() -> size(rows, 0) == 3 && size(rows, 1) == 3 && size(rows, 2) == 1);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < rows.size(); i++) names.append(((ListRow) rows.get(i)).getHeaderItem().getName()).append('|');
        assertEquals("Кино|Фильмы|Рекомендуем|", names.toString());
        // A catalog row holds its child catalogs first, then its own videos.
        ObjectAdapter films = ((ListRow) rows.get(1)).getAdapter();
        assertEquals("Комедии", ((ApiCatalog) films.get(0)).name);
        assertEquals("Драмы", ((ApiCatalog) films.get(1)).name);
        // The third card of the Фильмы row is video 105, after the two child catalogs.
        assertEquals(105, ((ApiVideo) films.get(2)).id);

        // The focused channel header puts the channel's image in the badge; Главная (no image)
        // puts the transparent banner back.
        TestHost.waitFor(() -> shadowOf(browse.getBadgeDrawable()).getCreatedFromResId() != R.drawable.banner_transparent);
        Drawable channelBadge = browse.getBadgeDrawable();
        // Header 0 is Главная, whose page has one row.
        page(0, 1);
        TestHost.waitFor(() -> browse.getBadgeDrawable() != channelBadge);
        assertEquals(R.drawable.banner_transparent, shadowOf(browse.getBadgeDrawable()).getCreatedFromResId());
    }

    @Test
    public void cardsOpenDetailsOrPlayback() {
        RowsFragment page = page(1, 3);
        ObjectAdapter rows = page.getAdapter();
        TestHost.waitFor(() -> size(rows, 0) == 3 && size(rows, 1) == 3);

        // Row 1, index 2 is video 105 in catalog 10: the intent carries the video id as an int,
        // catalog 10 as an object, and the video object under both "Catalog" and "OBJECT".
        Intent video = click(page, 1, 2);
        assertEquals(VideoDetailsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(105, video.getIntExtra(LBPlaybackActivity.VIDEO, 0));
        assertEquals(10, ((ApiCatalog) video.getSerializableExtra(LBPlaybackActivity.CATALOG)).id);
        assertEquals(105, ((ApiVideo) video.getSerializableExtra("Catalog")).id);
        assertEquals(105, ((ApiVideo) video.getSerializableExtra("OBJECT")).id);

        // A catalog card puts the catalog's id (not the object) under ApiCatalog.
        Intent catalog = click(page, 1, 0);
        assertEquals(VideoDetailsActivity.class.getName(), catalog.getComponent().getClassName());
        assertEquals(11, catalog.getIntExtra(LBPlaybackActivity.CATALOG, 0));
        assertEquals(11, ((ApiCatalog) catalog.getSerializableExtra("Catalog")).id);

        // The slider's first card skips the details screen and opens playback for catalog 11 and
        // video 101.
        Intent slider = click(page, 0, 0);
        assertEquals(LBPlaybackActivity.class.getName(), slider.getComponent().getClassName());
        assertEquals(11, slider.getIntExtra(LBPlaybackActivity.CATALOG, 0));
        assertEquals(101, slider.getIntExtra(LBPlaybackActivity.VIDEO, 0));
    }

    @Test
    public void profileRowOpensAccountAgreementSettingsAndExits() {
        // Header 4 is Профиль, a single ClearListRow of four cards.
        RowsFragment page = page(4, 1);
        assertTrue(page.getAdapter().get(0) instanceof ClearListRow);
        assertEquals(4, size(page.getAdapter(), 0));

        // Card 0 opens the profile and card 2 settings; card 1 starts no activity but puts
        // AgreementFragment into main_frame.
        assertEquals(ProfileActivity.class.getName(), click(page, 0, 0).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(page, 0, 2).getComponent().getClassName());
        click(page, 0, 1);
        TestHost.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.main_frame) instanceof AgreementFragment);
        assertFalse(activity.isFinishing());

        click(page, 0, 3);
        // Exit does not finish at once; finishing comes later, hence the wait that follows.
        assertFalse(activity.isFinishing());
        TestHost.waitFor(activity::isFinishing);
    }

    @Test
    public void backOnHeadersWarnsOnceThenFinishes() {
        View home = header(0);
        home.requestFocus();
        // Robolectric's shadow is told which view has focus, so the activity's back handling sees
        // the header as focused.
        shadowOf(activity).setCurrentFocus(home);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        String warning = "Чтобы выйти\nнажмите еще раз кнопку назад";

        // The first press is consumed and only warns.
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A press after the 5 s window only warns again.
        activity.lastTime = System.currentTimeMillis() - 6000;
        // Reset so the next latest-toast check can only see a toast from the second press.
        ShadowToast.reset();
        assertTrue(activity.dispatchKeyEvent(back));
        assertEquals(warning, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A third press comes within five seconds of the second, so the activity finishes.
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }
}
