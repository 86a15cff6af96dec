/*
 * Models a TV channel and holds the static channel list that the other models look channels up in.
 * load fetches the list once. loadAll then requests each channel's slider and catalogs through
 * ApiCatalog, storing the catalogs on the channel, before reporting the list as complete. An
 * instance's catalogs drive lookups by id and by parent. Static maps keyed by channel or catalog
 * id hold the adapters that receive top-level categories and top products when their loads finish.
 */
package ru.sytario.common.models;

import android.os.Handler;
import androidx.annotation.Nullable;
import androidx.leanback.widget.Presenter;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataObjectAdapter;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class ApiChannel extends DataObject implements DataSource.LoaderAll {

    protected static String TAG = ApiChannel.class.getSimpleName();
    /**
     * Null until load succeeds; get and getCatalogAll search it linearly.
     */
    protected static ApiChannel[] list = null;
    /**
     * Adapters keyed by channel id that onLoad fills with top-level catalogs;
     * getCategory(presenter) creates them.
     */
    protected static Map<Integer,DataObjectAdapter> data = new HashMap<>();
    protected static Map<Integer,DataObjectAdapter> dataCatalog = new HashMap<>();
    /**
     * Top-product adapters keyed by channel id; loadTop writes only into an adapter that
     * getCategoryTop already created.
     */
    protected static Map<Integer,DataObjectAdapter> dataTop = new HashMap<>();
    public static Map<Integer,ApiCatalog> products = new HashMap<>();
    protected static Map<String,ApiCatalog> product = new HashMap<>();

    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("type")
    public String type;

    @SerializedName("img")
    public String img;

    @SerializedName("online")
    public String online;

    @SerializedName("bg")
    public String bg;

    @SerializedName("icon")
    public String icon;

    protected ApiCatalog[] catalogAll;

    protected ApiProduct[] topsProduct;


    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns the first match across channels in list order; list must already be loaded.
     */
    public static ApiCatalog getCatalogAll(int id) {
        for(ApiChannel channel:list) {
            ApiCatalog res = channel.getCatalog(id);
            if(res!=null) return res;
        }
        return null;
    }

    /**
     * Each call makes a new request; nothing is cached, and a failed request never reaches
     * callBack.
     */
    public void loadGuide(final DataSource.LoaderAll callBack) {
        DataSource.call(new String[]{"channels",String.valueOf(id), "guide"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                Guide[] list = gson.fromJson(response, Guide[].class);
                if (callBack != null) {
                    callBack.onLoad(list);
                }
            }

            @Override
            public void onError(int errorType) {

            }
        }, null);
    }


    public ApiCatalog getCatalog(int id) {
        if(catalogAll != null) for(ApiCatalog itm:catalogAll) {
            if(itm.id == id) return itm;
        }
        return null;
    }

    /**
     * Returns null both when catalogs are not loaded and when nothing has this parent_id, never an
     * empty array.
     */
    public ApiCatalog[] getList(int parent_id) {
        if(catalogAll == null) return null;
        int cnt = 0;
        for(ApiCatalog itm:catalogAll) { if(itm.parent_id == parent_id) cnt++; }
        if(cnt > 0) {
            ApiCatalog[] res = new ApiCatalog[cnt];
            cnt = 0;
            for(ApiCatalog itm:catalogAll) { if(itm.parent_id == parent_id) res[cnt++] = itm; }
            return res;
        } else return null;
    }

    public static ApiChannel get(int id) {
        if(list != null) for(ApiChannel itm:list) {
            if(itm.id == id) return itm;
        }
        return null;
    }

    public DataObjectAdapter getCategory(Presenter presenter) {
        DataObjectAdapter res = data.get(id);
        if(res == null) {
            res = new DataObjectAdapter(presenter);
            data.put(id, res);
        }
        return res;
    }

    /**
     * Keyed by catalog_id alone, so the same adapter is returned for that catalog id whichever
     * channel asks for it.
     */
    public DataObjectAdapter getCategory(int catalog_id, Presenter presenter) {
        DataObjectAdapter res = dataCatalog.get(catalog_id);
        if(res == null) {
            res = new DataObjectAdapter(presenter);
            dataCatalog.put(catalog_id, res);
        }
        return res;
    }

    public ApiCatalog[] loadCategory(int parent_id) {
        return getList(parent_id);
    }

    public ApiCatalog[] catalogAll() {
        return catalogAll;
    }

    /**
     * Sorts catalogAll in place by name with adjacent swaps. After a swap at i the index steps
     * back so the next comparison is between positions i-2 and i-1, letting an element move left
     * until it is in order. Example [b, c, a]: the swap at 2 gives [b, a, c], then positions 0 and
     * 1 swap to [a, b, c]. catalogAll must be non-null.
     */
    public void sortName() {
        for(int i=1;i<catalogAll.length;i++) {
            if (catalogAll[i - 1].name.compareTo(catalogAll[i].name) > 0) {
                ApiCatalog tmp = catalogAll[i-1];
                catalogAll[i-1] = catalogAll[i];
                catalogAll[i] = tmp;
                if(--i>0)i--;
            }
        }
    }

    public DataObjectAdapter getCategoryTop(Presenter presenter) {
        DataObjectAdapter res = dataTop.get(id);
        if(res == null) {
            res = new DataObjectAdapter(presenter);
            dataTop.put(id, res);
        }
        return res;
    }

    /**
     * Routes the catalog response to this object's onLoad.
     */
    public void load() {
        ApiCatalog.load(id, this);
    }

    /**
     * Copies the top products and appends one TextModel built from this channel's id and name with
     * runClass, so the array is one longer than topsProduct; topsProduct must be set.
     */
    public DataObject[] productList(Class runClass) {
        DataObject[] items = new DataObject[topsProduct.length+1];
        System.arraycopy(topsProduct,0,items,0,topsProduct.length);
        items[topsProduct.length] = new TextModel(id, name, runClass);
        return items;
    }

    public void loadProduct(@Nullable final DataSource.LoaderAll loader) {
        DataSource.call(new String[]{"channels",String.valueOf(id), "product"}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                Gson gson = new Gson();
                ApiProduct[] list = gson.fromJson(response, ApiProduct[].class);
                if (loader != null) {
                    loader.onLoad(list);
                }
            }

            @Override
            public void onError(int errorType) {
                if (loader != null) loader.onError(errorType);
            }
        }, null);
    }



    /**
     * A cached topsProduct is pushed straight to the adapter. Otherwise the fetched products are
     * kept only when the adapter exists, so until getCategoryTop has run each call fetches again.
     * Failures are ignored.
     */
    public void loadTop(final Class runClass) {
        if(topsProduct != null) {
            DataObjectAdapter adapter = dataTop.get(id);
            if(adapter != null) adapter.setData(productList(runClass));
        } else {
            loadProduct(new DataSource.LoaderAll() {
                @Override
                public void onLoad(DataObject[] items) {
                    DataObjectAdapter adapter = dataTop.get(id);
                    if(adapter != null) {
                        topsProduct = (ApiProduct[])items;
                        adapter.setData(productList(runClass));
                    }
                }

                @Override
                public void onError(int errorType) {

                }
            });
        }
    }


    protected ApiCatalog getProduct(Integer id) {
        return products.get(id);
    }

    /**
     * loader runs once, after every channel except id 18 has delivered its catalog. With no other
     * channels, or after a failed catalog request, it is never called. A failed channel list gives
     * onError.
     */
    public static void loadAll(@Nullable final DataSource.LoaderAll loader) {

        load(new DataSource.LoaderAll() {
            @Override
            public void onLoad(final DataObject[] items) {
                // One counter per loadAll call, held in an array so the callbacks can decrement
                // it. It starts at the channel count, and id 18 is subtracted at once. Example:
                // channels 5, 18 and 7 start at 3 and drop to 2, and loader fires after both
                // catalogs arrive.
                final int[] pending = new int[]{items.length};
                int n = 0;
                for (final ApiChannel itm : (ApiChannel[]) items) {
                    if(itm.id == 18) {
                        pending[0]--;
                    } else {
                        // Each non-skipped channel first loads its slider with no callback. Its
                        // catalog request is then posted with delay 200*n, so in that example
                        // channel 5 waits 200 ms and channel 7 waits 400 ms. new Handler() binds
                        // to the Looper of the thread running this callback.
                        ApiSlider.load(itm.id,null);
                        // Catalog requests are staggered 200 ms apart
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ApiCatalog.load(itm.id, new DataSource.LoaderAll() {
                                    @Override
                                    public void onLoad(DataObject[] catalogs) {
                                        pending[0]--;
                                        // set stores the catalogs without touching the adapters
                                        // that onLoad fills.
                                        itm.set((ApiCatalog[]) catalogs);
                                        if (pending[0] == 0) {
                                            // items is the whole channel array, including channel
                                            // 18.
                                            if (loader != null) loader.onLoad(items);
                                        }
                                    }
                                    @Override
                                    public void onError(int errorType) {

                                    }
                                });
                            }
                        },200*(++n));
                    }
                }
            }

            @Override
            public void onError(int errorType) {
                if (loader != null) loader.onError(errorType);
            }
        });
    }

    /**
     * Fetches the channel list once and afterwards answers from list. A failed request gives
     * loader onError.
     */
    public static void load(@Nullable final DataSource.LoaderAll loader) {
        if(list == null) {
            DataSource.call(new String[]{"channels"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    Log.i(TAG, "AllChannesl");
                    list = new Gson().fromJson(response, ApiChannel[].class);
                    if (loader != null) {
                        loader.onLoad(list);
                    }
                }

                @Override
                public void onError(int errorType) {
                    if (loader != null) loader.onError(errorType);
                }
            }, null);
        } else {
            if(loader!=null) loader.onLoad(list);
        }
    }

    public void set(ApiCatalog[] catalogAll) {
        this.catalogAll = catalogAll;
    }

    @Override
    public void onLoad(DataObject[] items) {
        // Stores all catalogs, then hands only the top-level ones (parent_id 0), in response
        // order, to this channel's adapter from getCategory(presenter), which must exist by then.
        this.catalogAll = (ApiCatalog[])items;
        if(this.catalogAll != null) {
            int i = 0;
            for (ApiCatalog itm : catalogAll) if (itm.parent_id == 0) i++;

            ApiCatalog[] catalog = new ApiCatalog[i];

            i = 0;
            for (ApiCatalog itm : catalogAll) if (itm.parent_id == 0) {
                catalog[i] = itm;
                i++;
            }
            DataObjectAdapter category = data.get(id);
            category.setData(catalog);
        }
    }

    @Override
    public void onError(int errorType) {

    }

    public static void addProduct(ApiCatalog catalog) {
        // Keyed by uid as a string, separate from the integer-keyed products map.
        product.put(String.valueOf(catalog.uid),catalog);
    }
}
