/*
 * Keeps per-category viewing state in the static serials map, keyed by catalog uid. loadServer
 * fills it from the server, sending the device ANDROID_ID as "unik" and the current time in
 * milliseconds in the path. The static setters and lookups create a Serial for a category, and a
 * Video for a video id, on first use. The SerialCounts returned by category shares the Serial's
 * Videos map, so writes made through it land in serials.
 */
package ru.sytario.common.models;

import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;

public class HistoryManager extends DataObject {

    /**
     * Null until loadServer's response arrives; empty when it failed. The static accessors
     * dereference it, so they need that load to have finished.
     */
    protected static Serials serials;

    public static void loadServer() {
        final long tm = (new java.util.Date()).getTime();
        HashMap<String, String> params = new HashMap<>();
        params.put("unik", Settings.Secure.getString(GlobalVar.GlobalVars().app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        DataSource.call(new String[]{"app", String.valueOf(ApiApp.self.getId()), "pay", "history", String.valueOf(tm)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                Gson gson = new Gson();
                serials = gson.fromJson(body, Serials.class);
            }

            @Override
            public void onError(int code) {
                // Without the server's history the records start empty.
                if (serials == null) serials = new Serials();
            }
        }, params);
    }

    protected static void addSerials(int uid) {
        // Creates a record only when none exists, so an existing status and list survive.
        if (serials.get(uid) == null) {
            serials.put(uid, new Serial());
        }
    }

    protected static Serial categoryUID(int cuid) {
        return serials.get(cuid);
    }

    public static SerialCounts category(int cuid) {
        Serial serial = categoryUID(cuid);
        if (serial == null) return null;
        // cnt is the number of video entries. list is the same map object, not a copy, which lets
        // videoPlay and video() add entries through the result.
        SerialCounts res = new SerialCounts(serial.status, serial.list.size());
        res.list = serial.list;
        return res;
    }

    public static void setSee(int cuid) {
        Serial serial = categoryUID(cuid);
        if (serial == null) {
            addSerials(cuid);
            serial = categoryUID(cuid);
        }
        serial.status = "see";
        saveAll();
    }

    public static void setRenew(int cuid) {
        Serial serial = categoryUID(cuid);
        if (serial == null) {
            addSerials(cuid);
            serial = categoryUID(cuid);
        }
        serial.status = "new";
        // A new list drops every stored video status and position for the category.
        serial.list = new Videos();
        saveAll();
    }

    public boolean isSee(int cuid) {
        SerialCounts serial = category(cuid);
        if (serial == null) return false;
        // Any status other than "new", such as "see", counts as seen.
        return !serial.status.equals("new");
    }

    public String videoState(ApiVideo vid) {
        SerialCounts serial = category(vid.getCatalog().uid);
        // "none" means there is no category record, and "all" a category with no entry for this
        // video; otherwise the video's own status is returned.
        if (serial == null) return "none";
        Video v = serial.list.get(vid.getId());
        if (v != null) return v.status;
        return "all";
    }

    public static void videoPlay(ApiVideo vid, long ms) {
        SerialCounts serial = category(vid.getCatalog().uid);
        if (serial == null) {
            addSerials(vid.getCatalog().uid);
            serial = category(vid.getCatalog().uid);
        }
        Video v = serial.list.get(vid.getId());
        if (v == null) {
            serial.list.put(vid.getId(), new Video());
            v = serial.list.get(vid.getId());
        }
        // Stores the position in whole seconds; 95500 ms becomes 95.
        v.pl = ms / 1000;
    }

    /**
     * Returns the video's entry, creating the category record and the entry when absent, so the
     * result is non-null; the catalog must exist.
     */
    public static Video video(ApiVideo vid) {
        ApiCatalog catalog = vid.getCatalog();
        SerialCounts serial = category(catalog.uid);

        if (serial == null) {
            addSerials(catalog.uid);
            serial = category(catalog.uid);
        }
        Video v = serial.list.get(vid.getId());
        if (v == null) {
            serial.list.put(vid.getId(), new Video());
        }

        return serial.list.get(vid.getId());
    }

    public static String videoSee(ApiVideo vid, long ms) {
        Video v = video(vid);
        if (v == null)
            return "all";
        return v.status;
    }

    public static void setSeeVideo(ApiVideo vid) {
        Video v = video(vid);
        v.status = "finish";
        saveAll();
    }

    public static void saveAll() {
    }

    public static class Videos extends HashMap<Integer, Video> {

    }

    public static class SerialCounts extends DataObject {
        @SerializedName("cnt")
        public long cnt = 0;

        @SerializedName("status")
        public String status;

        @SerializedName("list")
        public Videos list;

        public SerialCounts(String status, int cnt) {
            this.status = status;
            this.cnt = cnt;
        }
    }

    public static class Video extends DataObject {
        /**
         * New entries start as "new"; setSeeVideo sets "finish".
         */
        @SerializedName("status")
        public String status = "new";

        @SerializedName("dr")
        public long dr = 0;

        /**
         * Playback position in seconds, written by videoPlay.
         */
        @SerializedName("pl")
        public long pl = 0;
    }

    public static class Serial extends DataObject {
        @SerializedName("status")
        public String status = "new";

        /**
         * Creation time in milliseconds since the epoch; the constructor sets it again.
         */
        @SerializedName("date")
        public long date = (new Date()).getTime();

        @SerializedName("list")
        public Videos list;

        public Serial() {
            list = new Videos();
            date = (new Date()).getTime();
        }
    }

    public static class Serials extends HashMap<Integer, Serial> {

    }
}
