package ru.sytario.common.models;

import ru.sytario.common.data.DataObject;

/**
 * Menu tile: id picks the action, icon is a drawable resource id and img an optional image URL.
 */
public class IconAction extends DataObject {
    public int id;
    public String title;
    public long icon;
    public String img;

    public IconAction(int id, String title, int icon) {
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public int getId() {
        return id;
    }
}
