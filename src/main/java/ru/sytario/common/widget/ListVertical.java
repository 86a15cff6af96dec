/*
 * A vertical RecyclerView for D-pad use that keeps the current item in the ApiViewAdapter's
 * selectID. Each up or down press moves it one position, and focus goes to the nextFocus views
 * past either end or on left and right presses. When a needed holder is not laid out, the code
 * scrolls toward it and tries again: focus() every 100 ms, up() after 200 ms and select() every
 * 100 ms.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.views.JViewHolder;

public class ListVertical extends RecyclerView implements Common, View.OnFocusChangeListener {

    public static final String TAG = "ListVertical";

    /**
     * Counts focus() retries and is reset to 0 once an item takes focus or the retries stop.
     */
    protected long nFocus = 0;

    /**
     * Handler() uses the Looper of the thread that builds the view; it is kept apart from
     * mRetryHandler so that cancelling up or down retries never drops a pending focus retry.
     */
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        public void run() {
            focus();
        }
    };

    private final Handler mRetryHandler = new Handler();
    /**
     * Kept as a field so removeCallbacks can cancel the same instance that was posted.
     */
    protected final Runnable mUpRunnable = new Runnable() {
        @Override
        public void run() {
            up();
        }
    };

    protected final Runnable mDownRunnable = new Runnable() {
        @Override
        public void run() {
            down();
        }
    };

    protected long lastTime = 0;

    protected int[] keys = {KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP};

    /**
     * Calls super directly, so a list built with this constructor gets no empty-list focus
     * listener.
     */
    public ListVertical(Context context) {
        super(context);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListVertical(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
        // Runs both on gaining and on losing focus, and reports emptyList with this view's id
        // whenever the adapter is missing or empty.
        this.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                Log.i(TAG, "SelfFocus:" + hasFocus);
                if (getAdapter() == null || getAdapter().getItemCount() == 0) {
                    GlobalVar.GlobalVars().action("emptyList", getId());
                }
            }
        });
    }

    /**
     * Visits only attached children, so holders that have scrolled off keep their selected state.
     */
    public void clearSelect() {

        for (int i = 0; i < this.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = this.getChildViewHolder(this.getChildAt(i));
            if (holder instanceof JViewHolder) {
                if (holder.itemView.isSelected()) {
                    holder.itemView.setSelected(false);
                }
            }
        }

    }

    /**
     * If the holder for id is not laid out yet, scrolls its position into view and calls itself
     * again after 100 ms, with no retry limit. An id the adapter lacks is ignored.
     */
    public void select(final long id) {

        // findViewHolderForItemId finds a holder only when the adapter has stable IDs and the item
        // is laid out.
        ApiViewAdapter adapter = (ApiViewAdapter) getAdapter();
        JViewHolder item = (JViewHolder) this.findViewHolderForItemId(id);
        if (item != null) {
            adapter.selectData(item.itemView, item.getAdapterPosition(), item.data(), FocusType.focus, item);
            adapter.activeAdapter = null;
        } else {
            // NO_POSITION means the id is not in the adapter, so the call ends without retrying.
            int wantedIndex = (int) adapter.getPositionId(id);
            if (wantedIndex == NO_POSITION) return;
            scrollToPosition(wantedIndex);
            // Posted on the view, not on mRetryHandler, so up() and down() cannot cancel it, and
            // each select() call starts its own chain.
            postDelayed(new Runnable() {
                public void run() {
                    select(id);
                }
            }, 100);
        }
    }

    /**
     * Always returns true. With no adapter it reposts and keeps nFocus at 0, so waiting for an
     * adapter never uses up the ten attempts.
     */
    @Override
    public boolean focus() {

        if (getAdapter() == null) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus = 0;
            return true;
        }
        Log.i(TAG, "focus:" + ((ApiViewAdapter) getAdapter()).selectID + " nFocus:" + nFocus);
        JViewHolder item = (JViewHolder) this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if (item != null) {
            // Only a request that succeeds resets the counter and marks the item selected; a false
            // result falls through to the retry.
            if (item.itemView.requestFocus()) {

                nFocus = 0;
                item.selectItem(FocusType.select);
                return true;
            }
        }
        // Stops reposting after 10 failed attempts, about one second; the next call starts again.
        if (nFocus++ < 10) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
        } else {
            nFocus = 0;
        }
        return true;
    }

    /**
     * Key-ups and unhandled keys go to RecyclerView's default handling. A left or right press is
     * consumed whenever the matching nextFocus id is set, even if that view is not found.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {

        boolean handled = false;

        if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(keyEvent);
        }
        lastTime = System.currentTimeMillis();
        switch (keyEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                handled = up();
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                handled = down();
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:

                // An unset id is View.NO_ID (-1), so a value above 0 means one was set. A GONE
                // left target is made visible first so it can take focus.
                if (getNextFocusLeftId() > 0) {
                    View v = WinTools.getActivity().findViewById(getNextFocusLeftId());
                    if (v != null) {
                        if (v.getVisibility() == View.GONE) {
                            v.setVisibility(View.VISIBLE);
                        }
                        v.requestFocus();
                    }
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (getNextFocusRightId() > 0) {
                    View v = WinTools.getActivity().findViewById(getNextFocusRightId());
                    if (v != null) {
                        v.requestFocus();
                    }
                    return true;
                }
                break;
        }
        if (handled) {
            return true;
        }
        return super.dispatchKeyEvent(keyEvent);
    }

    /**
     * Returns false, which leaves the key to default handling, when there is no adapter, when the
     * selected holder is not laid out, or when the top is reached with no nextFocusUp id.
     */
    protected boolean up() {

        if (getAdapter() == null) {
            return false;
        }
        JViewHolder item = (JViewHolder) this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if (item == null) {
            return false;
        }
        int pos = item.getAdapterPosition();
        if (pos >0 ) {
            int targetPos = pos-1;
            JViewHolder target = (JViewHolder) this.findViewHolderForAdapterPosition(targetPos);
            if (target != null) {
                clearSelect();
                target.itemView.requestFocus();
                ((ApiViewAdapter) getAdapter()).selectID = target.getItemId();
                // Example: pos 5 moves focus to 4 and scrolls to 3, which brings the row above the
                // new one into view.
                scrollToPosition(pos - 2);
            } else {
                // previous item not laid out yet: scroll to it and retry shortly
                scrollToPosition(targetPos);
                // Removing both runnables makes this retry replace any pending up or down retry.
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
                mRetryHandler.postDelayed(mUpRunnable, 200);
            }

        } else if (getNextFocusUpId() != View.NO_ID) {
            // Reached at the top or when pos is NO_POSITION. An id pointing back to this list is
            // ignored, but the press is still consumed.
            if (getNextFocusUpId() != getId()) {
                View nextView = WinTools.getActivity().findViewById(getNextFocusUpId());
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Unlike up(), this returns true when there is no adapter; it returns false only when the
     * selected holder is not laid out.
     */
    protected boolean down() {

        if (getAdapter() == null) {
            return true;
        }
        JViewHolder item = (JViewHolder) this.findViewHolderForItemId(((ApiViewAdapter) getAdapter()).selectID);
        if (item == null) {
            return false;
        }
        int pos = item.getAdapterPosition();
        int targetPos = pos+1;
        if (targetPos < getAdapter().getItemCount()) {
            JViewHolder target = (JViewHolder) this.findViewHolderForAdapterPosition(targetPos);
            if (target != null) {
                clearSelect();
                ((ApiViewAdapter) getAdapter()).selectID = target.getItemId();
                target.itemView.requestFocus();
                // Example: pos 5 moves selection to 6 and scrolls to 7.
                scrollToPosition(pos + 2);
            }
            else {
                // No retry is posted here, so selection stays on the current item until another
                // press.
                scrollToPosition(targetPos);
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
            }
        }
        else if (getNextFocusDownId() != 0) {
            // The branch test above compares with 0, not View.NO_ID, so an unset id (-1) also
            // reaches here and is looked up in the activity.
            if (getNextFocusDownId() != getId()) {
                View nextView = WinTools.getActivity().findViewById(getNextFocusDownId());
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        } else {
            return true;
        }
        return true;
    }

    /**
     * On gaining focus, passes it to the laid-out holder of the adapter's getFocusedObj() id;
     * losing focus does nothing.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        if (hasFocus) {
            ApiViewAdapter adapter = (ApiViewAdapter) getAdapter();
            if (adapter == null) {
                return;
            }
            JViewHolder item = (JViewHolder) this.findViewHolderForItemId(adapter.getFocusedObj().getId());
            if (item != null) {
                item.itemView.requestFocus();
            }
        }
    }
}
