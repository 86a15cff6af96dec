package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

/**
 * One ad place of the access response. adv is the ad type (1 pre-roll, 2 post-roll, 4 pause,
 * 5 mid-roll); bn is the place's key in Access.imho, set by Access.adverts.
 */
public class AdvertPlace {
    @SerializedName("adv")
    public int adv;
    @SerializedName("bn")
    public Integer bn;
    @SerializedName("adfox")
    public String adfox;
    @SerializedName("val")
    public String val;
    @SerializedName("dl")
    public String dl;
}
