package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;

/**
 * Parent of MainActivity: runs the start-up sequence (trial state, then the dictionary list) and
 * turns the purchase events of BillingActivity into the main screen's hooks.
 */
public abstract class BaseActivity extends BillingActivity {

    /**
     * Reads the trial state, then reports the start-up check (passed while the trial is not over)
     * and the end of initialisation.
     */
    protected void initializeApp() {
        // Both hooks wait for the trial state, and onStartupCheck always comes before
        // onInitialized.
        TrialManager.initAsync(this, new TrialManager.Listener() {
            @Override
            public void onReady() {
                // The listener can run after the activity has begun to finish; then neither hook
                // is called.
                if (isFinishing()) {
                    return;
                }
                TrialManager trial = TrialManager.getInstance();
                // No TrialManager instance counts as a passed check, as does a trial that is still
                // running.
                onStartupCheck(trial == null || !trial.isTrialOver());
                onInitialized();
            }
        });
    }

    /**
     * A fresh start (no saved state) checks the purchases kept outside the store.
     */
    protected void onFreshStart() {
        checkPurchases();
    }

    /**
     * Hands the names of the engine's dictionaries to onDictionaryListReady.
     */
    protected void loadDictionaries() {
        // One name per engine dictionary, in the engine's order; with no dictionaries an empty
        // list is still delivered.
        DictionaryManager manager = DictionaryManager.getInstance(this);
        ArrayList<String> names = new ArrayList<>();
        int count = manager.getDictionaries().length;
        for (int i = 0; i < count; i++) {
            names.add(manager.getHeadwordAt(i));
        }
        onDictionaryListReady(names);
    }

    /**************************************************************************
     * Hooks of the main screen
     **************************************************************************/

    protected void onStartupCheck(boolean passed) {
    }

    public void onInitialized() {
    }

    public void onDictionaryListReady(ArrayList<String> dictionaries) {
    }

    public void onDictionaryOpened(String dictionary) {
    }

    public void onDictionaryChanged(String dictionary) {
    }

    protected abstract void onPurchaseFinished();

    protected abstract void onRemoveAdsFinished();

    protected abstract void onDictionariesUpdated();

    protected abstract void refreshDrawer();

    /**************************************************************************
     * Purchase events of BillingActivity
     **************************************************************************/

    @Override
    protected boolean shouldCheckPurchases() {
        // Always true, so the purchase check is always requested for the main screen.
        return true;
    }

    @Override
    protected void onPurchaseSucceeded() {
        onPurchaseFinished();
    }

    @Override
    protected void onPremiumActive() {
        // Premium becoming active calls both hooks, the ads one first; losing premium only updates
        // the dictionaries.
        onRemoveAdsFinished();
        onDictionariesUpdated();
    }

    @Override
    protected void onPremiumLost() {
        onDictionariesUpdated();
    }

    @Override
    protected void refreshPremiumState() {
        refreshDrawer();
    }

    @Override
    protected void onPurchaseChecked() {
        onDictionariesUpdated();
    }
}
