package ru.sytario.atvlib.View.playback;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;

import java.io.Serializable;

import ru.sytario.atvlib.View.presenter.GlobalPresenter;
import ru.sytario.atvlib.playback.LBPlaybackActivity;
import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.events.EventsListener;
import ru.sytario.common.events.EventsListenerObject;
import ru.sytario.common.events.EventsManager;
import ru.sytario.common.models.ApiVideo;

/**
 * Leanback search screen: every query goes to loadQuery, and the videos found are shown as one
 * row. The cards send "mainClick" through the activity's event hub, and a clicked video opens
 * playback.
 */
public class SearchFragment extends androidx.leanback.app.SearchFragment
        implements androidx.leanback.app.SearchFragment.SearchResultProvider, DataSource.LoaderAll, EventsListener {
    protected static final String TAG = SearchFragment.class.getSimpleName();

    protected ArrayObjectAdapter mRowsAdapter;
    protected String mQuery;
    protected String key;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setSearchResultProvider(this);
        // Registered like the browse fragments, under a key made unique by the shared counter.
        EventsListenerObject.nKey++;
        key = getId() + "_" + EventsListenerObject.nKey;
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).addFrame(key, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).deleteFrame(key);
        }
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return mRowsAdapter;
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        loadQuery(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        loadQuery(query);
        return true;
    }

    /**
     * Searches the videos for the query; the answer arrives in onLoad.
     */
    protected void loadQuery(String query) {
        mQuery = query;
        ApiVideo.Search(mQuery, this);
    }

    /**
     * The found videos replace the earlier results; nothing found leaves no row.
     */
    @Override
    public void onLoad(DataObject[] objects) {
        mRowsAdapter.clear();
        if (objects == null || objects.length == 0) return;
        DataObjectAdapter listRowAdapter = new DataObjectAdapter(new GlobalPresenter());
        listRowAdapter.setData(objects);
        mRowsAdapter.add(new ListRow(new HeaderItem("Результаты поиска: " + mQuery), listRowAdapter));
    }

    @Override
    public void onError(int code) {
        Log.i(TAG, "search error " + code);
    }

    @Override
    public void onEvent(String action, long id, Intent intent) {
        switch (action) {
            case "mainClick":
                Serializable obj = intent.getSerializableExtra("object");
                // A video plays from its own catalog, as on the profile rows.
                if (obj instanceof ApiVideo) {
                    ApiVideo video = (ApiVideo) obj;
                    Intent play = new Intent(getActivity(), LBPlaybackActivity.class);
                    play.putExtra(LBPlaybackActivity.CATALOG, video.category_id);
                    play.putExtra(LBPlaybackActivity.VIDEO, video.getId());
                    startActivity(play);
                }
                break;
        }
    }

    @Override
    public void collEvent(String action, long index, Intent intent) {
        if (getActivity() instanceof EventsManager) {
            ((EventsManager) getActivity()).callMain(action, index, intent);
        }
    }
}
