/*
 * Implements AdvertSystem from an ad type, a site id, placement data and optional video metadata.
 * advUrl builds the request address, and the getters return placement ids with fallback values.
 */
package ru.sytario.smartService.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import ru.sytario.common.models.ApiVideo;

public class AdRiver implements AdvertSystem {
    protected static String advurl = "ad.adriver.ru";
    protected Integer adType;
    protected Integer adSid;
    AdvertData data;
    protected String keyword;
    protected ApiVideo apiVideo;

    public AdRiver(Integer adType, Integer adSid, AdvertData data, String keyword, ApiVideo apiVideo) {
        this.adType = adType;
        this.adSid = adSid;
        this.data = data;
        this.keyword = keyword;
        this.apiVideo = apiVideo;
    }

    @Override
    public String advUrl(Integer pz) {
        // Builds the fixed part from the host, the ad type as bn and the site id as sid, then adds
        // pz, custom, rnd and keyword.
        String output = "http://" + advurl + "/cgi-bin/erle.cgi?&target=top&bt=54" + "&bn=" + this.adType + "&sid=" + adSid;
        output += "&pz=" + pz;
        String custom = "";
        // Joins the pairs as key=value separated by semicolons, in HashMap iteration order; for
        // example {1=5, 2=7} gives "1=5;2=7", which is encoded as "1%3D5%3B2%3D7".
        for (Map.Entry<Integer, Integer> entry : data.custom.entrySet()) {
            if (!custom.equals(""))
                custom += ";";
            custom += entry.getKey() + "=" + entry.getValue();
        }
        try {
            output += "&custom=" + URLEncoder.encode(custom, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // rnd is a double from 0 up to 1000, written with its fraction.
        output += "&rnd=" + Math.random() * 1000;
        try {
            output += "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return output;
    }

    @Override
    public String getPartnerId() {
        return data.partnerId;
    }

    @Override
    public String getCustom(int i) {
        // A key that is absent gives the text "null", because String.valueOf receives a null
        // Integer.
        return String.valueOf(data.custom.get(i));
    }

    @Override
    public String getAdvCatID() {
        // A category id of "0" is replaced by "21"; any other value passes through unchanged.
        return data.adv_cat_id.equals("0") ? "21" : data.adv_cat_id;
    }

    @Override
    public String getAdvMailID() {
        return data.adv_mail_id;
    }

    @Override
    public String getAdfoxUrl() {
        return data.place.adfox;
    }

    @Override
    public String getAdfoxPlace() {
        return data.place.val;
    }

    @Override
    public String getDL() {
        return data.place.dl;
    }

    @Override
    public int getAdType() {
        return adType;
    }

    @Override
    public String getAdvAgeRestrictions() {
        // Without metadata or a restriction value, "0+" is returned.
        return apiVideo == null || apiVideo.age_restrictions == null ? "0+" : apiVideo.age_restrictions;
    }

    @Override
    public int getDuration() {
        // Without metadata, 0 is returned; otherwise duration_in_ms.
        return apiVideo == null ? 0 : apiVideo.duration_in_ms;
    }

    @Override
    public String getName() {
        return apiVideo == null ? "" : apiVideo.name;
    }
}
