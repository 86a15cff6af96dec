/*
 * Gson model of a video as listed in catalogs and search results, with static loaders. load
 * fetches a single video as an ApiPlay and passes it through HLS loading. SearchDirect and Search
 * query the "video" endpoint with a q parameter, the first by blocking and the second through a
 * callback. convert turns results into a search-suggestion cursor. getCatalog and getMediaSubtitle
 * look up names through the channel and its catalogs.
 */
package ru.sytario.common.models;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import androidx.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

/**
 * Representing a single Movie.
 */
public class ApiVideo extends DataObject {
    public ApiCatalog show;
    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("category_id")
    public int category_id;
    @SerializedName("description")
    public String description;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("duration_in_ms")
    public int duration_in_ms;
    @SerializedName("age_restrictions")
    public String age_restrictions;
    @SerializedName("src_id")
    public int src_id;
    @SerializedName("adv_cat_id")
    public int adv_cat_id;
    @SerializedName("adv_mail_id")
    public int adv_mail_id;
    @SerializedName("e")
    public int e;
    @SerializedName("s")
    public int s;
    @SerializedName("rightholder")
    public int rightholder;
    private String subtitle;

    public String getCardImageUrl() {
        return thumbnail;
    }

    public String getTitle() {
        return this.name;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public String getStudio() {
        // Integer division drops partial minutes before rounding: 125000 ms gives 125000/60 =
        // 2083, then 2083/1000 = 2, shown as "2 мин.".
        return "" + Math.round(this.duration_in_ms / 60 / 1000) + " мин.";
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public static Cursor convert(ApiVideo[] list) {
        // The columns follow the search-suggestion contract. The video id fills _ID, the intent
        // data id and the shortcut id; the name and description fill the two text lines, and the
        // thumbnail fills the card image.
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{

                BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
        });
        // list must be non-null; an empty array yields a cursor with no rows.
        for (ApiVideo item : list) {
            matrixCursor.addRow(new Object[]{String.valueOf(item.id), item.name, item.thumbnail, item.description,
                    String.valueOf(item.id), String.valueOf(item.id)});
        }
        return matrixCursor;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Parses the response as ApiPlay and loads its HLS variants before the loader sees it. The
     * loader therefore gets an ApiPlay. An unparsable body gives onError(-1), a transport error
     * onError with its status.
     */
    public static void load(final int videoId, @Nullable final DataSource.LoaderOne loader) {
        DataSource.call(new String[]{"video", String.valueOf(videoId)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Gson gson = new Gson();
                ApiPlay play;
                try {
                    play = gson.fromJson(body, ApiPlay.class);
                } catch (JsonSyntaxException e) {
                    play = null;
                }
                // Both a JSON syntax error and a null result from Gson end here.
                if (play == null) {
                    if (loader != null)
                        loader.onError(-1);
                    return;
                }

                // The loader is passed on, so it is answered only after the HLS request completes,
                // or at once when there is no HLS link.
                play.loadHLS(loader);
            }

            @Override
            public void onError(int code) {
                if (loader != null) loader.onError(code);
            }
        }, null);
    }

    public void load(@Nullable final DataSource.LoaderOne loader) {
        load(id, loader);
    }

    public static ApiVideo[] SearchDirect(String q) {
        // An empty query returns an empty array without a request; any other query blocks the
        // calling thread until the response arrives.
        if (q.isEmpty()) return new ApiVideo[0];
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", q);
        String body = DataSource.callSync(new String[]{"video"}, params);
        Log.i("SEARCH", body);
        Gson gson = new Gson();
        return gson.fromJson(body, ApiVideo[].class);
    }

    /**
     * Unlike SearchDirect, an empty query is still sent. A malformed body reaches the callback as
     * an empty array, not as an error.
     */
    public static void Search(String q, final DataSource.LoaderAll callBack) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("q", q);
        DataSource.call(new String[]{"video"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                ApiVideo list[] = null;
                try {
                    Gson gson = new Gson();
                    list = gson.fromJson(body, ApiVideo[].class);
                    if (callBack != null) callBack.onLoad(list);
                } catch (JsonSyntaxException ex) {
                    list = new ApiVideo[0];
                    if (callBack != null) callBack.onLoad(list);
                }
            }

            @Override
            public void onError(int code) {
            }
        }, params);
    }

    @Override
    public int getId() {
        return id;
    }

    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        return (channel != null) ? channel.getCatalog(category_id) : null;
    }


    public String getMediaTitle() {
        return name;
    }

    /**
     * The catalog must be non-null. A tp of 2 prefixes the parent's name, as in "Parent: Season
     * 1"; a tp of 11 replaces the name with the channel's; any other value gives the catalog name
     * alone.
     */
    public String getMediaSubtitle() {
        ApiCatalog current = this.getCatalog();
        String catName = current.name;
        if (current.tp == 2) catName = current.getParent().name + ": " + catName;
        if (current.tp == 11) catName = current.getChannel().name;
        return catName;
    }

}
