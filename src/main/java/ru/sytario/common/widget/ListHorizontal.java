/*
 * A horizontal RecyclerView for D-pad navigation. Left and right move focus between neighbouring
 * items, and up and down leave the list through the nextFocus ids. Neighbours are found from the
 * adapter's focused object by stable id and adapter position. A target that is not laid out yet is
 * scrolled to and retried after 200 ms on mRetryHandler. focus() places focus on the adapter's
 * selectID item. It retries every 100 ms on a separate mFocusHandler, so left/right retries do not
 * cancel it.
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

import ru.sytario.common.data.DataObject;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.FocusType;
import ru.sytario.common.views.JViewHolder;

public class ListHorizontal extends RecyclerView implements Common{
    public static final String TAG = ListHorizontal.class.getSimpleName();

    public ListHorizontal(Context context) {
        super(context);
    }

    public ListHorizontal(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListHorizontal(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both focus gain and focus loss. It moves focus onto the selected item or
                // schedules retries.
                focus();
                if(hasFocus){
                    if(getAdapter()!=null&&((ApiViewAdapter)getAdapter()).getFocusedObj()!=null)
                        Log.i(TAG, "SelfFocus id:"+((ApiViewAdapter)getAdapter()).getFocusedObj().getId()
                            +"Selected id:"+((ApiViewAdapter)getAdapter()).selectID);
                }
                if(getAdapter()==null||getAdapter().getItemCount()==0){
                    // The "emptyList" action fires on every focus change while the list is empty,
                    // not only on gain.
                    GlobalVar.GlobalVars().action("emptyList", getId());
                }

                // The adapter's selection (not its items) is cleared on every focus change, after
                // focus() and the empty check.
                if(getAdapter()!=null) {
                    ((ApiViewAdapter) getAdapter()).clear();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return super.dispatchKeyEvent(event);

        boolean bRes = false;

        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                bRes = left();
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                bRes = up();
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                bRes = down();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                bRes = right();
                break;
        }

        // A false result, or a non-arrow key, falls back to RecyclerView's default dispatch.
        return bRes || super.dispatchKeyEvent(event);
    }

    protected boolean down() {
        // Leaves the list only through nextFocusDown. It returns that view's requestFocus result,
        // so a refusal lets the default handling try.
        if (getNextFocusDownId() != 0) {
            View nextView = WinTools.getActivity().findViewById(getNextFocusDownId());
            if (nextView != null) {
                return nextView.requestFocus();
            }
        }
        return false;
    }

    protected boolean up() {
        if (getNextFocusUpId() != 0) {
            View nextView = WinTools.getActivity().findViewById(getNextFocusUpId());
            if (nextView != null) {
                return nextView.requestFocus();
            }
        }
        return false;
    }

    private final Handler mRetryHandler = new Handler();
    /**
     * Despite the names, mUpRunnable retries left() and mDownRunnable retries right().
     */
    protected final Runnable mUpRunnable = new Runnable() {
        @Override
        public void run() {
            left();
        }
    };

    protected final Runnable mDownRunnable = new Runnable() {
        @Override
        public void run() {
            right();
        }
    };

    protected boolean left() {
        if(getAdapter()==null) return false;

        if(((ApiViewAdapter)getAdapter()).getFocusedObj()==null) {
            return false;
        }

        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if (holder == null) return false;
        // The adapter position is the column in a single horizontal row.
        int col = holder.getAdapterPosition();

        if (col > 0) {
            JViewHolder item = (JViewHolder) findViewHolderForAdapterPosition(col - 1);
            if (item != null) {
                item.itemView.requestFocus();
                // Keeps one more item to the left in view. For example, col 5 focuses 4 and
                // scrolls to 3.
                scrollToPosition(col-2);
            } else {
                // Target item not laid out yet: scroll to it and retry shortly
                scrollToPosition(col-1);
                // Both pending retries are dropped first, so only the latest direction is retried.
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
                mRetryHandler.postDelayed(mUpRunnable, 200);
            }
        } else {
            // At the first item, focus goes to the nextFocusLeft view if one is set.
            if (getNextFocusLeftId() != 0) {
                View nextView = WinTools.getActivity().findViewById(getNextFocusLeftId());
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }

            // This is sent on every left press at the first item, whether or not a left neighbour
            // took focus.
            GlobalVar.GlobalVars().action("keyFunction", KeyEvent.KEYCODE_DPAD_RIGHT);
        }

        return true;
    }

    protected boolean right() {
        if(getAdapter()==null) return false;
        DataObject focused =  ((ApiViewAdapter)getAdapter()).getFocusedObj();
        // A null focused object consumes the key without moving.
        if (focused==null) return true;

        JViewHolder holder = (JViewHolder) findViewHolderForItemId(focused.getId());
        if(holder==null) return false;
        int col = holder.getAdapterPosition();

        // Example: with 6 items, col 3 moves to 4 and scrolls to 5. col 5 is last, so focus goes
        // to the nextFocusRight view.
        if(col+1<getAdapter().getItemCount()){
            JViewHolder item = (JViewHolder) findViewHolderForAdapterPosition(col+1);
            if(item!=null){
                item.itemView.requestFocus();
                scrollToPosition(col+2);
            } else{
                // Target item not laid out yet: scroll to it and retry shortly
                scrollToPosition(col+1);
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
                mRetryHandler.postDelayed(mDownRunnable, 200);
            }
        } else if(getNextFocusRightId()!=0){
            View nextView = WinTools.getActivity().findViewById(getNextFocusRightId());
            if(nextView!=null) {
                nextView.requestFocus();
            }
        }
        return true;
    }

    /**
     * Counts consecutive failed focus attempts; reset to 0 on success and when the retries stop.
     */
    protected long nFocus = 0;

    /**
     * A separate handler from mRetryHandler, so the removeCallbacks calls in left/right never
     * cancel a pending focus retry.
     */
    private final Handler mFocusHandler = new Handler();
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    @Override
    @SuppressWarnings("ConstantConditions")
    public boolean focus(){
        // Without an adapter it retries every 100 ms with no limit, because nFocus is reset each
        // time.
        if(getAdapter() == null) {
            mFocusHandler.postDelayed(mFocusRunnable, 100);
            nFocus = 0;
            return true;
        }

        // Uses the adapter's selectID, not its focused object.
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).selectID);
        if(holder!=null&&holder.itemView.requestFocus()){
            nFocus = 0;
            // The item is marked selected only after it has actually taken focus.
            holder.selectItem(FocusType.select);
            return true;
        }
        // With an adapter, retries stop after 100 failures, about 10 s at 100 ms each, and the next
        // call starts them again. The method still reports true.
        if (nFocus++<100){
            mFocusHandler.postDelayed(mFocusRunnable, 100);
        } else nFocus = 0;
        return true;
    }
}
