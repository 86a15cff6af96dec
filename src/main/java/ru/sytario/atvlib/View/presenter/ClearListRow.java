package ru.sytario.atvlib.View.presenter;

import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;

/**
 * Adds nothing to ListRow. Only its distinct class sets it apart.
 */
public class ClearListRow extends ListRow{

    public ClearListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }

}
