/*
 * Playback states, each tied to a numeric code; fromCode finds a state by linear search and
 * returns NONE for any unknown code.
 */
package ru.sytario.common.models;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERROR(6);

    private long code;

    PlayState(long code) {
        this.code = code;
    }

    public long getCode() {
        return this.code;
    }

    public static PlayState fromCode(long code) {
        for (PlayState state : PlayState.values()) {
            if (code==state.code) {
                return state;
            }
        }
        return NONE;
    }
}
