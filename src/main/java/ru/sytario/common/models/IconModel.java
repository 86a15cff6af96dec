package ru.sytario.common.models;

import ru.sytario.common.data.DataObject;

/**
 * Tile with a title and an icon URL; a click opens runClass with the extra "channel_id" = id.
 */
public class IconModel extends DataObject {
    public int id;
    public String title;
    public String icon;
    public Class runClass;

    @Override
    public int getId() {
        return id;
    }
}
