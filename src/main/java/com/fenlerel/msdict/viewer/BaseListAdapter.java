package com.fenlerel.msdict.viewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter of the list fragments' rows: each row has an icon, a text and a menu icon (hidden until
 * a subclass shows it). The selected row is drawn activated.
 */
public abstract class BaseListAdapter extends BaseAdapter {

    /**
     * -1 marks no row as selected, since no position equals it.
     */
    private int selectedPosition = -1;

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Redraws the rows so the activated state moves to the new row.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled view is reused only if it has the base layout's menu icon; any other view is
        // replaced by a fresh inflation.
        if (view == null || view.findViewById(R.id.menu_icon) == null)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.base_list_item, viewGroup, false);
        // Hidden on every bind, so a recycled row never keeps a menu a subclass showed for another
        // item.
        view.findViewById(R.id.menu_icon).setVisibility(View.GONE);
        view.setActivated(position == selectedPosition);
        return view;
    }
}
