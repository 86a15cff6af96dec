/*
 * Shows a VerticalGridPresenter grid as a browse page. onCreateView builds the view holder from
 * the grid presenter, so setGridPresenter must come before the view is created. setAdapter and
 * onCreateView both re-bind through updateAdapter, which does nothing while there is no view
 * holder. onViewCreated tells the hosting BrowseFragment the page is ready.
 */
package ru.sytario.atvlib.View.rows;

import android.app.Fragment;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.VerticalGridPresenter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Browse page that shows its adapter as a vertical grid. setGridPresenter and setAdapter may be
 * called before the view exists; the grid is bound once it is created.
 */
public class GridFragment extends Fragment implements BrowseFragment.MainFragmentAdapterProvider {
    private ObjectAdapter mAdapter;
    private VerticalGridPresenter mGridPresenter;
    private VerticalGridPresenter.ViewHolder mGridViewHolder;
    private final BrowseFragment.MainFragmentAdapter<GridFragment> mMainFragmentAdapter =
            new BrowseFragment.MainFragmentAdapter<>(this);

    @Override
    public BrowseFragment.MainFragmentAdapter getMainFragmentAdapter() {
        return mMainFragmentAdapter;
    }

    public void setGridPresenter(VerticalGridPresenter gridPresenter) {
        mGridPresenter = gridPresenter;
    }

    public void setAdapter(ObjectAdapter adapter) {
        mAdapter = adapter;
        updateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        mGridViewHolder = mGridPresenter.onCreateViewHolder(root);
        root.addView(mGridViewHolder.view);
        updateAdapter();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getFragmentHost is filled in by the BrowseFragment showing this page, so the fragment
        // must be hosted by one before its view is created.
        mMainFragmentAdapter.getFragmentHost().notifyViewCreated(mMainFragmentAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the holder makes later setAdapter calls only store the adapter; the next
        // onCreateView binds it again.
        mGridViewHolder = null;
    }

    private void updateAdapter() {
        if (mGridViewHolder != null) {
            mGridPresenter.onBindViewHolder(mGridViewHolder, mAdapter);
        }
    }
}
