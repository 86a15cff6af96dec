package ru.sytario.smartService.utils;

/**
 * AdRiver multibanner reply, read by GsonXml: each field is a child element of the same name,
 * e.g. &lt;multibanner&gt;&lt;item&gt;&lt;ar_adid&gt;555&lt;/ar_adid&gt;...&lt;/item&gt;&lt;/multibanner&gt;.
 */
public class XmlMultibanner {
    public Item item;

    /**
     * One banner. ar_adid 0 means there is no ad; the banner document is at ar_comppath + ar_name,
     * and ar_cgihref is its click (counter) URL.
     */
    public static class Item {
        public int ar_adid;
        public String ar_comppath;
        public String ar_name;
        public String ar_cgihref;
    }
}
