/*
 * Leanback list adapter fed whole arrays of server models; setData clears first, then inserts at
 * position 0, so array order becomes row order.
 */
package ru.sytario.common.data;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.Presenter;

import java.util.Arrays;

public class DataObjectAdapter extends ArrayObjectAdapter {

    public DataObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    /**
     * Replaces the whole content; null clears it.
     */
    public void setData(DataObject[] items) {
        clear();
        if (items != null) addAll(0, Arrays.asList(items));
    }
}
