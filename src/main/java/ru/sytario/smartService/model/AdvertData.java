/*
 * Mutable holder of one placement's ad parameters; AdRiver.advUrl turns the custom pairs into
 * semicolon-separated key=value text.
 */
package ru.sytario.smartService.model;

import java.util.HashMap;
import java.util.Map;

import ru.sytario.common.models.AdvertPlace;

public class AdvertData {
    public String adv_cat_id;
    public String adv_mail_id;
    public String partnerId;
    public Map<Integer,Integer> custom = new HashMap<Integer, Integer>();
    public String keyword = "";
    public AdvertPlace place;
}
