/*
 * Gson model of a product record with ids, names, counters and images. getCardImageUrl exposes the
 * protected thumbnail, and getCatalog finds the owning catalog through its channel.
 */
package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import ru.sytario.common.data.DataObject;

public class ApiProduct extends DataObject {
    @SerializedName("id")
    public int id;
    @SerializedName("uid")
    public int uid;
    @SerializedName("video_id")
    public int video_id;
    @SerializedName("channel_id")
    public int channel_id;
    @SerializedName("category_id")
    public int category_id;
    @SerializedName("name")
    public String name;
    @SerializedName("description")
    public String description;
    @SerializedName("tp")
    public int tp;
    @SerializedName("cnt")
    public int cnt;
    @SerializedName("cntCat")
    public int cntCat;
    @SerializedName("svod")
    public int svod;
    @SerializedName("thumbnail")
    protected String thumbnail;
    @SerializedName("pt")
    public int pt;
    @SerializedName("images")
    public String[] images;
    @SerializedName("kind")
    public String kind;
    @SerializedName("adv_сat")
    public String adv_сat;


    @Override
    public int getId() {
        return id;
    }

    public String getCardImageUrl() {
        return thumbnail;
    }

    /**
     * Looks up the channel by channel_id and asks it for the catalog with category_id; returns
     * null when no channel is found.
     */
    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        return (channel != null) ? channel.getCatalog(category_id) : null;
    }
}
