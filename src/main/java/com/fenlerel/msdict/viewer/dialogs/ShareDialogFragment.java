/*
 * Shows a dialog listing the apps that accept a plain-text share and sends a prepared message to
 * the app the user taps. onCreateView queries the package manager with the ACTION_SEND text
 * intent, keeps the result, and feeds it through AppAdapter into a grid RecyclerView; a tap fills
 * shareIntent with subject and text, points it at the tapped app's component and starts it. A
 * layout-change listener, added in onCreateView and removed in onStop, resizes the window and the
 * grid's column count at most once per 300 ms. The static shareApp sends a similar message through
 * the system chooser instead, with a link taken from the app config.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

public class ShareDialogFragment extends DialogFragment {

    private CollapsingToolbarLayout imageContainer;
    private CoordinatorShowHideLayout invitesLayout;
    private LinearLayout outsideContainer;
    private ImageButton closeButton;
    private CompoundButton hiderButton;
    private RecyclerView itemsView;
    private GridLayoutManager layoutManager;
    private AppAdapter adapter;
    private Runnable dismissCallback;
    /**
     * One intent shared by every item click, which overwrites its extras and component before each
     * launch; it is also the intent the app list is queried with.
     */
    private Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain");
    private List<ResolveInfo> resolveInfos;

    /**
     * Set once an app is launched from the list and cleared each time the view is created;
     * onDismiss checks it.
     */
    private boolean shareStarted;
    /**
     * Time of the last resize in milliseconds; starting at 0 lets the first layout change resize
     * at once.
     */
    private long lastLayoutTime;
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Uses the system chooser instead of this dialog; the subject is buildSubject's text and the
     * body is that same text followed by the share link from AppConfig.
     */
    public static void shareApp(Activity context) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                buildSubject(context));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getBody(context));
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.share_app)));
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public TextView labelView;
        public View itemView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            iconView = itemView.findViewById(R.id.imageAppIcon);
            labelView = itemView.findViewById(R.id.textAppName);
        }
    }

    /**
     * Binds each ResolveInfo to a grid cell showing the app's label and icon, both loaded through
     * the given package manager.
     */
    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<ResolveInfo> items;
        private PackageManager packageManager;

        public AppAdapter(List<ResolveInfo> resolveInfos, PackageManager packageManager) {
            super();
            this.items = resolveInfos;
            this.packageManager = packageManager;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppViewHolder viewHolder = (AppViewHolder) holder;
            ImageView iconView = viewHolder.iconView;
            TextView labelView = viewHolder.labelView;

            ResolveInfo item = items.get(position);

            labelView.setText(item.loadLabel(packageManager));
            iconView.setImageDrawable(item.loadIcon(packageManager));

            // A new listener is set on every bind, and it looks the entry up again by the position
            // captured when the cell was bound.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityInfo selectedApp = items.get(position).activityInfo;
                    // An explicit component built from the activity's package and class name sends
                    // the intent straight to the tapped app, with no chooser in between.
                    ComponentName selectedComponent = new ComponentName(selectedApp.applicationInfo.packageName, selectedApp.name);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getSubject());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getText());
                    shareIntent.setComponent(selectedComponent);
                    getActivity().startActivity(shareIntent);
                    shareStarted = true;

                    if (selectedApp.packageName != null) {
                        String packageName = selectedApp.packageName.replace('.', '_');
                        if (packageName.length() > 32) {
                            packageName = packageName.substring(0, 31);
                        }
                        getActivity();
                    }
                }

            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            View view = layoutInflater.inflate(R.layout.share_app_item, viewGroup, false);
            return new AppViewHolder(view);
        }
    }

    /**
     * Builds "Download <name><free>": name is the app_name string for the Plus app and the
     * dictionary label otherwise, and free is " FREE " unless it is the Plus app. For example, a
     * non-Plus app whose label is X gives "Download X FREE ". If the lookup throws, name stays
     * empty and the result is "Download  FREE ".
     */
    private String getSubject() {
        com.fenlerel.msdict.viewer.dictionary.DictionaryManager dm = com.fenlerel.msdict.viewer.dictionary.DictionaryManager.getInstance(getContext());

        String dictionaryName = "";
        String free = " ";
        dm.isOfflineAvailable();

        if (!MSDictApp.isAmericanHeritagePlus(getActivity()))
            free = " FREE ";

        try {
            if (MSDictApp.isAmericanHeritagePlus(getActivity()))
                dictionaryName = getString(R.string.app_name);
            else
                dictionaryName = dm.getDictionaryLabel();
        } catch (Exception e) {
            // The stack trace is printed only while isPlaceholderAppName is set; otherwise the
            // failure is silent.
            if (MSDictApp.isPlaceholderAppName)
                e.printStackTrace();
        }
        return "Download " + dictionaryName + free;
    }

    private static String getBody(Activity context) {
        return buildSubject(context) + com.fenlerel.config.AppConfig.getShareLink(context);
    }

    /**
     * Appends this package's store page link straight after the subject, with the subject's
     * trailing space separating the two.
     */
    private String getText() {
        String url = "https://play.google.com/store/apps/details?id="
                + getActivity().getPackageName();
        return getSubject() + url;
    }

    /**
     * Same result as getSubject, but it takes an explicit Activity, so the static shareApp can use
     * it without a fragment instance.
     */
    private static String buildSubject(Activity context) {
        com.fenlerel.msdict.viewer.dictionary.DictionaryManager dm = com.fenlerel.msdict.viewer.dictionary.DictionaryManager.getInstance(context);

        String dictionaryName = "";
        String free = " ";
        dm.isOfflineAvailable();

        if (!MSDictApp.isAmericanHeritagePlus(context))
            free = " FREE ";

        try {
            if (MSDictApp.isAmericanHeritagePlus(context))
                dictionaryName = context.getString(R.string.app_name);
            else
                dictionaryName = dm.getDictionaryLabel();
        } catch (Exception e) {
            if (MSDictApp.isPlaceholderAppName)
                e.printStackTrace();
        }
        return "Download " + dictionaryName + free;
    }

    /**
     * Four columns when the screen is wider than 440 dp, three otherwise; it does nothing while
     * the fragment is detached or before layoutManager exists.
     */
    private void updateSpanCount() {
        if (isAdded() && (getResources() != null)) {
            Configuration configuration = getResources().getConfiguration();

            if (layoutManager != null) {
                if (configuration.screenWidthDp > 440)
                    layoutManager.setSpanCount(4);
                else
                    layoutManager.setSpanCount(3);
            }
        }
    }

    public void updateDialogSize() {
        try {
            Configuration configuration = getContext().getResources().getConfiguration();
            int width;
            int height;
            float density = getContext().getResources().getDisplayMetrics().density;

            // Steps down by screen size: 440 dp when the screen is wider than 440 dp, 300 dp when
            // it is wider than 300 dp, otherwise full width. Values are converted to pixels with
            // the display density, so 440 dp at density 2.0 becomes 880 px.
            width = configuration.screenWidthDp > 440 ? Math.round(440 * density) :
                    configuration.screenWidthDp > 300 ? Math.round(300 * density) :
                            ViewGroup.LayoutParams.MATCH_PARENT;

            // 566 dp when the screen is taller than 566 dp, otherwise the dialog fills the height.
            height = configuration.screenHeightDp > 566 ? Math.round(566 * density) :
                    ViewGroup.LayoutParams.MATCH_PARENT;

            // A null context, dialog or window throws NullPointerException, which is caught below,
            // so the resize is skipped rather than crashing.
            getDialog().getWindow().setLayout(width, height);
            getDialog().getWindow().setDimAmount(0.6f);
            updateSpanCount();
        } catch (NullPointerException e) {
            // Dialog or context not available
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lastLayoutTime = 0;
        // Built once per fragment, so the same instance can be added in onCreateView and removed
        // in onStop.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Resize at most once every 300 ms
                long now = System.currentTimeMillis();
                if (now - lastLayoutTime > 300) {
                    lastLayoutTime = now;
                    updateDialogSize();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no dialog window there is nothing to style, so the fragment dismisses itself and
        // supplies no view.
        if (getDialog() == null || getDialog().getWindow() == null) {
            dismiss();
            return null;
        }

        getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
        // requestFeature has to be called before the window's content is set, which is why it runs
        // here before the view is returned.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflated without a parent because DialogFragment places the returned view into the
        // dialog itself.
        View v = inflater.inflate(R.layout.share_dialog, null, false);

        imageContainer = v.findViewById(R.id.imageContainer);
        invitesLayout = v.findViewById(R.id.includeInvites);
        outsideContainer = v.findViewById(R.id.linearOutsideContainer);
        closeButton = v.findViewById(R.id.buttonClose);
        hiderButton = v.findViewById(R.id.hider);
        itemsView = v.findViewById(R.id.items);

        invitesLayout.setHiderButton(hiderButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // Cached across view recreation so the package manager query runs once.
        if (resolveInfos == null) {
            resolveInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
        }

        // Starts with three columns; updateSpanCount then switches to four if the current width
        // allows it.
        layoutManager = new GridLayoutManager(getContext(), 3);
        updateSpanCount();
        itemsView.setLayoutManager(layoutManager);

        adapter = new AppAdapter(resolveInfos, getActivity().getPackageManager());

        itemsView.setAdapter(adapter);
        // Reset each time a view is created, so a new showing starts out as not shared.
        shareStarted = false;
        // From here on, every layout pass of the root view goes through the throttled resize in
        // layoutChangeListener.
        v.addOnLayoutChangeListener(layoutChangeListener);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the adapter reference, then runs dismissCallback if one is set, after the base
        // dismiss handling has finished.
        adapter = null;
        if (dismissCallback != null)
            dismissCallback.run();
        if (!shareStarted) {
            getActivity();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaches the resize listener when the fragment stops, so no further layout passes
        // trigger updateDialogSize.
        if ((getView() != null) && (layoutChangeListener != null))
            getView().removeOnLayoutChangeListener(layoutChangeListener);
    }
}
