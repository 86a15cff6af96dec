package ru.sytario.atvlib.View.rows;

import androidx.leanback.app.RowsFragment;

/**
 * Rows page of one browse header. The instance PageRowFragmentFactory holds is only a prototype:
 * getInstant makes the page actually shown for a header.
 */
public abstract class RowsFragmentFactory extends RowsFragment {
    protected int top_id;
    protected String name;

    public void setFilter(int top_id, String title) {
        this.top_id = top_id;
        this.name = title;
    }

    /**
     * A new page for the header with this id and title, already passed through setFilter.
     */
    public abstract RowsFragmentFactory getInstant(int top_id, String title);
}
