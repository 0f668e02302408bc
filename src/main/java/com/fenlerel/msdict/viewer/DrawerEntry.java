package com.fenlerel.msdict.viewer;

/**
 * One row of the navigation drawer: an item that opens a screen, or a separating header.
 */
public abstract class DrawerEntry {

    /**
     * Separates rows that open a screen from headers that only divide groups.
     */
    public enum EntryType {
        TYPE_ITEM,
        TYPE_HEADER
    }

    private final String title;
    /**
     * Identifies the entry; for an item it selects the screen it opens.
     */
    private final int id;

    protected DrawerEntry(String title, int id) {
        this.title = title;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public abstract EntryType getType();
}
