/*
 * Holds a catalog's videos and the selected video id, and finds the current, next and previous
 * entries by matching ids.
 */
package ru.sytario.atvlib.View.player;

import ru.sytario.common.models.ApiVideo;

public class Playlist {
    protected ApiVideo[] playList;
    protected int video_id;

    public Playlist() {

    }

    public void setPlayList(ApiVideo[] videos) {
        playList = videos;
    }

    public ApiVideo[] getPlayList() {
        return playList;
    }

    public void setVideo(int videoId) {
        video_id = videoId;
    }


    public ApiVideo current() {
        for (int i = 0; i < playList.length; i++) {
            if (playList[i].getId() == video_id) {
                return playList[i];
            }
        }
        return playList[0];
    }

    public ApiVideo get(int n) {
        return playList[n];
    }

    /**
     * Wraps: the last entry or an unknown id yields the first video, e.g. ids 5, 7, 9 at 9 give 5;
     * video_id is not moved.
     */
    public ApiVideo next() {
        for (int i = 0; i < playList.length - 1; i++) {
            if (playList[i].getId() == video_id) {
                return playList[i + 1];
            }
        }
        return playList[0];
    }

    /**
     * Mirror of next: the first entry or an unknown id yields the last video.
     */
    public ApiVideo previous() {
        for (int i = 1; i < playList.length; i++) {
            if (playList[i].getId() == video_id) {
                return playList[i - 1];
            }
        }
        return playList[playList.length - 1];
    }


}
