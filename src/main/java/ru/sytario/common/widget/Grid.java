/*
 * A RecyclerView grid for D-pad navigation. Focus follows the ApiViewAdapter's focused object,
 * which is located by stable item id. Key-down arrows go to left/right/up/down. Each one finds the
 * focused item's adapter position, uses the span count to choose a neighbour and requests focus on
 * it. At the grid's edges, focus jumps to views named by the nextFocus ids through WinTools'
 * activity. When the target holder is not laid out yet, the method scrolls to it and retries after
 * a delay on one shared Handler. focus() restores focus to the adapter's focused object in the
 * same way.
 */
package ru.sytario.common.widget;

import android.content.Context;
import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.tools.GlobalVar;
import ru.sytario.common.tools.WinTools;
import ru.sytario.common.views.ApiViewAdapter;
import ru.sytario.common.views.JViewHolder;

public class Grid extends RecyclerView implements Common, View.OnFocusChangeListener {
    /**
     * Log tag for this class.
     */
    public static final String TAG = Grid.class.getSimpleName();

    /**
     * Set only from a GridLayoutManager's span count. left() and right() take pos % nCollCount, so
     * a grid manager must be set before D-pad keys arrive.
     */
    protected int nCollCount = 0;



    public Grid(Context context) {
        super(context);
    }

