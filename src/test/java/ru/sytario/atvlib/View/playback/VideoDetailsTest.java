/*
 * Opens the details screens as the main screen's card clicks and the system search do, and checks
 * what they show and what Play starts. Before each test the stub server is started and the
 * channels are loaded, so ApiChannel.get can hand out catalogs; after each test the server is
 * stopped. The helpers fetch the DetailsFragment in R.id.details_fragment, wait for its overview
 * row's view holder, and click that row's first action, after which the started intent is checked
 * with TestHost.assertPlays. The tests run under television, landscape, 960 by 540 dp qualifiers.
 */
package ru.sytario.atvlib.View.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.app.DetailsFragment;
import androidx.leanback.app.RowsFragment;
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ru.sytario.TestHost;
import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.detail.DetailActivity;
import ru.sytario.atvlib.View.detail.ProductDetailFragment;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiProduct;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;
import ru.sytario.common.models.ProfileItem;
import stubs.ContentServer;

/** The details page, opened with the extras the main screen's card clicks put. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class VideoDetailsTest {
    /**
     * Started in loadChannels and stopped in close, so each test gets its own stub on the shared
     * port.
     */
    private ContentServer server;

    @Before
    public void loadChannels() {
        TestHost.app();
        server = TestHost.startContent();
        // Blocks until the channel list with its catalogs has arrived; ApiChannel.get and
        // getCatalog below read what this load stored.
        TestHost.loadChannels();
    }

    @After
    public void close() {
        server.stop();
    }

    /** Opens the page as MainBrowseFragment does for a catalog card. */
    private static Activity open(ApiCatalog catalog) {
        // The catalog goes in under three keys: CATALOG holds its id, while Catalog and OBJECT
        // hold the object itself.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)
                .putExtra(LBPlaybackActivity.CATALOG, catalog.id).putExtra("Catalog", catalog).putExtra("OBJECT", catalog);
        return Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
    }

    /**
     * The cast is unchecked, so the type the caller expects decides T, and a wrong fragment class
     * only fails where the result is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends DetailsFragment> T details(Activity page) {
        return (T) page.getFragmentManager().findFragmentById(R.id.details_fragment);
    }

    /** Opens DetailActivity (DetailFragment), as MainBrowseFragment does for a product card. */
    private static Activity openProduct(Intent intent) {
        // setClass keeps the action, data and extras the caller set and only points the intent at
        // DetailActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), DetailActivity.class);
        return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString().trim();
    }

    /**
     * Item count of the ListRow at position row; row 0 is the overview, so video rows start at 1.
     */
    private static int size(ProductDetailFragment f, int row) {
        return ((ListRow) f.getAdapter().get(row)).getAdapter().size();
    }

    /** Presses Play (the overview row's first action) and returns the activity it starts. */
    private static Intent play(Activity page) {
        press(page);
        // peek does not remove the intent, so waitFor leaves it in place for
        // getNextStartedActivity to take.
        TestHost.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }

    private static void press(Activity page) {
        // The overview's view holder exists only once the rows fragment has laid out, which can be
        // after setup returns.
        TestHost.waitFor(() -> details(page).getRowsFragment().getRowViewHolder(0) != null);
        FullWidthDetailsOverviewRowPresenter.ViewHolder overview =
                (FullWidthDetailsOverviewRowPresenter.ViewHolder) details(page).getRowsFragment().getRowViewHolder(0);
        // Child 0 of the actions row is Play.
        overview.getActionsRow().getChildAt(0).performClick();
    }

    @Test
    public void catalogPageShowsItsVideosAndPlayStartsTheFirst() {
        Activity page = open(ApiChannel.get(1).getCatalog(11));
        ProductDetailFragment f = details(page);
        // The rows and the age label fill in asynchronously, so all three conditions are waited on
        // together before anything is asserted.
        TestHost.waitFor(() -> f.getAdapter().size() == 2 && size(f, 1) == 2 && !text(page, R.id.age).isEmpty());
        assertEquals("Комедии", f.getTitle().toString());
        assertEquals("Комедии", text(page, R.id.primary_text));
        assertEquals("Лёгкие и смешные фильмы.", text(page, R.id.extra_text));
        assertEquals("12+", text(page, R.id.age));
        ObjectAdapter videos = ((ListRow) f.getAdapter().get(1)).getAdapter();
        assertEquals(101, ((ApiVideo) videos.get(0)).id);
        assertEquals(102, ((ApiVideo) videos.get(1)).id);

        // Play starts the first video of the row, 101 of catalog 11.
        TestHost.assertPlays(play(page), 11, 101);

        // A video card of the row plays that video.
        RowsFragment rows = f.getRowsFragment();
        // Selecting row 1 makes the rows fragment bind it, so its view holder can be waited on.
        rows.setSelectedPosition(1);
        TestHost.waitFor(() -> rows.getRowViewHolder(1) != null);
        HorizontalGridView grid = ((ListRowPresenter.ViewHolder) rows.getRowViewHolder(1)).getGridView();
        // Grid child 1 is the second card, video 102; the presenter's own view is clicked, not the
        // bridge's cell.
        View card = ((ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(1))).getViewHolder().view;
        card.performClick();
        TestHost.assertPlays(shadowOf(page).getNextStartedActivity(), 11, 102);
    }

    @Test
    public void seriesPageShowsOneRowPerSeasonAndPlaysTheFirstEpisode() {
        Activity page = open(ApiChannel.get(2).getCatalog(20));
        ProductDetailFragment f = details(page);
        // Overview plus two season rows, the first with two episodes and the second with one.
        TestHost.waitFor(() -> f.getAdapter().size() == 3 && size(f, 1) == 2 && size(f, 2) == 1);
        assertEquals("Сезон 1", ((ListRow) f.getAdapter().get(1)).getHeaderItem().getName());
        assertEquals("Сезон 2", ((ListRow) f.getAdapter().get(2)).getHeaderItem().getName());
        // The first episode with its own catalog: the player builds its playlist from that
        // catalog (catalog 20 itself holds only the trailer, video 200).
        TestHost.assertPlays(play(page), 21, 201);
    }

    @Test
    public void videoWithoutDescriptionOpensAndPlaysItself() {
        TestHost.Got recommended = new TestHost.Got();
        ApiCatalog catalog = ApiChannel.get(1).getCatalog(13);
        // load fills recommended asynchronously; the null description asserted below makes sure
        // the empty-description case is really exercised.
        catalog.load(recommended);
        TestHost.waitFor(() -> recommended.items != null);
        ApiVideo video = (ApiVideo) recommended.items[0];
        assertEquals(null, video.description);

        // As MainBrowseFragment opens a video card.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailsActivity.class)
                .putExtra(LBPlaybackActivity.CATALOG, catalog).putExtra(LBPlaybackActivity.VIDEO, video.id)
                .putExtra("Catalog", video).putExtra("OBJECT", video);
        // Unlike open(), CATALOG here carries the catalog object and VIDEO the video's id, while
        // Catalog and OBJECT hold the video itself.
        Activity page = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        ProductDetailFragment f = details(page);
        TestHost.waitFor(() -> f.getAdapter().size() == 2 && size(f, 1) == 1);
        assertEquals("Городские истории", f.getTitle().toString());
        assertEquals("Городские истории", text(page, R.id.primary_text));
        // A null description yields an empty extra text, not a crash.
        assertEquals("", text(page, R.id.extra_text));
        assertEquals("0+", text(page, R.id.age));
        // Playback comes from catalog 13, the one passed under CATALOG, with the video's own id,
        // 106.
        TestHost.assertPlays(play(page), 13, 106);
    }

    /** A picked system-search suggestion (a catalog's uid) shows and plays that catalog. */
    @Test
    public void globalSearchPageShowsAndPlaysTheCatalogFound() {
        // The global_search action and a content URI are what DetailActivity gets here; the last
        // path segment is the uid of the catalog the page must show.
        Activity page = openProduct(new Intent(RuntimeEnvironment.getApplication().getString(R.string.global_search),
                Uri.parse("content://ru.sytario.btv/video/1011")));
        TestHost.waitFor(() -> "Комедии".equals(String.valueOf(details(page).getTitle())));
        // Video 0 is getIntExtra's default in assertPlays, so the intent carries no VIDEO extra.
        TestHost.assertPlays(play(page), 11, 0);
    }

    /** Play on a product whose channel is not loaded, or on a catalog without videos, starts nothing. */
    @Test
    public void playWithNothingToPlayStartsNothing() {
        Gson gson = new Gson();
        // channel_id 9 is not among the channels loaded in loadChannels.
        Activity product = openProduct(new Intent().putExtra("Catalog",
                gson.fromJson("{\"id\":1,\"name\":\"Фильм\",\"channel_id\":9,\"category_id\":90}", ApiProduct.class)));
        // An empty list leaves the catalog with no video for Play.
        Activity empty = open(gson.fromJson("{\"id\":99,\"channel_id\":1,\"tp\":2,\"name\":\"Пусто\",\"list\":[]}", ApiCatalog.class));
        for (Activity page : new Activity[] {product, empty}) {
            press(page);
            // Drains what the press queued; with nothing started, the next started activity stays
            // null.
            ShadowLooper.idleMainLooper();
            assertNull(shadowOf(page).getNextStartedActivity());
        }
    }

    /** Leaving a page within half a second: its delayed setup runs on a detached fragment. */
    @Test
    public void leavingAPageAtOnceCrashesNothing() {
        ApiCatalog catalog = ApiChannel.get(1).getCatalog(11);
        // Setup followed at once by pause, stop and destroy leaves the page's delayed setup still
        // queued.
        Robolectric.buildActivity(VideoDetailsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                VideoDetailsActivity.class).putExtra("Catalog", catalog)).setup().pause().stop().destroy();
        Robolectric.buildActivity(DetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DetailActivity.class).putExtra("Catalog", catalog)).setup().pause().stop().destroy();
        // Moving the clock by one second runs that delayed work against the destroyed pages; the
        // test passes if nothing throws.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A GlobalPresenter card (the rows' cards) rebound after a wide empty-profile entry. */
    @Test
    public void globalPresenterCardRecycledFromAnEmptyProfileEntry() {
        GlobalPresenter presenter = new GlobalPresenter();
        Presenter.ViewHolder card = presenter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()));
        // The width before any bind is the layout's own, and the wide empty-profile binding must
        // not leave its width behind.
        int width = card.view.getLayoutParams().width;
        presenter.onBindViewHolder(card, new ProfileItem.ProfileItemEmpty("Список пуст"));
        // Rebinding the same holder to a catalog, as a row recycles a card.
        presenter.onBindViewHolder(card, ApiChannel.get(1).getCatalog(11));
        assertEquals(width, card.view.getLayoutParams().width);
        // Bound last, the IconAction checks that the title view is still found and set after the
        // two earlier bindings.
        presenter.onBindViewHolder(card, new IconAction(2, "Настройки", 0));
        assertEquals("Настройки", ((TextView) card.view.findViewById(R.id.title)).getText().toString());
    }
}
