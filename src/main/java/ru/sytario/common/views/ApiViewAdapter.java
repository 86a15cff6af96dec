package ru.sytario.common.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.sytario.common.data.DataObject;

/**
 * RecyclerView adapter of DataObjects for the widgets Grid, ListHorizontal and ListVertical. Item
 * ids are stable (the objects' getId()), so the widgets find holders by id. It tracks the focused
 * object, which every item reports when it gains focus, and the selected item id. Subclasses
 * create the holders, with focusable item views, and fill those views calling super.
 */
public abstract class ApiViewAdapter extends RecyclerView.Adapter<JViewHolder> {
    /**
     * The adapter whose item was focused last.
     */
    public static ApiViewAdapter activeAdapter;

    public long selectID = RecyclerView.NO_ID;

    protected DataObject[] mData = new DataObject[0];
    protected DataObject mFocused;
    protected View mSelectedView;

    public ApiViewAdapter() {
        setHasStableIds(true);
    }

    /**
     * Replaces the items; null clears them. Focus and selection start again on the first item.
     */
    public void setData(DataObject[] data) {
        mData = data != null ? data : new DataObject[0];
        mFocused = null;
        selectID = mData.length > 0 ? mData[0].getId() : RecyclerView.NO_ID;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mData.length;
    }

    @Override
    public long getItemId(int position) {
        return mData[position].getId();
    }

    /**
     * The adapter position of the item with this id, RecyclerView.NO_POSITION when there is none.
     */
    public long getPositionId(long id) {
        for (int i = 0; i < mData.length; i++) {
            if (mData[i].getId() == id) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * The item focused last; the first item until one is, null only when there are none.
     */
    public DataObject getFocusedObj() {
        if (mFocused == null && mData.length > 0) return mData[0];
        return mFocused;
    }

    @Override
    public void onBindViewHolder(final JViewHolder holder, int position) {
        holder.mData = mData[position];
        holder.mAdapter = this;
        holder.itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) holder.selectItem(FocusType.focus);
            }
        });
    }

    /**
     * focus makes data the focused object; select makes it the selected item and marks its view
     * selected, unmarking the one before.
     */
    public void selectData(View itemView, int position, DataObject data, FocusType type, JViewHolder holder) {
        if (type == FocusType.focus) {
            mFocused = data;
            activeAdapter = this;
        } else {
            clear();
            selectID = data.getId();
            mSelectedView = itemView;
            itemView.setSelected(true);
        }
    }

    /**
     * Unmarks the selected item's view; the selected id stays.
     */
    public void clear() {
        if (mSelectedView != null) mSelectedView.setSelected(false);
        mSelectedView = null;
    }
}
