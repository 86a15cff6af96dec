/*
 * Content provider that answers the system search with video suggestions fetched from the server.
 * onCreate stores the context and hands the application to GlobalVar, so requests work even when
 * search starts the process. sUriMatcher sorts incoming URIs. query serves only the suggestion
 * paths, turning the result of ApiVideo.SearchDirect into a Cursor, and throws for anything else.
 * getType reports MIME types for the matched paths. The write methods store nothing.
 */
package ru.sytario.btv;

import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import androidx.annotation.NonNull;
import android.util.Log;

import java.util.HashMap;

import ru.sytario.common.models.ApiVideo;
import ru.sytario.common.tools.GlobalVar;

public class VideoSearchProvider extends ContentProvider {

    private ContentResolver mContentResolver;
    /**
     * Static, so it is shared by every instance and holds whatever the latest onCreate stored.
     */
    protected static Context context;

    @Override
    public boolean onCreate() {
        // Returning false when there is no context tells the system that the provider failed to
        // start.
        context = getContext();
        if (context != null) {
            mContentResolver = context.getContentResolver();
            // The requests need the app, also when the system search starts the process.
            GlobalVar.GlobalVars().setApp((Application) context.getApplicationContext());
            return true;
        }
        return false;
    }

    // UriMatcher stuff
    protected static final int VIDEO = 1;
    protected static final int VIDEO_WITH_CATEGORY = 2;
    protected static final int SEARCH_SUGGEST = 3;
    protected static final int REFRESH_SHORTCUT = 4;



    /**
     * Built once when the class loads, before any onCreate.
     */
    protected static UriMatcher sUriMatcher = buildUriMatcher();

/**
 * Builds up a UriMatcher for video and search suggestion queries.
 */
    static UriMatcher buildUriMatcher() {
        // Every path uses the authority ru.sytario.btv. Any other authority or path yields
        // NO_MATCH.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI("ru.sytario.btv", "video", VIDEO);
        Log.i("SEARCH uri", "ru.sytario.btv>video");
        matcher.addURI("ru.sytario.btv", "video/*", VIDEO_WITH_CATEGORY);
        Log.i("SEARCH uri", "ru.sytario.btv>video/*");

        // Both the bare suggestion path and the form with one extra segment map to SEARCH_SUGGEST,
        // so query handles them the same way.
        matcher.addURI("ru.sytario.btv", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGEST);
        Log.i("SEARCH uri", "ru.sytario.btv>" + SearchManager.SUGGEST_URI_PATH_QUERY);
        matcher.addURI("ru.sytario.btv", "search/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGEST);
        Log.i("SEARCH uri", "ru.sytario.btv>" + SearchManager.SUGGEST_URI_PATH_QUERY + "/*");

        return matcher;
    }

    /**
     * Projection map from requested column names to column expressions. Most names map to
     * themselves. The intent data id and shortcut id are aliases of _id: asking for
     * suggest_intent_data_id yields "_id AS suggest_intent_data_id".
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(BaseColumns._ID, BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_1);
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_TEXT_2);
        map.put("category", "category");
        map.put("video_url", "video_url");
        map.put("bg_image_url", "bg_image_url");
        map.put(SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE);
        map.put("studio", "studio");

        map.put(SearchManager.SUGGEST_COLUMN_CONTENT_TYPE, SearchManager.SUGGEST_COLUMN_CONTENT_TYPE);
        map.put(SearchManager.SUGGEST_COLUMN_IS_LIVE, SearchManager.SUGGEST_COLUMN_IS_LIVE);
        map.put(SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH, SearchManager.SUGGEST_COLUMN_VIDEO_WIDTH);
        map.put(SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT, SearchManager.SUGGEST_COLUMN_VIDEO_HEIGHT);
        map.put(SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG, SearchManager.SUGGEST_COLUMN_AUDIO_CHANNEL_CONFIG);
        map.put(SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE, SearchManager.SUGGEST_COLUMN_PURCHASE_PRICE);
        map.put(SearchManager.SUGGEST_COLUMN_RENTAL_PRICE, SearchManager.SUGGEST_COLUMN_RENTAL_PRICE);
        map.put(SearchManager.SUGGEST_COLUMN_RATING_STYLE, SearchManager.SUGGEST_COLUMN_RATING_STYLE);
        map.put(SearchManager.SUGGEST_COLUMN_RATING_SCORE, SearchManager.SUGGEST_COLUMN_RATING_SCORE);
        map.put(SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR, SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR);
        map.put(SearchManager.SUGGEST_COLUMN_DURATION, SearchManager.SUGGEST_COLUMN_DURATION);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_ACTION, SearchManager.SUGGEST_COLUMN_INTENT_ACTION);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "_id AS " + SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.i("SEARCH", uri.toString());
        switch (sUriMatcher.match(uri)) {
            case SEARCH_SUGGEST: {
                String search = "";
                // With no selection arguments the search term stays the empty string, and that is
                // passed to SearchDirect unchanged.
                if ((selectionArgs != null) && (selectionArgs.length > 0)) {
                    search = selectionArgs[0];
                    Log.i("SEARCH", "row:" + search + " args" + selectionArgs.length);
                }
                // The request and the cursor conversion both run on the calling thread, so the
                // system search waits for the server's answer.
                Cursor c = ApiVideo.convert(ApiVideo.SearchDirect(search));
                // Registers the suggestion URI on the cursor, so anyone observing that URI is told
                // when it changes.
                c.setNotificationUri(mContentResolver, uri);
                return c;
            }
            default: {
                // The VIDEO paths are also matched but not queried here, so they end up in this
                // branch too.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }


    @Override
    public String getType(@NonNull Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case VIDEO:
                // Both video paths report the same directory MIME type.
                return "vnd.android.cursor.dir/ru.sytario.atv.video";
            case VIDEO_WITH_CATEGORY:
                return "vnd.android.cursor.dir/ru.sytario.atv.video";
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        // Reports zero rows written; nothing is stored.
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Returns the given URI as it is, without storing the values.
        return uri;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, String[] whereArgs) {
        return 0;
    }

}
