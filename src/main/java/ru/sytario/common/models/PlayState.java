package ru.sytario.common.models;

public enum PlayState {
    NONE(0),
    OPENING(1),
    PLAYING(2),
    PAUSED(3),
    BUFFERING(4),
    ENDOFSTREAM(5),
    ERROR(6);

    private long text;

    PlayState(long text) {
        this.text = text;
    }

    public long getText() {
        return this.text;
    }

    /**
     * Unknown codes, e.g. 7, yield NONE.
     */
    public static PlayState fromString(long text) {
        for (PlayState b : PlayState.values()) {
            if (text==b.text) {
                return b;
            }
        }
        return NONE;
    }
}
