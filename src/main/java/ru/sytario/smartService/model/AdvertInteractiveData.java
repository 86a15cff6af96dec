package ru.sytario.smartService.model;

/**
 * Request parameters of an interactive (promo) ad: the AdRiver place bn and the request data,
 * which starts as an empty AdvertData so the request URL can always be built.
 */
public class AdvertInteractiveData {
    public Integer bn;
    public AdvertData advertData = new AdvertData();
}
