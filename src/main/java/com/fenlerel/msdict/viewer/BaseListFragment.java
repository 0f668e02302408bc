package com.fenlerel.msdict.viewer;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;

/**
 * Base of the fragments shown in the details pane of MainActivity (home, search results, contents,
 * bookmarks, article pager and its pages). It holds the toolbar hook, the visibility callbacks and
 * the native ad slot a page may have.
 */
public abstract class BaseListFragment extends Fragment {

    /**
     * Starts true, but isPageVisible also requires the fragment to be added and not hidden.
     */
    private boolean pageVisible = true;

    private SmartNativeAd adView;

    private SmartNativeAd.SmartNativeAdListener adListener;

    private boolean monetizationReady;

    private boolean adsAccepted;

    /**
     * Sets the activity's toolbar up for this fragment. Subclasses call it when they resume.
     */
    protected void configureToolbar() {
    }

    /**
     * Called when the page comes to the front (a pager page becoming the current one).
     */
    public void onShown() {
        pageVisible = true;
        loadAd();
    }

    /**
     * Called when the fragment is shown or hidden in the details pane.
     */
    public void onVisibilityChanged(boolean show) {
        pageVisible = show;
        if (show) {
            configureToolbar();
            loadAd();
        }
    }

    public void onLayoutChanged() {
    }

    public void onHomeSelected() {
    }

    /**
     * Called when the search box is submitted while this fragment is in the pane.
     */
    protected void onSearchSubmit() {
    }

    /**
     * Called once the fragment's view, and so its list, exists.
     */
    protected void onListReady() {
    }

    public boolean isPageVisible() {
        return pageVisible && isAdded() && !isHidden();
    }

    /**
     * True when the fragment's view is drawn on a dark solid colour.
     */
    public boolean hasDarkBackground() {
        View view = getView();
        if (view == null)
            return false;
        Drawable background = view.getBackground();
        // Only a solid colour can be judged; any other background, or none, counts as light.
        if (!(background instanceof ColorDrawable))
            return false;
        int color = ((ColorDrawable) background).getColor();
        // Perceived brightness with weights that sum to 1000, so a grey gives its own level:
        // 0xFF404040 gives 64 and counts as dark, 0xFF808080 gives 128 and does not.
        int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        // Alpha above 127 requires a mostly opaque colour, so a translucent dark colour does not
        // count.
        return Color.alpha(color) > 127 && luminance < 128;
    }

    public void setAdView(SmartNativeAd view) {
        adView = view;
        if (adView != null) {
            // The listener stored earlier is applied here, so setAdListener and setAdView may come
            // in either order.
            adView.setSmartNativeAdListener(adListener);
            loadAd();
        }
    }

    public void setAdListener(SmartNativeAd.SmartNativeAdListener listener) {
        adListener = listener;
        if (adView != null)
            adView.setSmartNativeAdListener(listener);
    }

    /**
     * The native ad loads only when monetization is ready and the user has accepted ads.
     */
    public void setAdsState(boolean monetizationReady, boolean accepted) {
        this.monetizationReady = monetizationReady;
        this.adsAccepted = accepted;
        loadAd();
    }

    private void loadAd() {
        // With no ad slot or no activity yet there is nothing to load; the stored state applies on
        // a later call.
        if (adView == null || getActivity() == null)
            return;
        // With ads allowed the ad loads only on a visible page; a hidden page loads it later
        // through onShown or onVisibilityChanged. Without them the ad is reset.
        if (monetizationReady && adsAccepted) {
            if (isPageVisible())
                adView.loadAd(getActivity());
        } else {
            adView.reset();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onListReady();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing through the fragment manager take the same path as the pane's
        // visibility calls.
        onVisibilityChanged(!hidden);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onLayoutChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onHomeSelected();
            // Returning true marks the home button as handled.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
