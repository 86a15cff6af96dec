package ru.sytario.btv.atv.models;

import androidx.leanback.widget.HeaderItem;

import java.io.Serializable;

/**
 * Browse header with an optional icon URL, shown by IconHeaderItemPresenter. Serializable so that
 * it can ride in the Intent of an in-app event; HeaderItem itself is not Serializable, so a
 * parcelled copy could not be read back.
 */
public class IconHeaderItem extends HeaderItem implements Serializable {
    protected String icon;

    public IconHeaderItem(long id, String name) {
        super(id, name);
    }

    public IconHeaderItem(long id, String name, String icon) {
        super(id, name);
        this.icon = icon;
    }

    /**
     * Null when the header has no icon.
     */
    public String getIcon() {
        return icon;
    }
}
