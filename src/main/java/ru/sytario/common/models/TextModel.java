package ru.sytario.common.models;

import ru.sytario.common.data.DataObject;

/**
 * Text tile; a click opens runClass with the extra "channel_id" = id.
 */
public class TextModel extends DataObject {
    public int id;
    public String title;
    public Class runClass;

    public TextModel(int id, String title, Class runClass) {
        this.id = id;
        this.title = title;
        this.runClass = runClass;
    }

    @Override
    public int getId() {
        return id;
    }
}
