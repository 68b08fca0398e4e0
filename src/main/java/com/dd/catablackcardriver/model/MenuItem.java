/*
 * Holds one drawer entry as three Android resource ids fixed at construction: a string for the
 * label, plus one drawable for the activated state and one for the deactivated state.
 */
package com.dd.catablackcardriver.model;

/**
 * A drawer entry: its name (string id) and its icons (drawable ids).
 */
public class MenuItem {
    private int nameId;
    private int iconIdActivated;
    private int iconIdDeactivated;

    public MenuItem(int nameId, int iconIdActivated, int iconIdDeactivated) {
        this.nameId = nameId;
        this.iconIdActivated = iconIdActivated;
        this.iconIdDeactivated = iconIdDeactivated;
    }

    public int getNameId() {
        return nameId;
    }

    public int getIconIdActivated() {
        return iconIdActivated;
    }

    public int getIconIdDeactivated() {
        return iconIdDeactivated;
    }
}
