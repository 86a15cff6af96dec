/*
 * Contract for an ad source: it builds a request address for a given pz and exposes placement ids,
 * the ad type and video metadata.
 */
package ru.sytario.smartService.model;

public interface AdvertSystem {
    String advUrl(Integer pz);

    String getPartnerId();

    String getCustom(int i);

    String getAdvCatID();

    String getAdvMailID();

    String getAdfoxUrl();

    String getAdfoxPlace();

    String getDL();

    int getAdType();

    String getAdvAgeRestrictions();

    int getDuration();

    String getName();
}
