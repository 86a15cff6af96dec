package ru.sytario.common.views;

/**
 * focus: the item holds the focus; select: the item is the list's selected one.
 */
public enum FocusType {
    focus,
    select
}
