/*
 * Builds the rows of one browse page, chosen by the top_id given through setFilter. Id 0 gives a
 * single slider row, id -1 a profile row of four icon actions, and any other id one card row per
 * catalog of that channel. One instance acts as a template: getInstant makes a new page for each
 * header, and onCreate fills its rows and reports data ready to the host when one is attached.
 * Card rows start empty and fill when the catalog's load callback joins its child catalogs and its
 * loaded videos into one list.
 */
package ru.sytario.atvlib.View.rows;

import android.os.Bundle;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Row;

import ru.sytario.atvlib.R;
import ru.sytario.atvlib.View.MainBrowseFragment;
import ru.sytario.atvlib.View.presenter.ClearListRow;
import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.View.presenter.IconCardPresenter;
import ru.sytario.atvlib.View.presenter.ShadowRowPresenterSelector;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;
import ru.sytario.common.models.ApiSlider;
import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.models.IconAction;

public class ShelfFragmentRows extends  RowsFragmentFactory {
    /**
     * Rows of this page; the shadow row presenter selector picks the presenter for each row added
     * here.
     */
    protected final ArrayObjectAdapter mRowsAdapter;

    public ShelfFragmentRows() {
        ShadowRowPresenterSelector presenterSelector = new ShadowRowPresenterSelector() ;
        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(mRowsAdapter);
        // BrowseFragment does not hand its item-selected listener on to PageRow pages, so the page
        // sets the main screen's one itself.
        setOnItemViewSelectedListener(new MainBrowseFragment.ItemViewSelectedListener());
    }

    @Override
    public RowsFragmentFactory getInstant(int top_id, String title) {
        // A new instance per call, so each header gets its own rows adapter instead of sharing the
        // template's.
        RowsFragmentFactory page = new ShelfFragmentRows();
        page.setFilter(top_id,title);
        return page;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createRows();
        // The ready notice is only sent when a fragment host is attached.
        if (getMainFragmentAdapter().getFragmentHost() != null) {
            getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
        }
    }

    protected void createRows() {
        switch (top_id){
            case 0:
                mRowsAdapter.add(createSliderRow(top_id));
                break;
            case -1:
                mRowsAdapter.add(profile());
                break;
            default:
                ApiChannel channel  = ApiChannel.get(top_id);
                ApiCatalog[] catalogs = channel.getList(0);
                // A channel whose list is null yields a page with no rows.
                if (catalogs != null) {
                    for (ApiCatalog catalog : catalogs) {
                        mRowsAdapter.add(createCardRow(catalog));
                    }
                }
        }
    }

    protected Row createSliderRow(int channelId){
        HeaderItem headerItem = new HeaderItem(name);
        headerItem.setDescription(" ");
               // The row is built around the adapter ApiSlider returns for this channel id, and
               // ApiSlider.load(channelId) is called only after that adapter is obtained.
               DataObjectAdapter adapter = ApiSlider.getAdapter(channelId, PageRowFragmentFactory.sliderPresent);
        ApiSlider.load(channelId);
        return new ListRow(headerItem, adapter);
    }
    protected Row profile(){
        HeaderItem headerItem = new HeaderItem(getString(R.string.profile_title));

        IconCardPresenter presenter = new IconCardPresenter(getActivity());

        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);
        // Action ids are 4, 1, 2, 3 in screen order, so the first card, account, has id 4 and exit
        // has id 3; position and id do not match.
        adapter.add(new IconAction(4, getString(R.string.profile_account), R.drawable.ic_account_circle_white_48dp));
        adapter.add(new IconAction(1, getString(R.string.profile_agreement), R.drawable.ic_description_white_48dp));
        adapter.add(new IconAction(2, getString(R.string.profile_settings), R.drawable.ic_settings_white_48dp));
        adapter.add(new IconAction(3, getString(R.string.profile_exit), R.drawable.ic_exit_to_app_white_48dp));

        return new ClearListRow(headerItem, adapter);
    }


    protected Row createCardRow(ApiCatalog cardRowSrc) {
        HeaderItem headerItem = new HeaderItem(cardRowSrc.name);
        // The item count appears in the header only when the showNumbers boolean resource is true.
        if (getResources().getBoolean(R.bool.showNumbers)) {
            headerItem.setDescription(cardRowSrc.getCount(ApiCatalog.clp));
        }
        ApiChannel.get(top_id);
        DataObjectAdapter dataObjectAdapter = new DataObjectAdapter(new GlobalPresenter());
        // Child catalogs are read before loading starts; they come first in the row, with the
        // loaded items after them.
        final ApiCatalog[] list = cardRowSrc.getChildren();
        cardRowSrc.load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] dataObjects) {
                // The size is the sum of both lengths, counting null as zero; for example 2 child
                // catalogs and 5 loaded items give 7 slots, catalogs at 0 and 1 and items at 2 to
                // 6.
                DataObject[] rowItems = new DataObject[((list == null)?0:list.length)+((dataObjects == null)?0:dataObjects.length)];
                int next = 0;
                if(list != null){
                    for (int i = 0; i < list.length; i++) {
                        // Each entry's show is set to this row's catalog, linking the item back to
                        // the row it appears in.
                        list[i].show = cardRowSrc;
                        rowItems[next] = list[i];
                        next++;
                    }
                }
                if(dataObjects != null){
                    for (int i = 0; i < dataObjects.length; i++) {
                        ((ApiVideo)dataObjects[i]).show = cardRowSrc;
                        rowItems[next] = dataObjects[i];
                        next++;
                    }
                }
                // Replaces the row's contents with the joined list in one step.
                dataObjectAdapter.setData(rowItems);
            }

            @Override
            public void onError(int code) {

            }
        });
        return new ListRow(headerItem, dataObjectAdapter);
    }
}
