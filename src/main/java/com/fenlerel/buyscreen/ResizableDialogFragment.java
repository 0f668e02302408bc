/*
 * Base dialog fragment that keeps its window sized to the screen. Subclasses supply the layout,
 * which is shown in a transparent, title-less dialog. A layout-change listener on the content
 * calls updateSize on each layout pass, and updateSize gives a capped window on multi-pane
 * configurations and a bottom-anchored full-screen window otherwise. The listener is created in
 * onCreate, attached when the view is created and on start, and removed on stop.
 */
package com.fenlerel.buyscreen;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.R;

public abstract class ResizableDialogFragment extends DialogFragment {

    private View.OnLayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener dismissListener;

    /**
     * Width cap in dp for multi-pane layouts; subclasses may override it.
     */
    protected int getMaxWidthDp() {
        return 400;
    }

    /**
     * Height cap in dp for multi-pane layouts; subclasses may override it.
     */
    protected int getMaxHeightDp() {
        return 650;
    }

    protected boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * The multi_pane_layout resource flag chooses between the capped dialog size and the
     * full-screen size.
     */
    protected void updateSize() {
        if (isMultiPane()) {
            setDialogSize();
        } else {
            setFullScreenSize();
        }
    }

    public void setDialogSize() {
        try {
            Configuration configuration = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;

            // The cap applies only on screens wider than it; for example, 600dp at density 2 gives
            // 400 × 2 = 800 px, while a 360dp screen gets MATCH_PARENT.
            int width = configuration.screenWidthDp > getMaxWidthDp()
                    ? Math.round(getMaxWidthDp() * density) : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = configuration.screenHeightDp > getMaxHeightDp()
                    ? Math.round(getMaxHeightDp() * density) : ViewGroup.LayoutParams.MATCH_PARENT;

            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException npe) {
            // The dialog or its window may already be gone.
        }
    }

    public void setFullScreenSize() {
        try {
            // Tablets fill the window; other devices get an explicit size computed from the
            // current configuration.
            if (DeviceInfo.isTablet()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration configuration = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;

                // dp are converted to pixels; for example, 360dp at density 3 becomes 1080 px.
                int width = Math.round(configuration.screenWidthDp * density);
                int height = Math.round(configuration.screenHeightDp * density);

                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
            // The dialog or its window may already be gone.
        }
    }

    protected abstract int getLayoutResId();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate so onCreateView and onStart can attach it and onStop can remove the
        // same instance.
        this.layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateSize();
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The dialog starts with an empty full-size root; the background is made transparent so
        // only the inflated layout draws.
        RelativeLayout rootView = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootView.setLayoutParams(layoutParams);
        Dialog dialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView, or the window throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // Every layout pass of the content resizes the window, so rotation or a configuration
        // change is picked up.
        view.addOnLayoutChangeListener(layoutChangeListener);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dismiss listener is invoked after the framework has handled the dismiss, and only if
        // one is set.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Added again after a stop removed it; a listener already added is not added twice.
        if (getView() != null && layoutChangeListener != null) {
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is removed on stop and added again in onStart.
        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