    public Grid(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Grid(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnFocusChangeListener(this);
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // Any other layout manager leaves nCollCount at its previous value, which is 0 if none was
        // ever set.
        if(layout instanceof GridLayoutManager){
            nCollCount = ((GridLayoutManager)layout).getSpanCount();
        }
    }

    /**
     * Created with the constructing thread's looper. It carries both the focus retries and the
     * up/down retries.
     */
    private final Handler mRetryHandler = new Handler();

    private final Runnable mFocusMainRunnable = new Runnable() {
        @Override
        public void run() {
            focusCurrent();
        }
    };

    /**
     * Retries after 300 ms only when focus() returns false. That happens only when the holder is
     * bound but refuses focus. The unbound case is retried inside focus() itself.
     */
    protected void focusCurrent(){
        if(!focus())
            mRetryHandler.postDelayed(mFocusMainRunnable, 300);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean focus(){
        // findViewHolderForItemId finds holders only when the adapter has stable ids. It returns
        // null when the item is not currently bound.
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder!=null){
            return holder.itemView.requestFocus();
        }
        Log.i(TAG, "Focus:"+((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        // Reports success while the item is unbound: scrolls it in and retries every 200 ms until
        // it is bound or the grid is detached.
        scrollToPosition((int)((ApiViewAdapter)getAdapter()).getPositionId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId()));
        mRetryHandler.postDelayed(mFocusMainRunnable, 200);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels pending focus retries so they do not run on a detached grid. Up/down retries are
        // not removed here.
        mRetryHandler.removeCallbacks(mFocusMainRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down arrows are routed to the navigation methods. Every other action takes the
        // RecyclerView default.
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

        // A direction method returning false, or a non-arrow key, falls back to RecyclerView's own
        // focus search.
        return bRes ||super.dispatchKeyEvent(event);
    }

    /**
     * With 4 columns, pos 8 gives 8 % 4 == 0, the first column, so it returns false and default
     * dispatch handles the key. pos 9 moves focus to item 8.
     */
    protected boolean left(){
        if(getAdapter()==null) return false;
        if(getAdapter().getItemCount()==0) return false;

        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder==null) return false;
        int pos = holder.getAdapterPosition();

        if(pos % nCollCount == 0){
            return false;
        }
        if(pos>0){
            JViewHolder item = (JViewHolder) findViewHolderForAdapterPosition(pos-1);
            if(item!=null){
                // If item pos-1 is not bound, focus stays put but the key is still consumed.
                item.itemView.requestFocus();
            }
        } else {
            GlobalVar.GlobalVars().action("keyFunction", KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        return true;
    }

    protected boolean right(){
        if(getAdapter()==null) return false;
        if(getAdapter().getItemCount()==0) return false;


        DataObject focused =  ((ApiViewAdapter)getAdapter()).getFocusedObj();
        // With no focused object, the key is consumed and nothing moves.
        if (focused==null) return true;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(focused.getId());
        if(holder==null) return false;
        int pos = holder.getAdapterPosition();

        // Last column, for example pos 7 with 4 columns (7 % 4 == 3): if a right neighbour id is
        // set and that view takes focus, the move stops there. Otherwise it falls through to
        // pos+1, the first item of the next row.
        if(pos % nCollCount == nCollCount - 1 && getNextFocusRightId()!=0){
            View nextView = WinTools.getActivity().findViewById(getNextFocusRightId());
            if(nextView!=null) {
                if (nextView.requestFocus()) return true;
            }
        }

        // Moves to pos+1 even across the end of a row. From the last item, focus goes to the
        // nextFocusDown view if one is set.
        if(pos+1<getAdapter().getItemCount()){
            JViewHolder item = (JViewHolder) findViewHolderForAdapterPosition(pos+1);
            if(item!=null){
                item.itemView.requestFocus();
            }
        } else if(getNextFocusDownId()!=0){
            View nextView = WinTools.getActivity().findViewById(getNextFocusDownId());
            if(nextView!=null) {
                nextView.requestFocus();
            }
        }
        return true;
    }

    /**
     * Retry entry points for up() and down(). Each run re-reads the adapter's focused object, so a
     * retry continues from wherever focus is then.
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

    protected boolean up(){
        if(getAdapter()==null) return false;
        if(getAdapter().getItemCount()==0) return false;


        JViewHolder holder = (JViewHolder) findViewHolderForItemId(((ApiViewAdapter)getAdapter()).getFocusedObj().getId());
        if(holder==null) return false;
        int pos = holder.getAdapterPosition();
        Log.i(TAG, "up:"+pos);
        // Example: 4 columns, pos 5 moves to 1. For pos 2 there is no row above, so the
        // nextFocusUp view is tried.
        if(pos - nCollCount >= 0){
            JViewHolder item = (JViewHolder) findViewHolderForAdapterPosition(pos-nCollCount);
            if(item!=null){
                boolean isFocus = item.itemView.requestFocus();
                Log.i(TAG, "rf:"+isFocus);
                // Keeps one more row above the new focus in view: pos 9 with 4 columns focuses 5
                // and scrolls to 1.
                getLayoutManager().scrollToPosition(pos-nCollCount*2);
            } else{
                // Target row not laid out yet: scroll to it and retry shortly
                Log.i(TAG, "up!:"+(nCollCount+pos));
                getLayoutManager().scrollToPosition(pos-nCollCount);
                // Both pending retries are dropped first, so only the latest direction is retried.
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
                mRetryHandler.postDelayed(mUpRunnable, 200);
            }
        } else if (getNextFocusUpId() != 0) {
            View nextView = WinTools.getActivity().findViewById(getNextFocusUpId());
            if (nextView != null) {
                nextView.requestFocus();
            }
        }

        // The key is consumed even when no view above exists and focus does not move.
        return true;
    }


    protected boolean down(){
        if(getAdapter()==null) return false;
        if(getAdapter().getItemCount()==0) return false;

        DataObject focused =  ((ApiViewAdapter)getAdapter()).getFocusedObj();
        if (focused==null) return true;
        JViewHolder holder = (JViewHolder) findViewHolderForItemId(focused.getId());
        if(holder==null) return false;
        int pos = holder.getAdapterPosition();
        Log.i(TAG, "down:"+pos);
        // Example: 10 items and 4 columns. pos 5 moves to 9, but pos 6 would need 10, which is
        // past the end, so the nextFocusDown view is tried even though the last row is partial.
        if(pos + nCollCount < getAdapter().getItemCount()){
            JViewHolder item = (JViewHolder) findViewHolderForAdapterPosition(pos + nCollCount);
            if(item!=null){
                item.itemView.requestFocus();
                // Scrolls one row past the new focus. For example, pos 5 with 4 columns focuses 9
                // and scrolls to 13.
                getLayoutManager().scrollToPosition(pos+nCollCount*2);
            } else{
                // Target row not laid out yet: scroll to it and retry shortly
                getLayoutManager().scrollToPosition(pos+nCollCount);
                mRetryHandler.removeCallbacks(mUpRunnable);
                mRetryHandler.removeCallbacks(mDownRunnable);
                mRetryHandler.postDelayed(mDownRunnable, 200);
            }
        } else if(getNextFocusDownId()!=0){
            View nextView = WinTools.getActivity().findViewById(getNextFocusDownId());
            if(nextView!=null) {
                nextView.requestFocus();
            }
        }
        return true;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // On gaining focus with no adapter or no items, the "empty" action is sent through
        // GlobalVar with this grid's id. Losing focus does nothing.
        if (hasFocus) {
            if(getAdapter()==null||getAdapter().getItemCount()==0){
                GlobalVar.GlobalVars().action("empty", getId());
            }
        }
    }
}
