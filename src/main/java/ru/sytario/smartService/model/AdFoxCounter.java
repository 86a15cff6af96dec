package ru.sytario.smartService.model;

/**
 * Reply of the AdFox getid request: {"lpd_id": "..."}.
 */
public class AdFoxCounter {
    public String lpd_id;
}
