/*
 * Turns each page row of a leanback browse screen into its page fragment. createFragment reads the
 * row header's id and name and hands them to the ShelfFragmentRows template, whose getInstant
 * builds a fresh page filtered by them. ChannelGridFragment is a separate grid page for one
 * channel. It needs set to be called with the channel before onCreate, which builds a four-column
 * grid, fills it from the first catalog of the channel's list and then tells the host the data is
 * ready.
 */
package ru.sytario.atvlib.View.rows;

import android.app.Fragment;
import android.os.Bundle;
import androidx.leanback.app.BrowseFragment;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.VerticalGridPresenter;

import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.View.presenter.SliderPresenter;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;

public class PageRowFragmentFactory extends BrowseFragment.FragmentFactory {

    /**
     * One slider presenter shared by every page built through this factory; ShelfFragmentRows
     * passes it for its slider rows.
     */
    public static Presenter sliderPresent = new SliderPresenter();
    public RowsFragmentFactory shelfFragmentRows;
    public PageRowFragmentFactory() {
        // Only used as a template: getInstant returns a new page for each call, so this instance's
        // own rows are not the ones shown.
        shelfFragmentRows = new ShelfFragmentRows();
    }

    @Override
    public Fragment createFragment(Object rowObj) {
        Row row = (Row) rowObj;
        // Ids 0 and below have no channel (ShelfFragmentRows uses 0 for the slider page and -1 for
        // the profile page), so the channel lookup runs only for positive ids.
        if (row.getHeaderItem().getId() > 0) {
            ApiChannel.get((int) row.getHeaderItem().getId()).getList(0);
        }
        // The long header id is cast to int and becomes the page's top_id, with the header name as
        // its title.
        return shelfFragmentRows.getInstant((int) row.getHeaderItem().getId(),row.getHeaderItem().getName());
    }

    public static class ChannelGridFragment extends GridFragment {
        private static final int COLUMNS = 4;
        private final int ZOOM_FACTOR = FocusHighlight.ZOOM_FACTOR_SMALL;
        private DataObjectAdapter mAdapter;
        protected ApiChannel apiChannel;

        public void set(ApiChannel channel){
            apiChannel = channel;
        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setupAdapter();
            loadData();
            // Sent as soon as loadData returns, even when the first catalog's children are still
            // loading; the grid fills later through onLoad.
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
        private void setupAdapter() {
            VerticalGridPresenter gridPresenter = new VerticalGridPresenter(ZOOM_FACTOR);
            gridPresenter.setNumberOfColumns(COLUMNS);
            setGridPresenter(gridPresenter);

            mAdapter = new DataObjectAdapter(new GlobalPresenter());
            setAdapter(mAdapter);
        }
        private void loadData() {
            // apiChannel must already be set through set(); only getList(0) is read, and only its
            // first catalog feeds the grid.
            ApiCatalog[] catalogs = apiChannel.getList(0);
            // A channel without catalogs leaves the grid empty.
            if (catalogs == null || catalogs.length == 0) return;
            // Children already present are shown at once; otherwise the catalog loads them and
            // onLoad fills the grid, while onError leaves it empty.
            if(catalogs[0].getChildren() == null){
                catalogs[0].load(new DataSource.LoaderAll() {
                    @Override
                    public void onLoad(DataObject[] list) {
                        mAdapter.setData(list);
                    }
                    @Override
                    public void onError(int code) {
                    }
                });
            } else {
                mAdapter.setData(catalogs[0].getChildren());
            }
        }

    }
}
