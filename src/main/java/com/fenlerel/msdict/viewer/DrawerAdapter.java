/*
 * Builds the navigation drawer's list of entries and inflates a row for each. rebuildItems
 * replaces the list with a fixed sequence and notifies the list view: an optional upgrade entry,
 * home, dictionary, optional contents, favourites, recent, a separator, word of the day, an
 * optional invite, settings, a separator, help and about. Each item's numeric id is returned as
 * the item id and chooses its icon in getView. Rows take their colours from the theme with the
 * selected position highlighted, and the upgrade row's title comes from premiumLabel, which is
 * computed during the rebuild.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenlerel.config.AppConfig;
import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends BaseAdapter {

    private Context context;
    private List<DrawerEntry> items;
    /**
     * Assigned only when the upgrade entry is added, and getView shows it as the title of the row
     * with id 104.
     */
    private String premiumLabel;
    /**
     * Starts at 0, the first row, until setSelectedPosition is called.
     */
    private int selectedPosition;


    public DrawerAdapter(Context context) {
        this(context, new ArrayList<DrawerEntry>());
        // Only this constructor fills the list. The two-argument one keeps the given list until a
        // rebuild.
        rebuildItems();
    }

    public DrawerAdapter(Context context, List<DrawerEntry> items) {
        this.items = items;
        this.context = context;
    }

    private void addDictionaryItem(DictionaryManager dictManager) {
        // Falls back to the generic label when the manager has no status message.
        String label = dictManager.getStatusMessage();
        if (label == null)
        	label = getResourceString(R.string.drawer_dictionary);
        DrawerItem item = new DrawerItem(label, 0, 101);
        items.add(item);
    }

    private void addGetFullItem(boolean isRegistered, boolean isSubscribed, DictionaryManager dictManager) {
        boolean showGetFull = false;
        // Only the dictionary at index 1 is inspected, and only when at least two exist.
        if (dictManager.getDictionaries().length > 1) {
            Dictionary dict = dictManager.getDictionaries()[1];
            if (!MSDictApp.isPremium(context) && !MSDictApp.isSubscribed(context) && dict.isLocked()) {
                showGetFull = true;
            }
        }
        // The entry appears when the user is neither registered nor subscribed, when a WordNet
        // build has no billing connection, or when the second dictionary is locked for a user
        // without premium or subscription.
        if (!isRegistered && !isSubscribed || (MSDictApp.isWordNet(context) &&
                !Billing.isConnected(context)) || showGetFull) {
            premiumLabel = this.getResourceString(R.string.drawer_get_full);

            // Later checks override earlier labels, so an American Heritage Plus build ends with
            // the thesaurus label whatever came before.
            if (dictManager.isOfflineAvailable())
            	premiumLabel = this.getResourceString(R.string.drawer_go_premium);

            if (MSDictApp.isCollinsFreemium(context)){
                premiumLabel = this.getResourceString(R.string.menu_premium_upgrade);
            }

            if (MSDictApp.isWordNet(context)) 
                premiumLabel = this.getResourceString(R.string.drawer_go_premium);

            if (MSDictApp.isAmericanHeritagePlus(context)) {
                premiumLabel = this.getResourceString(R.string.menu_get_thesaurus_ah);
            }

            DrawerItem item = new DrawerItem(premiumLabel, 0, 104);
            items.add(item);
        }
    }

    private boolean shouldShowBadge(int position, View view) {
        // True only for row 0 while a promotion is active under the dark theme.
        return position == 0 && Notificator.isPromoActive(view.getContext()) && ThemeActivity.isDarkTheme(view.getContext());
    }

    private void addContentsItem(DictionaryManager dictManager) {
        if (dictManager.hasTableOfContents()) {
            DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_contents), 0, 102);
            items.add(item);
        }
    }

    private void addAboutItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_about), 0, 503);
        items.add(item);
    }

    private void addFavoritesItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_favorites), 0, 202);
        items.add(item);
    }

    private void addHelpItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_help), 0, 502);
        items.add(item);
    }

    private void addHomeItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_home), 0, 100);
        items.add(item);
    }

    private void addInviteItem() {
	    // The invite entry is added only when an invite URL is configured.
	    if (AppConfig.getInviteUrl() != null) {
		    DrawerItem item = new DrawerItem(getResourceString(R.string.invite_friends), 0, 402);
		    items.add(item);
	    }
    }

    private void addRecentItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_recent), 0, 201);
        items.add(item);
    }

    private void addSeparator() {
        DrawerSeparator sep = new DrawerSeparator("", 0);
        items.add(sep);
    }

    private void addWordOfDayItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_word_day), 0, 301);
        items.add(item);
    }

    private void addSettingsItem() {
        DrawerItem item = new DrawerItem(getResourceString(R.string.drawer_settings), 0, 501);
        items.add(item);
    }

    public void rebuildItems() {
        DictionaryManager dictManager = DictionaryManager.getInstance(context);
        boolean isRegistered = MSDictApp.isRegistered(context);
        boolean isSubscribed = MSDictApp.isSubscribed(context);

        // A fresh list is assigned, so a list given to the two-argument constructor is dropped on
        // rebuild.
        items = new ArrayList<DrawerEntry>();

        // Added first so the upgrade entry, when present, sits at position 0, which getView shows
        // in bold.
        addGetFullItem(isRegistered, isSubscribed, dictManager);

        addHomeItem();
        addDictionaryItem(dictManager);
        addContentsItem(dictManager);
        addFavoritesItem();
        addRecentItem();
        addSeparator();
        addWordOfDayItem();
        addInviteItem();
        addSettingsItem();
        addSeparator();
        addHelpItem();
        addAboutItem();

        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
    
    public int getSelectedPosition() {
		return selectedPosition;
	}

    public String getResourceString(int resId) {
        return context.getString(resId);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((DrawerEntry) getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on every call, and convertView is not reused.
        LayoutInflater inflater = LayoutInflater.from(context);
        DrawerEntry drawerItem = (DrawerEntry) getItem(position);

        int layout = R.layout.drawer_list_item;
        String title = drawerItem.getTitle();

        // Separator entries use the separator layout, and every other type keeps the item layout.
        switch (drawerItem.getType()) {
            case TYPE_ITEM: {
                layout = R.layout.drawer_list_item;
                if (drawerItem.getId() == 104) {
                    title = premiumLabel;
                }
                break;
            }
            case TYPE_HEADER:
                layout = R.layout.drawer_list_separator;
                break;

        }

        View view = inflater.inflate(
				layout, parent, false);

        // Separator rows are disabled, not focusable and not clickable.
        if (drawerItem.getType().equals(DrawerEntry.EntryType.TYPE_HEADER)) {
            view.setEnabled(false);
            view.setFocusable(false);
            view.setClickable(false);
        } else {
            TextView titleTv = view.findViewById(R.id.drawer_title);
            ImageView icon = view.findViewById(R.id.drawer_icon);
            if (titleTv != null) {
                titleTv.setText(title);
                if (position == 0) {
                    titleTv.setTypeface(null, Typeface.BOLD);
                }
                // Colouring is skipped only for row 0 while a promotion is active outside the dark
                // theme. Otherwise the selected row gets the selected text colour and a selected
                // icon, and the other rows get the normal colour.
                if (position != 0 || !Notificator.isPromoActive(view.getContext()) ||
                        shouldShowBadge(position, view)) {
                    // for the drawer, change text color when selected

                    if (position == getSelectedPosition()) {
                        titleTv.setTextColor(ThemeDrawables.getDrawerTextSelectedColor((Activity) context));
                        if (icon != null) {
                            icon.setSelected(true);
                        }
                    } else {
                        titleTv.setTextColor(ThemeDrawables.getDrawerTextColor((Activity) context));
                        if (icon != null) {
                            icon.setSelected(false);
                        }
                    }
                }
            }
            if (icon != null) {
                // The icon is chosen by entry id. The context is cast to Activity here, so the
                // adapter must be built with an Activity context.
                icon.setImageDrawable(ThemeDrawables.getDrawerIcon((Activity) context, drawerItem.getId()));
            }

        }
        return view;
    }

}
