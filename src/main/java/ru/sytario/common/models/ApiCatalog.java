/*
 * Models one catalog node of a channel and keeps static caches shared by every instance: products
 * by uid, catalog arrays by channel id, and list adapters by catalog id. The static
 * load(channel_id) fetches a channel's catalogs and fills both caches, and Search depends on it to
 * turn uids into objects. An instance fetches its own videos once into list, either blocking or by
 * callback. getProductList merges its child catalogs from ApiChannel with those videos. getStudio
 * and getCount format item counts with Russian plural forms.
 */
package ru.sytario.common.models;

import android.app.SearchManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class ApiCatalog extends DataObject implements DataSource.LoaderAll {

    private static final String TAG = ApiCatalog.class.getSimpleName();

    /**
     * Adapters keyed by catalog id and created by getVideo. onLoad writes into the one for this
     * id, so getVideo must run before load() delivers.
     */
    protected static Map<Integer,DataObjectAdapter> data = new HashMap<>();
    /**
     * Filled by the static load(channel_id) for every catalog it parses; Search and getProduct
     * read only from here.
     */
    protected static Map<Integer,ApiCatalog> products = new HashMap<>();
    /**
     * Per-channel result of the static load. A channel whose response failed to parse is stored as
     * null, so the next call requests it again.
     */
    protected static Map<Integer,ApiCatalog[]> channelsCatalog = new HashMap<>();
    protected static Map<Integer,ImageList> productImgs = new HashMap<>();
    protected static Map<Integer,String> catalogImgs = new HashMap<>();

    @SerializedName("id")
    public int id;

    @SerializedName("uid")
    public int uid;

    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("parent_id")
    public int parent_id;

    @SerializedName("tp")
    public int tp;

    @SerializedName("kind")
    public String kind;

    @SerializedName("name")
    public String name;

    @SerializedName("thumbnail")
    protected String thumbnail;

    @SerializedName("description")
    public String description;

    @SerializedName("adv_сat")
    public String adv_сat;


    @SerializedName("cntCat")
    public int cntCat;
    @SerializedName("cnt")
    public int cnt;

    @SerializedName("images")
    public String[] images;

    @SerializedName("svod")
    public int svod;

    /**
     * Set by getProductList to the catalog whose listing this object appears in.
     */
    public ApiCatalog show;


    /**
     * Videos of this catalog, fetched once by loadSync or load and then reused; null until the
     * first response.
     */
    protected ApiVideo[] list;

    public static String[] series = new String[]{"серия", "серии", "серий"};
    public static String[] channel = new String[]{"канал", "канала", "каналов"};

    public static String[] clp = new String[]{"клип", "клипа", "клипов"};



    @Override
    public int getId() {
        return id;
    }

    /**
     * The presenter is used only when no adapter exists yet for this id; later calls return the
     * cached adapter whatever presenter is passed.
     */
    public DataObjectAdapter getVideo(Presenter presenter) {
        DataObjectAdapter res = data.get(id);
        if(res == null) {
            res = new DataObjectAdapter(presenter);
            data.put(id, res);
        }
        return res;
    }


    /**
     * Builds a search-suggestion cursor with one row per catalog. uid fills the row id, the intent
     * data id and the shortcut id, and getDescription keeps the second text column non-null.
     */
    public static Cursor convert(ApiCatalog[] list) {
        MatrixCursor cursor = new MatrixCursor(new String[]{
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID
        });
        for(ApiCatalog obj: list) {
            cursor.addRow(new Object[]{
                    String.valueOf(obj.uid),
                    obj.name,
                    obj.thumbnail,
                    obj.getDescription(),
                    String.valueOf(obj.uid),
                    String.valueOf(obj.uid)
            });
        }
        return cursor;
    }

    /**
     * Blocking request; the response is parsed as full catalog objects, without consulting
     * products.
     */
    public static ApiCatalog[] SearchDirect(String query) {
        Map<String,String> args = new HashMap<>();
        args.put("q",query);
        args.put("show","1");
        String res = DataSource.callSync(new String[]{"product"}, args);
        Log.i("SEARCH",res);
        return new Gson().fromJson(res,ApiCatalog[].class);
    }

    public static ApiCatalog getProduct(int uid) {
       return products.get(uid);
    }

    /**
     * The response is a list of uids resolved against products, so a uid whose channel catalog has
     * not been loaded yields a null element. On a failed request callBack is not called.
     */
    public static void Search(String query, final DataSource.LoaderAll callBack) {
        Map<String,String> args = new HashMap<>();
        args.put("q",query);
        DataSource.call(new String[]{"product"},new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                int[] res = gson.fromJson(response,int[].class);
                if(callBack != null) {
                    ApiCatalog[] result = new ApiCatalog[res.length];
                    int i = 0;
                    for (int uid : res) result[i++] = products.get(uid);
                    callBack.onLoad(result);
                }
            }

            @Override
            public void onError(int errorType) {

            }
        },args);
    }


    @Override
    public String toString() {
        return name;
    }


    /**
     * Blocks the calling thread on the first call, requesting
     * channels/{channel_id}/catalog/{id}/video.
     */
    public ApiVideo[] loadSync() {
        if(list == null) {
            String response = DataSource.callSync(new String[]{"channels",String.valueOf(channel_id), "catalog", String.valueOf(id), "video"}, null);
            list = new Gson().fromJson(response, ApiVideo[].class);
        }
        return list;
    }

    /**
     * Same request and cache as loadSync. A failed request gives callBack onError.
     */
    public void load(final DataSource.LoaderAll callBack) {
        // When list is already cached, callBack is answered synchronously from it.
        if(list == null) {
            DataSource.call(new String[]{"channels",String.valueOf(channel_id), "catalog", String.valueOf(id), "video"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    list = gson.fromJson(response, ApiVideo[].class);
                    if (callBack != null) {
                        callBack.onLoad(list);
                    }
                }

                @Override
                public void onError(int errorType) {
                    if (callBack != null) callBack.onError(errorType);
                }
            }, null);
        } else {

            if (callBack != null) {
                callBack.onLoad(list);
            }
        }
    }

    /**
     * Delivers the videos to this object's own onLoad, which puts them into the adapter from
     * getVideo.
     */
    public void load() {
        load(this);
    }


    /**
     * A cached array is returned at once. Otherwise the response is parsed, every catalog is
     * registered in products by uid, and then the array is cached and handed to loader. A failed
     * request never reaches loader.
     */
    public static void load(Integer channel_id, @Nullable final DataSource.LoaderAll loader) {
        ApiCatalog[] list = channelsCatalog.get(channel_id);
        if(list != null) {
            if(loader != null) loader.onLoad(list);
        } else {
            DataSource.call(new String[]{"channels", String.valueOf(channel_id), "catalog"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Gson gson = new Gson();
                    ApiCatalog[] list = null;
                    try {
                        list = gson.fromJson(response, ApiCatalog[].class);
                    } catch (JsonSyntaxException e) {
                        Log.i(TAG, "error:"+String.valueOf(channel_id));
                    }
                    if(list != null) for (ApiCatalog itm : list) products.put(itm.uid, itm);
                    channelsCatalog.put(channel_id,list);
                    if (loader != null) {
                        loader.onLoad(list);
                    }
                }

                @Override
                public void onError(int errorType) {

                }
            }, null);
        }
    }

    public class Res {
        public ApiCatalog[] all;
    }

    protected class ImageList {
        public Map<Integer,String> list = new HashMap<>();
    }

    public String getCardImageUrl() {
        return thumbnail;
    }

    public String getTitle() {
        return name;
    }

    /**
     * A single item of kind film or cartoon gets a plain noun instead of a count. Everything else
     * uses the series forms, for example cnt 3 gives "3 серии".
     */
    public String getStudio() {
        String title = str_correct_endings(cnt,series);
        if(cnt == 1) {
            if(kind != null && kind.equals("film")) title = "фильм";
        }
        if(cnt == 1) {
            if(kind != null && kind.equals("cartoon")) title = "мультфильм";
        }
        return title;
    }

    public String getCount(String[] names) {
        return str_correct_endings(cnt,names);
    }

    // Appends the Russian plural form matching the count: names = {one, few, many}
    protected String str_correct_endings(int count, String[] names) {
        // Worked examples: 112 becomes 12 and takes names[2]; 22 becomes 2 and takes names[1]; 101
        // becomes 1 and takes names[0]; 11 to 19 fall to the default. The printed number is always
        // the original count.
        String result = count  + " ";
        while(count>=100)count%=100;
        if(count>20)count%=10;
        switch (count) {
            case 1:  result += names[0]; break;
            case 2:
            case 3:
            case 4:  result += names[1]; break;
            case 0:
            default: result += names[2]; break;
        }
        return result;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public void onError(int errorType) {

    }

    @Override
    public void onLoad(DataObject[] items) {
        data.get(id).setData(items);
    }

    public ApiChannel getChannel() {
        return ApiChannel.get(channel_id);
    }

    /**
     * Null until ApiChannel has the channel and its catalogs, and also when the channel has no
     * child catalogs of this id.
     */
    public ApiCatalog[] getChildren() {
        ApiChannel channel = ApiChannel.get(channel_id);
        return channel != null ? channel.getList(id) : null;
    }

    public ApiCatalog getParent() {
        ApiChannel channel = ApiChannel.get(channel_id);
        return channel != null ? channel.getCatalog(parent_id) : null;
    }

    /**
     * Child catalogs are read before the videos are requested. The result lists children first,
     * then videos, each with show pointing at this catalog: 2 children and 3 videos give 5
     * entries, children at 0–1 and videos at 2–4.
     */
    public void getProductList(final DataSource.LoaderAll loaderAll) {
        final ApiCatalog[] list = getChildren();
        load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] items) {
                DataObject[] objects = new DataObject[(list == null ? 0 : list.length) + (items == null ? 0 : items.length)];
                int i = 0;
                if (list != null) for (int j = 0; j < list.length; j++) {
                    list[j].show = ApiCatalog.this;
                    objects[i++] = list[j];
                }
                // Every video item is cast to ApiVideo to set show.
                if (items != null) for (int j = 0; j < items.length; j++, i++) {
                    ((ApiVideo) items[j]).show = ApiCatalog.this;
                    objects[i] = items[j];
                }
                if (loaderAll != null) loaderAll.onLoad(objects);
            }

            @Override
            public void onError(int errorType) {
                if (loaderAll != null) loaderAll.onError(errorType);
            }
        });
    }
}
