/*
 * Holds a playable video record parsed by Gson and picks the stream URL to play. loadHLS fetches
 * the master HLS playlist named in links and stores its variants in listPlay. url() then prefers
 * an HLS variant whose height matches the quality preference, and falls back to the mp4 and mpg
 * maps. loadHLS must finish before HLS variants can be picked. getVideo copies the shared fields
 * into an ApiVideo.
 */
package ru.sytario.common.models;

import androidx.annotation.Nullable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.iheartradio.m3u8.Encoding;
import com.iheartradio.m3u8.Format;
import com.iheartradio.m3u8.ParseException;
import com.iheartradio.m3u8.PlaylistException;
import com.iheartradio.m3u8.PlaylistParser;
import com.iheartradio.m3u8.data.Playlist;
import com.iheartradio.m3u8.data.PlaylistData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.sytario.common.data.DataObject;
import ru.sytario.common.data.DataSource;
import ru.sytario.common.data.ResponseObject;
import ru.sytario.common.tools.GlobalVar;

public class ApiPlay extends DataObject {
    private static final String TAG = ApiPlay.class.getSimpleName();

    @SerializedName("id")
    public int id;
    @SerializedName("name")
    public String name;
    @SerializedName("channel_id")
    public Integer channel_id;
    @SerializedName("category_id")
    public Integer category_id;
    @SerializedName("description")
    public String description;
    @SerializedName("thumbnail")
    public String thumbnail;
    @SerializedName("duration_in_ms")
    public int duration_in_ms;
    @SerializedName("age_restrictions")
    public String age_restrictions;

    @SerializedName("src_id")
    public Integer src_id;
    @SerializedName("svod")
    public int svod;
    @SerializedName("rightholder")
    public Integer rightholder;
    @SerializedName("isGeoAccess")
    public Boolean isGeoAccess;
    @SerializedName("aspect_ratio")
    public String aspect_ratio;
    @SerializedName("links")
    public ApiVideoLinks links;

    /**
     * Variant streams from the last parsed master playlist; null until loadHLS parses one, and
     * read only by url().
     */
    protected List<PlaylistData> listPlay;

    @Override
    public int getId() {
        return id;
    }

    /**
     * Returns "" when there are no links and null when links has no mp4 map; otherwise a URL is
     * chosen as below.
     */
    public String url() {
        if (links == null) return "";
        Map<String, String> mp4 = links.mp4;
        // The stored preference "qq" (default "720") becomes a label like "720p", which is
        // compared with variant heights and map keys.
        String quality = GlobalVar.GlobalVars().getPrefStr("qq", "720") + "p";
        String streamUrl = "";

        if (listPlay != null) {
            for (PlaylistData item : listPlay) {
                // An audio-only variant has no resolution and matches no quality.
                if (!item.getStreamInfo().hasResolution()) continue;
                String height = item.getStreamInfo().getResolution().height + "p";
                // The first matching variant wins; a 1280x720 variant gives "720p" and is returned
                // when the preference is 720.
                if (height.equals(quality))
                    return item.getUri();
            }
        }

        if (mp4 == null)
            return null;

        // Starts from the first entry's value and replaces it with the entry whose key equals the
        // quality. With {"480p": a, "720p": b} and "720p" it yields b; with "1080p" it yields
        // whichever entry iterates first.
        for (Map.Entry<String, String> entry : mp4.entrySet()) {
            String code = entry.getKey();
            if (streamUrl.isEmpty()) streamUrl = entry.getValue();
            if (code.equals(quality)) streamUrl = entry.getValue();
        }

        // When an mpg map exists, its pick fully replaces the mp4 result, with the same
        // first-entry fallback; this step is only reached when mp4 is non-null.
        if (links.mpg != null) {
            streamUrl = "";
            for (Map.Entry<String, String> entry : links.mpg.entrySet()) {
                String code = entry.getKey();

                if (streamUrl.isEmpty()) streamUrl = entry.getValue();
                if (code.equals(quality)) streamUrl = entry.getValue();
            }
        }
        return streamUrl;
    }

    public ApiCatalog getCatalog() {
        ApiChannel channel = ApiChannel.get(channel_id);
        return (channel != null) ? channel.getCatalog(category_id) : null;
    }

    /**
     * channel_id, category_id, src_id and rightholder are Integer here and are unboxed into
     * ApiVideo's int fields, so they must be non-null.
     */
    public ApiVideo getVideo() {
        ApiVideo video = new ApiVideo();
        video.id = this.id;
        video.name = this.name;
        video.channel_id = this.channel_id;
        video.category_id = this.category_id;
        video.description = this.description;
        video.thumbnail = this.thumbnail;
        video.duration_in_ms = this.duration_in_ms;
        video.src_id = this.src_id;
        video.rightholder = this.rightholder;
        return video;
    }


    public void loadHLS(@Nullable final DataSource.LoaderOne loader) {
        // Without an HLS link the loader is answered at once with this object, so url() uses the
        // mp4 and mpg maps.
        if ((links == null) || (links.hls == null)) {
            if (loader != null) loader.onLoad(this);
            return;
        }

        // "http:" is prepended, so links.hls is expected to begin with "//".
        String hlsUrl = "http:" + links.hls;
        Log.i(TAG, "play: " + hlsUrl);

        DataSource.getTransport().call(hlsUrl, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                ByteArrayInputStream stream = new ByteArrayInputStream(body.getBytes());
                PlaylistParser parser = new PlaylistParser(stream, Format.EXT_M3U, Encoding.UTF_8);
                try {
                    Playlist playlist = parser.parse();
                    // Replaces listPlay with the master playlist's variants, which url() then
                    // searches.
                    listPlay = playlist.getMasterPlaylist().getPlaylists();
                    for (PlaylistData data : listPlay)
                        Log.i(TAG, "height:" + (data.getStreamInfo().hasResolution() ? data.getStreamInfo().getResolution().height : "-") + "  url:" + data.getUri());
                } catch (PlaylistException | ParseException | IOException e) {
                    // A parse or read failure leaves listPlay as it was and still reaches
                    // loader.onLoad below.
                    e.printStackTrace();
                }

                if (loader != null) loader.onLoad(ApiPlay.this);
            }

            @Override
            public void onError(int code) {
                if (loader != null) loader.onError(code);
            }
        });
    }
}
