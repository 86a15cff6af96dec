package ru.sytario.common.data;

import java.io.Serializable;

/**
 * Base of every server model; Serializable so that models travel in Intent extras.
 * Holds no Gson-visible fields.
 */
public abstract class DataObject implements Serializable {

    public int getId() {
        return 0;
    }
}
