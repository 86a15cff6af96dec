package ru.sytario.common.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;

public class ApiApp extends DataObject {

    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("img")
    public String img;


    public static ApiApp self;

    /**
     * The server sends id as a string of digits; 0 when it is missing or not a number.
     */
    @Override
    public int getId() {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @SerializedName("meta")
    public HashMap<String,String> meta;

    /**
     * Returns null when meta has no entry for modName.
     */
    public String getMeta(String modName) {
        return meta.get(modName);
    }


    /**
     * Every call makes a new request and overwrites self. A failed request leaves self unchanged
     * and gives loader onError.
     */
    public static void load(DataSource.LoaderOne loader) {
        DataSource.call(null, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String response) {
                self = new Gson().fromJson(response, ApiApp.class);
                if (loader != null) loader.onLoad(self);
            }

            @Override
            public void onError(int errorType) {
                if (loader != null) loader.onError(errorType);
            }
        }, null);
    }
}
