/*
 * Lets a list screen switch among grid, photo-list and text-list layouts.
 */
package com.torsavia.cast.xcast;

public interface LayoutSwitcher {
    void setLayoutType(LayoutType layoutType);

    public enum LayoutType {
        TYPE_GRID,
        TYPE_PHOTO_LIST,
        TYPE_TEXT_LIST
    }
}
