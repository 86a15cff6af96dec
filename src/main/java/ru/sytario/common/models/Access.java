/*
 * Holds the server's access settings, fetched from the "access" endpoint and parsed with Gson into
 * one shared instance kept in self. load fetches once, and later calls answer from self. adverts
 * picks the advert places of one type out of imho. callGemius fires the gemius URL stored for a
 * type.
 */
package ru.sytario.common.models;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class Access extends DataObject {

    /**
     * Set by the first successful load and reused by every later load call; it stays null until
     * then.
     */
    public static Access self;

    @SerializedName("adriver")
    public int adriver;

    @SerializedName("ip")
    public String ip;
    @SerializedName("geo")
    public String geo;
    @SerializedName("domain")
    public String domain;


    @SerializedName("partnerid")
    public String partnerid;


    @SerializedName("imho")
    public Map<Integer,AdvertPlace> imho;

    @SerializedName("gemius")
    public Map<Integer,GemiusUrl> gemius;



    /**
     * Two passes over imho: the first counts places whose adv equals type to size the array, and
     * the second fills it in the map's iteration order. Each returned place gets bn set to its map
     * key, which changes the objects held in imho.
     */
    public AdvertPlace[] adverts(Integer type) {
        int cnt = 0;
        for (Map.Entry<Integer, AdvertPlace> entry : imho.entrySet()) {
            if (entry.getValue().adv == type) cnt++;
        }
        AdvertPlace[] res = new AdvertPlace[cnt];
        int i = 0;
        for (Map.Entry<Integer, AdvertPlace> entry : imho.entrySet()) {
            if (entry.getValue().adv == type) {
                AdvertPlace place = entry.getValue();
                place.bn = entry.getKey();
                res[i++] = place;
            }
        }
        return res;
    }

    public static void load(final DataSource.LoaderOne loader) {
        if(Access.self == null) {
            DataSource.call(new String[]{"access"}, new ResponseObject.LoaderAll() {
                @Override
                public void onLoad(String response) {
                    try {
                        self = new Gson().fromJson(response, Access.class);
                        loader.onLoad(self);
                    } catch (JsonSyntaxException e) {
                        if (loader != null) loader.onError(0);
                    }
                }

                @Override
                public void onError(int code) {
                    if (loader != null) loader.onError(code);
                }
            }, null);
        } else {
            loader.onLoad(self);
        }
    }

    public void callGemius(Integer type) {
        // Does nothing when gemius has no entry for type.
        GemiusUrl url = gemius.get(type);
        if(url!=null) url.call();
    }
}
