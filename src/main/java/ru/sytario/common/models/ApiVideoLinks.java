package ru.sytario.common.models;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Stream links of a video. hls is scheme-less ("//host/path.m3u8"); the mp4 and mpg maps are keyed
 * by quality label, such as "720p".
 */
public class ApiVideoLinks {
    @SerializedName("hls")
    public String hls;
    @SerializedName("mp4")
    public Map<String, String> mp4;
    @SerializedName("mpg")
    public Map<String, String> mpg;
}
