/*
 * Supplies the rows of each browse page. getInstant makes a fresh instance filtered by page id and
 * title. createRows then picks content by that id: a profile row for -1, a slider for 0, and for
 * any other id that channel's slider followed by one card row per catalog in its first list.
 */
package ru.sytario.btv.atv.presenter;

import ru.sytario.atvlib.View.rows.RowsFragmentFactory;
import ru.sytario.atvlib.View.rows.ShelfFragmentRows;
import ru.sytario.common.models.ApiCatalog;
import ru.sytario.common.models.ApiChannel;

public class BTVShelfFragmentRows extends ShelfFragmentRows {
    @Override
    public RowsFragmentFactory getInstant(int top_id, String title) {
        RowsFragmentFactory page = new BTVShelfFragmentRows();
        page.setFilter(top_id, title);
        return page;
    }



    @Override
    protected void createRows() {
        ApiCatalog[] list;
        switch(top_id) {

            case  -1:
                mRowsAdapter.add(profile());
                break;
            case 0:
                mRowsAdapter.add(createSliderRow(0));
                break;
            default:
                ApiChannel channel = ApiChannel.get(top_id);
                list = channel.getList(0);
                mRowsAdapter.add(createSliderRow(channel.id));
                for (ApiCatalog cat : list) {
                    mRowsAdapter.add(createCardRow(cat));
                }
                break;
        }
    }
}
