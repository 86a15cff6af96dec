/*
 * Runs a video search for each query that is neither empty nor the literal "nil", storing it in
 * mQuery and passing this fragment to ApiVideo.Search.
 */
package ru.sytario.atvlib.View;

import android.text.TextUtils;

import ru.sytario.atvlib.View.playback.SearchFragment;
import ru.sytario.common.models.ApiVideo;

/**
 * Поиск видео по запросу.
 */
public class SearchVideoFragment extends SearchFragment{
    @Override
    protected void loadQuery(String query) {
        if (!TextUtils.isEmpty(query) && !query.equals("nil")) {
            mQuery = query;
            ApiVideo.Search(mQuery, this);
        }
    }
}
