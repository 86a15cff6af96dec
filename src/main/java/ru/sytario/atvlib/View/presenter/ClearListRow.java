/*
 * Adds nothing to ListRow: the constructor forwards header and adapter unchanged, so instances
 * differ from ListRow only by their type.
 */
package ru.sytario.atvlib.View.presenter;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class ClearListRow extends ListRow{

    public ClearListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }

}
