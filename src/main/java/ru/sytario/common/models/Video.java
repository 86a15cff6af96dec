package ru.sytario.common.models;

/**
 * A video handed to a recommendation intent; it is the list model ApiVideo.
 */
public class Video extends ApiVideo {
}
