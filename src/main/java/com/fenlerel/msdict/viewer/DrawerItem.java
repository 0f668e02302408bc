package com.fenlerel.msdict.viewer;

/**
 * A drawer row that opens a screen; the id tells MainActivity which one. Its icon comes from the
 * theme by id (ThemeDrawables.getDrawerIcon), so the icon argument is not kept.
 */
public class DrawerItem extends DrawerEntry {

    /**
     * The icon argument is dropped; only the title and id are stored.
     */
    public DrawerItem(String title, int icon, int id) {
        super(title, id);
    }

    @Override
    public EntryType getType() {
        return EntryType.TYPE_ITEM;
    }
}
