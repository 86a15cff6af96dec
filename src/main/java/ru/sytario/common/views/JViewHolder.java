package ru.sytario.common.views;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.sytario.common.data.DataObject;

/**
 * Holder of one item of an ApiViewAdapter, which binds its data.
 */
public class JViewHolder extends RecyclerView.ViewHolder {
    protected DataObject mData;
    protected ApiViewAdapter mAdapter;

    public JViewHolder(View itemView) {
        super(itemView);
    }

    public DataObject data() {
        return mData;
    }

    /**
     * Marks this item as focused or selected in its adapter.
     */
    public void selectItem(FocusType type) {
        mAdapter.selectData(itemView, getAdapterPosition(), mData, type, this);
    }
}
