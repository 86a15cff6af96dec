/*
 * Tests D-pad focus in ListVertical, Grid and ListHorizontal, with keys dispatched through a plain
 * Activity as on a TV, and checks how far ProgressDrawable fills. Items supplies one focusable 40
 * px high view per id, and show() places a RecyclerView as the 200 x 200 content view and idles
 * the looper so it is laid out. key() sends a key down and up, idles the looper and returns
 * whether the down event was consumed. setUp() points WinTools at the new activity and clears the
 * static ApiViewAdapter.activeAdapter, since one test's adapter would otherwise remain in it for
 * the next.
 */
package ru.sytario.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import ru.sytario.TestHost;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.JViewHolder;

/** D-pad focus over the lists and Grid, with keys dispatched through the activity as on a TV; the progress bar. */
@RunWith(RobolectricTestRunner.class)
public class WidgetFocusTest {

    /** The smallest adapter the widgets take: one focusable 40 px view per item. */
    static class Items extends ApiViewAdapter {
        /**
         * MATCH_PARENT by default; the horizontal test sets 100 so that two cards fill the 200 px
         * list and the third lies outside it.
         */
        int width = ViewGroup.LayoutParams.MATCH_PARENT;

        Items(int... ids) {
            DataObject[] data = new DataObject[ids.length];
            for (int i = 0; i < ids.length; i++) {
                final int id = ids[i];
                // Each item is an anonymous DataObject that only answers getId with its id.
                data[i] = new DataObject() {
                    @Override
                    public int getId() {
                        return id;
                    }
                };
            }
            setData(data);
        }

        @Override
        public JViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View v = new View(parent.getContext());
            v.setFocusable(true);
            // A 40 px height puts five rows in the 200 px high content.
            v.setLayoutParams(new RecyclerView.LayoutParams(width, 40));
            return new JViewHolder(v);
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        TestHost.app();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WinTools.setActivity(activity);
        ApiViewAdapter.activeAdapter = null;
    }

    private void show(RecyclerView view, RecyclerView.LayoutManager manager, Items items) {
        view.setId(View.generateViewId());
        view.setLayoutManager(manager);
        view.setAdapter(items);
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 200));
        // Idling 50 ms lets layout and the work it posts run before the test reads any item view.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Whether the activity consumed the key press. */
    private boolean key(int code) {
        // Only the down event's result is returned; the up event completes the press.
        boolean res = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        ShadowLooper.idleMainLooper();
        return res;
    }

    private static View at(RecyclerView view, int position) {
        // Works only for positions that currently have a laid-out view holder; for any other
        // position the lookup yields null.
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listVerticalMovesTheSelectionUpAndDown() {
        ListVertical list = new ListVertical(activity, null);
        Items items = new Items(7, 8, 9);
        show(list, new LinearLayoutManager(activity), items);

        // focus() focuses and selects the first item, so selectID becomes its id, 7.
        assertTrue(list.focus());
        assertTrue(at(list, 0).hasFocus());
        assertTrue(at(list, 0).isSelected());
        assertEquals(7, items.selectID);

        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(at(list, 1).hasFocus());
        assertEquals(8, items.selectID);
        assertEquals(8, items.getFocusedObj().getId());
        // Moving on deselects the item left behind.
        assertFalse(at(list, 0).isSelected());

        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(at(list, 0).hasFocus());
        assertEquals(7, items.selectID);
        // At the top with no nextFocusUp the key is left to the framework.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(at(list, 0).hasFocus());

        // At the bottom with no nextFocusDown the key is consumed and focus stays.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        // After two presses down to item 9, the third press at the bottom is still consumed.
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(at(list, 2).hasFocus());
        assertEquals(9, items.selectID);
    }

    @Test
    public void gridMovesFocusOverRowsAndColumns() {
        Grid grid = new Grid(activity, null);
        Items items = new Items(10, 11, 12, 13);
        // Two columns put positions 0 and 1 in the first row and 2 and 3 in the second, which the
        // following moves trace: right to 1, down to 3, left to 2, up to 0.
        show(grid, new GridLayoutManager(activity, 2), items);

        assertTrue(grid.focus());
        assertTrue(at(grid, 0).hasFocus());

        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(at(grid, 1).hasFocus());
        // Moving inside the grid makes its adapter the static active one.
        assertSame(ApiViewAdapter.activeAdapter, items);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertTrue(at(grid, 3).hasFocus());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(at(grid, 2).hasFocus());
        assertEquals(12, items.getFocusedObj().getId());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_UP));
        assertTrue(at(grid, 0).hasFocus());

        // The first column gives LEFT back to the framework; RIGHT wraps to the next row.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(at(grid, 0).hasFocus());
        // From 0, right goes to 1, and the next right continues to 2 in the row below.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(at(grid, 2).hasFocus());
    }

    @Test
    public void listVerticalRetriesEndAndStartAgain() {
        final int[] selects = {0};
        ListVertical list = new ListVertical(activity, null) {
            @Override
            public void select(long id) {
                selects[0]++;
                super.select(id);
            }
        };
        show(list, new LinearLayoutManager(activity), new Items());
        // An id the adapter lacks is not looked for again.
        list.select(99);
        // Nothing to focus: the retries end; focus() after the items arrive tries again.
        list.focus();
        // Two seconds is enough for any retries to run out, and none of them calls select.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, selects[0]);
        // With items now present, a new focus() reaches the first one within 200 ms.
        list.setAdapter(new Items(7, 8));
        list.focus();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(at(list, 0).hasFocus());
    }

    @Test
    public void listHorizontalRightBringsInTheLastItem() {
        ListHorizontal list = new ListHorizontal(activity, null);
        Items items = new Items(1, 2, 3);
        items.width = 100;
        show(list, new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false), items);
        // Item 1 fills the right half of the 200 px list, and item 2 lies past the edge.
        at(list, 1).requestFocus();
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(at(list, 2).hasFocus());
    }

    @Test
    public void gridFocusBringsInAnItemScrolledOut() {
        Grid grid = new Grid(activity, null);
        // Thirty items in two columns make 15 rows of 40 px, well over the five that fit in 200
        // px.
        show(grid, new GridLayoutManager(activity, 2), new Items(IntStream.range(100, 130).toArray()));
        // Scrolling to the end puts position 0 out of view, so focus() has to bring it back before
        // focusing it.
        grid.scrollToPosition(29);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        assertTrue(grid.focus());
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(at(grid, 0).hasFocus());
    }

    @Test
    public void progressBarFillsToTheLevel() {
        // -1 marks that no rectangle has been drawn yet.
        final float[] end = {-1};
        ProgressDrawable bar = new ProgressDrawable(1200000, Color.WHITE, Color.BLACK);
        bar.setBounds(0, 0, 1000, 10);
        // Drawable levels run from 0 to 10000, so 1000 is a tenth.
        bar.setLevel(1000);
        bar.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                // Only the first rectangle's right edge is kept; any later rectangles are ignored.
                if (end[0] < 0) end[0] = right;
            }
        });
        // A tenth of 1000 px.
        assertEquals(100, end[0], 0.5);
    }
}
