/*
 * Lets a checkable button collapse and expand the app bars held directly in this coordinator
 * layout: setHiderButton gives the button a listener that, on each toggle, walks the layout's
 * children and animates every AppBarLayout among them closed when checked and open when unchecked.
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * A CoordinatorLayout whose app bar a hider button shows and hides: checked hides (collapses) the
 * app bar, unchecked shows it again.
 */
public class CoordinatorShowHideLayout extends CoordinatorLayout {

    public CoordinatorShowHideLayout(Context context) {
        super(context);
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CoordinatorShowHideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHiderButton(CompoundButton hiderButton) {
        // This takes the button's single checked-change listener slot, so any listener set on it
        // earlier is replaced.
        hiderButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Only direct children are searched, so an app bar nested in another view stays as
                // it is.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (child instanceof AppBarLayout)
                        ((AppBarLayout) child).setExpanded(!isChecked, true);
                }
            }
        });
    }
}
