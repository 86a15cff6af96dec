/*
 * Loads slider records from the server and caches them per channel in static maps. allList holds
 * each channel's array, with key 0 for the list without a channel. The load methods answer from
 * that cache when they can, and otherwise request the list and store the result. data holds one
 * DataObjectAdapter per key, created by getAdapter. load(int) and loadCustom push fetched sliders
 * into the adapter stored under the channel id, so getAdapter must first be called with that same
 * id for the data to show.
 */
package ru.sytario.common.models;

import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class ApiSlider extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("category_id")
    public int category_id;
    @SerializedName("app_id")
    public int app_id;
    @SerializedName("videos_id")
    public int videos_id;
    @SerializedName("link")
    public String link;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("shortdescription")
    public String shortdescription;
    @SerializedName("image")
    public String image;
    @SerializedName("tp")
    public int tp;
    @SerializedName("counter")
    public String counter;
    @SerializedName("click")
    public String click;

    protected static DataObjectAdapter adapter;

    public static Map<Integer,ApiCatalog> products = new HashMap<>();

    protected static ApiSlider[] list = null;
    /**
     * Keyed by channel id; 0 holds the "slidersinteractive" list without a channel. Entries are
     * never removed, so later loads for the same key reuse the first response.
     */
    protected static HashMap<Integer, ApiSlider[]> allList = new HashMap<>();
    protected static Map<Integer,DataObjectAdapter> data = new HashMap<>();

    @Override
    public int getId() {
        return id;
    }

    public String getCardImageUrl() {
        return image;
    }

    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        return (channel != null) ? channel.getCatalog(category_id) : null;
    }

    /**
     * When key 0 is empty, blocks the calling thread on a request to the "sliders" endpoint. The
     * result is returned without being stored in allList.
     */
    public static ApiSlider[] loadSync() {
        ApiSlider[] list = allList.get(0);
        if (list == null) {
            String body = DataSource.callSync(new String[]{"sliders"}, null);
            Gson gson = new Gson();
            list = gson.fromJson(body, ApiSlider[].class);
        }
        return list;
    }

    public static void load(@Nullable final DataSource.LoaderAll loader) {
        ApiSlider[] list = allList.get(0);
        if (list == null) {
            DataSource.call(new String[]{"slidersinteractive"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String body) {
                    Gson gson = new Gson();
                    ApiSlider[] list = gson.fromJson(body, ApiSlider[].class);
                    allList.put(0, list);
                    if (loader != null) loader.onLoad(list);
                }

                @Override
                public void onError(int code) {
                }
            }, null);
        } else {
            if (loader != null) loader.onLoad(list);
        }
    }

    public  static  void load(final int channel_id, @Nullable final DataSource.LoaderAll loader){
        // On a cache hit the loader is called synchronously, before this method returns.
        ApiSlider[] list = allList.get(channel_id);
        if (list != null) {
            if (loader != null) loader.onLoad(list);
            return;
        }
        // Channel 0 uses the endpoint without a channel and is cached under the same key 0.
        if(channel_id==0){
            load(loader);
            return;
        }

        DataSource.call(new String[]{"channels", String.valueOf(channel_id), "slidersinteractive"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Gson gson = new Gson();
                ApiSlider[] list = gson.fromJson(body, ApiSlider[].class);
                allList.put(channel_id, list);
                if (loader != null) loader.onLoad(list);
            }

            @Override
            public void onError(int code) {
            }
        },null);
    }

    /**
     * Creates the adapter for catalogId on the first call. The presenter is used only then, so
     * later calls get the first adapter whatever presenter they pass.
     */
    public static DataObjectAdapter getAdapter(Integer catalogId, Presenter presenter) {
        if(data.get(catalogId)==null){
            data.put(catalogId,new DataObjectAdapter(presenter));
        }
        return data.get(catalogId);
    }

    public static void load(final int channel_id) {
        load(channel_id, new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] data) {
                // Without an adapter registered under channel_id the fetched data is not shown,
                // though it stays cached in allList.
                if(ApiSlider.data.get(channel_id)!=null)
                    ApiSlider.data.get(channel_id).setData(data);
            }

            @Override
            public void onError(int code) {

            }
        });
    }
    public static void loadCustom(final int channel_id,final DataObject meta){
        load(channel_id, new DataSource.LoaderAll() {
            @Override
            public void onLoad(DataObject[] data) {
                if(ApiSlider.data.get(channel_id)!=null){
                    // The custom item takes slot 0 and the sliders follow in order; three sliders
                    // give a four-element array with meta first.
                    DataObject [] items=new DataObject[data.length+1];
                    items[0]=meta;
                    int i=1;
                    for (DataObject o:data)
                        items[i++]=o;

                    ApiSlider.data.get(channel_id).setData(items);
                }
            }

            @Override
            public void onError(int code) {
            }
        });
    }
}
