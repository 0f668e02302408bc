/*
 * Shows a help dialog for tap-to-translate lookups and chooses which actions it offers from the
 * Android version, the overlay permission and a lookup-help mode read from app config. newInstance
 * packs the word or link, the pending action and a show flag into the arguments. onCreateView
 * inflates the layout, starts the pulse animation and picks between the action buttons, an
 * allow-overlay prompt and a settings link. A layout-change listener built in onCreate resizes the
 * window on each layout pass, as a capped box on multi-pane screens or a bottom sheet otherwise,
 * and onStart and onStop attach and detach it. Clicks replay the pending lookup, turn
 * tap-to-translate off, open its settings or request the overlay permission, and onDismiss
 * switches the legacy mode off when the permission is still missing on Android 10 and later.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.DeviceUtils;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;

public class LookupHelpDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = LookupHelpDialog.class.getCanonicalName();

    private RelativeLayout container;

    private ImageView closeButton;

    private TextView titleView;

    private ImageView explanationImage;

    private LinearLayout buttonsLayout;
    private Button disableButton;
    private Button continueButton;
    private Button allowButton;
    private TextView settingsText;
    private TextView allowText;

    /**
     * Built once in onCreate so the same instance can be added to and removed from the root view
     * as the fragment starts and stops.
     */
    private View.OnLayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Set only by the allow button, so onDismiss does not switch tap-to-translate off while the
     * user is away granting the overlay permission.
     */
    private boolean overlayRequested;

    /**
     * wordOrHref is the text to look up after the help closes, and type is the pending action;
     * onClick acts only on "define" and "search". The show flag selects the settings-link form
     * when the help mode is "once".
     */
    public static LookupHelpDialog newInstance(String wordOrHref, String type, boolean show) {
        LookupHelpDialog fragment = new LookupHelpDialog();
        Bundle args = new Bundle();
        args.putString("word-or-href", wordOrHref);
        args.putString("continue", type);
        args.putBoolean("show", show);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * On Android 10 (Q) and later the stored flag is ignored and help is due whenever overlays are
     * not allowed, so it keeps returning until permission is granted. Earlier versions show it
     * until markHelpShown has stored the flag.
     */
    public static boolean shouldShowHelp(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean helpShown = prefs.getBoolean("lookup-help-shown", false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return !Settings.canDrawOverlays(context);
        } else {
            return !helpShown;
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following shouldShowHelp already sees the flag.
     */
    private void markHelpShown(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("lookup-help-shown", true);
        editor.apply();
    }

    /**
     * Each view is null-checked, so a layout lacking one of them still binds the rest; the
     * continue and allow buttons also get the themed buy-button background.
     */
    private void bindClickListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        if (disableButton != null) {
            disableButton.setOnClickListener(this);
        }

        if (continueButton != null) {
            continueButton.setOnClickListener(this);
            continueButton.setBackground(ThemeDrawables.getBuyButton(getActivity()));
        }

        if (allowButton != null) {
            allowButton.setOnClickListener(this);
            allowButton.setBackground(ThemeDrawables.getBuyButton(getActivity()));
        }

        if (settingsText != null) {
            settingsText.setOnClickListener(this);
        }
    }

    /**
     * Returns GONE only on Q and later without overlay permission; below Q no permission is
     * checked, so the result is VISIBLE.
     */
    private int getOverlayVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity())) {
            return View.GONE;
        } else {
            return View.VISIBLE;
        }
    }

    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Has no null checks, so both views must exist in the inflated layout.
     */
    private void hideAllowViews() {
        allowButton.setVisibility(View.GONE);
        allowText.setVisibility(View.GONE);
    }

    /**
     * Called only on Q and later. Without overlay permission it hides disable and continue and
     * shows the allow prompt. With permission it collapses the button row into the settings link,
     * overriding the choice onCreateView made from the help mode.
     */
    private void updateVisibility() {
        boolean isOverlayVisible = getOverlayVisibility() == View.VISIBLE;

        if (!isOverlayVisible) {
            disableButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);
            allowButton.setVisibility(View.VISIBLE);
            allowText.setVisibility(View.VISIBLE);
        } else {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE);
            }

            if (settingsText != null) {
                settingsText.setVisibility(View.VISIBLE);
            }

            hideAllowViews();
        }
    }

    /**
     * Caps the window at 400 by 650 dp, or 600 dp high when the MSDictApp check below holds; a
     * screen dimension not larger than its cap stays MATCH_PARENT. Example: density 2.0 on an 800
     * by 600 dp screen gives a width of round(400*2) = 800 px, and since 600 is not above 650 the
     * height stays MATCH_PARENT.
     */
    public void adjustDialogSize() {
        int targetWidthDp = 400;
        int targetHeightDp = 650;

        try {
            if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
                targetHeightDp = 600;
            }

            Configuration config = getResources().getConfiguration();
            float scalingFactor = getResources().getDisplayMetrics().density;
            int scaledWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int scaledHeight = ViewGroup.LayoutParams.MATCH_PARENT;

            if (config.screenWidthDp > targetWidthDp) {
                scaledWidth = Math.round(targetWidthDp * scalingFactor);
            }
            if (config.screenHeightDp > targetHeightDp) {
                scaledHeight = Math.round(targetHeightDp * scalingFactor);
            }

            getDialog().getWindow().setLayout(scaledWidth, scaledHeight);
        } catch (NullPointerException e) {
            // Dialog or its window is not available
        }
    }

    /**
     * Phones get a full-size window anchored to the bottom. Other devices get the screen size
     * converted from dp to pixels, e.g. 1280 dp at density 1.5 gives 1920 px, also anchored to the
     * bottom.
     */
    public void applyBottomSheetLayout() {
        try {
            if (DeviceUtils.isPhone()) {
                getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration config = getResources().getConfiguration();
                float scalingFactor = getResources().getDisplayMetrics().density;
                int scaledWidth = Math.round(config.screenWidthDp * scalingFactor);
                int scaledHeight = Math.round(config.screenHeightDp * scalingFactor);
                getDialog().getWindow().setLayout(scaledWidth, scaledHeight);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }

        } catch (NullPointerException e) {
            // Dialog or its window is not available
        }
    }

    @Override
    public void onClick(View view) {
        // One listener serves all five clickable views, told apart by identity; the close button
        // only dismisses.
        if (view == closeButton) {
            dismiss();
        } else if (view == settingsText) {
            dismiss();
            // Settings open only when the host is MainActivity; otherwise the link just closes the
            // dialog.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showTapToTranslateSettings();
            }
        } else if (view == continueButton) {
            dismiss();

            // Only below Q does continue replay the interrupted lookup; on Q and later it just
            // dismisses. "define" hands the word to onFragmentResult, "search" puts it in the
            // search box, and an empty word or any other type does nothing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String word = null;
                if (getArguments() != null) {
                    word = getArguments().getString("word-or-href");
                }

                if (!TextUtils.isEmpty(word)) {
                    String type = "search";
                    if (getArguments() != null) {
                        type = getArguments().getString("continue");
                    }

                    if ("define".equals(type)) {
                        ((MainActivity) getActivity()).onFragmentResult(null, word);
                    } else if ("search".equals(type)) {
                        ((MainActivity) getActivity()).setSearchQuery(word, true);
                    }
                }
            }
        } else if (view == disableButton) {
            // initialize must run before getInstance; the dialog is dismissed only when an
            // instance exists, otherwise it stays open.
            TapToTranslateSettings.initialize(getActivity());
            if (TapToTranslateSettings.getInstance() != null) {
                TapToTranslateSettings.getInstance().setLegacyEnabled(false, true, getActivity());
                TTTReceiver.setEnabled(getActivity(), false);
                MSDictApp.stopTapToTranslateService(getActivity());
                dismiss();
            }
        } else if (view == allowButton) {
            // Set before dismiss so the following onDismiss skips turning tap-to-translate off.
            overlayRequested = true;
            DeviceUtils.requestOverlayPermission(getActivity());
            dismiss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fires on every layout pass of the root view and picks the sizing mode from the
        // multi_pane_layout resource each time, so the window follows the current configuration.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (isMultiPane()) {
                    adjustDialogSize();
                } else {
                    applyBottomSheetLayout();
                }
            }
        };
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The window is transparent and untitled, starting with an empty full-size RelativeLayout;
        // the view returned by onCreateView is what DialogFragment shows in it.
        RelativeLayout relativeLayout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams rlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(rlp);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(relativeLayout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lookup_fragment, container, false);

        this.container = view.findViewById(R.id.relativeTop);
        closeButton = view.findViewById(R.id.imageClose);
        titleView = view.findViewById(R.id.title);
        explanationImage = view.findViewById(R.id.imageExplanation);
        buttonsLayout = view.findViewById(R.id.linearButtons);
        disableButton = view.findViewById(R.id.buttonDisable);
        continueButton = view.findViewById(R.id.buttonContinue);
        allowButton = view.findViewById(R.id.buttonAllow);
        settingsText = view.findViewById(R.id.textSettings);
        allowText = view.findViewById(R.id.textAllow);

        RelativeLayout pulseCircle = view.findViewById(R.id.pulse_circle);

        // Assumes the pulse_circle background is an AnimationDrawable; any other drawable makes
        // this cast throw.
        AnimationDrawable animation = (AnimationDrawable) pulseCircle.getBackground();
        animation.start();

        view.addOnLayoutChangeListener(layoutChangeListener);
        bindClickListeners();

        // "always" shows the action buttons every time, and "once" shows them only when the show
        // argument is false. Any other mode, or "once" with show true, shows only the settings
        // link.
        String helpMode = AppConfig.getLookupHelpMode();
        boolean show = getArguments().getBoolean("show");
        if (helpMode.equals("always") || (helpMode.equals("once") && !show)) {
            if (settingsText != null) {
                settingsText.setVisibility(View.GONE);
            }

            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.VISIBLE);
            }


            // The flag is stored only when the help was usable, below Q or with overlay permission
            // already granted, so on Q and later without permission the help comes back.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(getActivity())) {
                markHelpShown(getActivity());
            }
        } else {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE);
            }

            if (settingsText != null) {
                settingsText.setVisibility(View.VISIBLE);
            }
        }



        // Below Q there is no overlay permission to ask for, so the allow prompt is hidden; on Q
        // and later updateVisibility may replace the visibility chosen above.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            hideAllowViews();
        } else {
            updateVisibility();
        }

        return view;
    }

    @Override
    public void onDismiss(DialogInterface di) {
        super.onDismiss(di);

        // After the base class has handled dismissal, the event is forwarded to an optional
        // listener.
        if (dismissListener != null) {
            dismissListener.onDismiss(di);
        }

        // Leaving without overlay permission on Q+ turns tap-to-translate off, since it could not
        // draw anyway; not when the user went to allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !overlayRequested && !Settings.canDrawOverlays(getActivity())) {
            TapToTranslateSettings.initialize(getActivity());
            if (TapToTranslateSettings.getInstance() != null) {
                TapToTranslateSettings.getInstance().setLegacyEnabled(false, true, getActivity());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getView() != null && layoutChangeListener != null) {
            getView().addOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Detached on stop so layout passes after the fragment is gone no longer resize the
        // dialog; onStart attaches it again.
        if (getView() != null && layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }
}
