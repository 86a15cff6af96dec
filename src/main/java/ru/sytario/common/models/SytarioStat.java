package ru.sytario.common.models;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.data.DataSource;

/**
 * Playback and ad statistics. Every event is a fire-and-forget request to the path "stat" with the
 * event's values as args, plus the id of the video set by setVideo (left out before any video).
 */
public class SytarioStat {
    /**
     * timeProgress reports once per this many milliseconds of playback position.
     */
    protected static final long PROGRESS_STEP = 10000;

    protected static ApiPlay video;
    protected static long progressStep = -1;

    public static void setVideo(ApiPlay play) {
        video = play;
        progressStep = -1;
    }

    /**
     * Numeric playback codes: 1 init, 2 geo blocked, 9 start, 10 resume after an ad, 12 play,
     * 13 seek, 14 pause, 15 play command 5, 21 end.
     */
    public static void call(int code) {
        Map<String, String> args = new HashMap<>();
        args.put("code", String.valueOf(code));
        send(args);
    }

    public static void clickHouseVideo(String event) {
        Map<String, String> args = new HashMap<>();
        args.put("event", event);
        send(args);
    }

    public static void clickHouseAdvert(String event, int bn, int sec, int campaignId) {
        Map<String, String> args = new HashMap<>();
        args.put("event", event);
        args.put("bn", String.valueOf(bn));
        args.put("sec", String.valueOf(sec));
        args.put("campaign_id", String.valueOf(campaignId));
        send(args);
    }

    /**
     * Called on every progress tick (as often as every 16 ms); sends only when the position has
     * entered another PROGRESS_STEP, so a seek is reported too.
     */
    public static void timeProgress(long position, long duration) {
        long step = position / PROGRESS_STEP;
        if (step == progressStep) return;
        progressStep = step;
        Map<String, String> args = new HashMap<>();
        args.put("position", String.valueOf(position));
        args.put("duration", String.valueOf(duration));
        send(args);
    }

    protected static void send(Map<String, String> args) {
        if (video != null) args.put("video_id", String.valueOf(video.id));
        DataSource.call(new String[]{"stat"}, null, args);
    }
}
