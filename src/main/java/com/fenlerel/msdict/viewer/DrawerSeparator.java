package com.fenlerel.msdict.viewer;

/**
 * A drawer row that separates groups of items; it cannot be selected.
 */
public class DrawerSeparator extends DrawerEntry {

    public DrawerSeparator(String title, int id) {
        super(title, id);
    }

    @Override
    public EntryType getType() {
        // Reported as a header, which marks the row as not selectable.
        return EntryType.TYPE_HEADER;
    }
}
