package ru.sytario.smartService.model;

/**
 * Outcome of one ad session. stop means the viewer left the ad (Back), error that the ad player
 * failed; empty stays true until an ad actually starts playing.
 */
public class AdvertResult {
    public boolean stop;
    public boolean error;
    public boolean empty = true;
}
