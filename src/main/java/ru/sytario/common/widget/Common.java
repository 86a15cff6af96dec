package ru.sytario.common.widget;

/**
 * A view that can hand the focus to its current item.
 */
public interface Common {
    /**
     * False when no focus was given.
     */
    boolean focus();
}
