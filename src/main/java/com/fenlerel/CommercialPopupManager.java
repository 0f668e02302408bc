/*
 * Decides which prompt the app shows (license agreement, download, upgrade, interstitial, rating,
 * remove-ads or app offer) from configuration, edition, billing and counters kept in the
 * "popup_on_article" preferences. getNextPopup first syncs the ad state and the per-day reset,
 * then builds the ordered popupQueue on first use, and finally picks a popup. When a queue entry's
 * threshold is reached, selectPopup records the count and advances the stored queue index. The
 * query, article and intent entry points go through tryGetPopup instead, which is gated by
 * process-wide flags that only ever become true.
 */
package com.fenlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fenlerel.billing.Billing;
import com.fenlerel.buyscreen.BuyScreenHelper;
import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DownloadUtils;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.OfferStore;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RatingHelper;
import com.fenlerel.msdict.viewer.dialogs.ProVersionCheck;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class CommercialPopupManager
{
	public static boolean licenseShown = false;
	/**
	 * Set once, the first time a due queue entry is consumed after popupShown; that entry is then
	 * returned as None instead of its type.
	 */
	private static boolean introShown = false;
	public static boolean interstitialShown = false;
	public static boolean downloadPromptShown = false;
	public static boolean downloadHandled = false;
	/**
	 * Set by tryGetPopup on any non-None result; isArticleSearchReady then stays false, so
	 * tryGetPopup returns None for the rest of the process.
	 */
	private static boolean popupShown = false;
	/**
	 * Set by getPopupForArticle and searchPerformed by getPopupForQuery; isArticleSearchReady
	 * needs both to be set.
	 */
	private static boolean articleOpened = false;
	private static boolean searchPerformed = false;
	/**
	 * Popups that are enabled and named in the configured order, in that order; it is indexed by
	 * the persisted "index-commercial-type" value.
	 */
	private static ArrayList<PopupEntry> popupQueue;
	/**
	 * Cached queue entry at the stored index; null makes selectPopup reload it, and
	 * checkInstallDayChanged clears it on a new day.
	 */
	private static PopupEntry currentPopup;
	/**
	 * Last license asset read by readLicenseAgreement, with CRLF line ends turned into LF.
	 */
	public static  String licenseText;
	
	/**
	 * None means nothing is shown; NoInternetConnection is only produced by getDownloadState and
	 * getFallbackPopup, never by the queue.
	 */
	public enum PopupType {
		Download,
		GoPremium,
		Interstitial,
		LicenseAgreement,
		NoInternetConnection,
		None,
		OfferApp,
		Rate,
		RemoveAds,
	}
	
	/**
	 * Pairs a popup type with its configured threshold, a popup count measured either absolutely
	 * or from the last shown popup (see isPopupDue).
	 */
	private static class PopupEntry {
		public PopupType popupType;
		public int threshold;
		
		public PopupEntry(PopupType popupType, int threshold)
		{
			this.popupType = popupType;
			this.threshold = threshold;
		}
		
		private static PopupEntry createLicenseAgreementPopup() {
			return new PopupEntry(PopupType.LicenseAgreement, AppConfig.getLicenseAgreementThreshold());
		}		
		private static PopupEntry createGoPremiumPopup() {
			return new PopupEntry(PopupType.GoPremium, AppConfig.getGoPremiumThreshold());
		}
		private static PopupEntry createInterstitialPopup() {
			return new PopupEntry(PopupType.Interstitial, AppConfig.getInterstitialThreshold());
		}		
		private static PopupEntry createOfferAppPopup() {
			return new PopupEntry(PopupType.OfferApp, AppConfig.getOfferAppThreshold());
		}
		private static PopupEntry createRemoveAdsPopup() {
			return new PopupEntry(PopupType.RemoveAds, AppConfig.getRemoveAdsThreshold());
		}		
		private static PopupEntry createDownloadPopup() {
			return new PopupEntry(PopupType.Download, AppConfig.getDownloadThreshold());
		}
		
		private static PopupEntry createRatePopup() {
			return new PopupEntry(PopupType.Rate, AppConfig.getRateThreshold());
		}

		/**
		 * Returns null for None and NoInternetConnection, which have no threshold; isPopupEnabled
		 * treats null as disabled.
		 */
		public static PopupEntry createPopup(PopupType popupType) {			
			PopupEntry commercial = null;
			switch (popupType){
				case LicenseAgreement:
					commercial = createLicenseAgreementPopup();
					break;
				case GoPremium:
					commercial = createGoPremiumPopup();
					break;
				case Interstitial:
					commercial = createInterstitialPopup();
					break;
				case OfferApp:
					commercial = createOfferAppPopup();
					break;
				case RemoveAds:
					commercial = createRemoveAdsPopup();
					break;
				case Rate:
					commercial = createRatePopup();
					break;
				case Download:
					commercial = createDownloadPopup();
					break;
					default:
				break;
			}
			return commercial;
		}
	}

	/**
	 * Order the popups based on the configured popup order
	 */
	private static ArrayList<PopupEntry> orderPopups(Context context, ArrayList<PopupEntry> popups){	
		// The result holds only types named in the order string, so a null order gives an empty
		// queue and unnamed types are dropped.
		ArrayList<PopupEntry> ordered = new ArrayList<PopupEntry> ();
		PopupEntry popup;
		String[] order = getPopupOrder();
		if (order != null)
		{
			// For each name, take the first remaining entry whose enum name matches exactly and
			// remove it from the input list. For example, order "Rate-GoPremium" over [GoPremium,
			// Rate, Download] yields [Rate, GoPremium].
			for (String pType: order){
				for (Iterator<PopupEntry> iterator = popups.iterator(); iterator.hasNext(); ) {
					popup = iterator.next();
					// Interstitials are left out while ads are off; updateAdState rebuilds the
					// queue when that setting flips.
					if(!AppAcceptance.areAdsEnabled(context) && popup.popupType == PopupType.Interstitial)
						continue;
					
					if (popup.popupType.toString().equals(pType)){
						ordered.add(popup);
						iterator.remove();
						break;
					}
				}
			}
		}
		return ordered;
    }
    
    /**
     * For the first type in the order, a repeat is due this many counts after the last popup. For
     * example, FirstPopupThreshold 5 and a last popup at 10 make count 15 due.
     */
    private static boolean isLastCommercialMatch(int articleCount, int lastPopupCount) {
    	return CommercialPopupManager.isFirstInOrder(CommercialPopupManager.currentPopup) &&
    			AppConfig.getFirstPopupThreshold() + lastPopupCount == articleCount;
    }
    
    /**
     * For every other type, the entry's own threshold is added to the count of the last popup. For
     * example, threshold 4 after a popup at count 10 is due at 14.
     */
    private static boolean matchesPendingType(int articleCount, int lastPopupCount) {
    	return !CommercialPopupManager.isFirstInOrder(CommercialPopupManager.currentPopup) &&
    			CommercialPopupManager.currentPopup.threshold + lastPopupCount == articleCount;
    }
    
    /**
     * Only the first type in the order may also fire at its threshold as an absolute count, before
     * any popup has been recorded.
     */
    private static boolean matchesCommercialType(int articleCount) {
    	return isFirstInOrder(CommercialPopupManager.currentPopup) &&
    			CommercialPopupManager.currentPopup.threshold == articleCount;
    }
    
    /**
     * Compares the enum name with the first token of the configured order, so a configured order
     * is required here.
     */
    private static boolean isFirstInOrder(PopupEntry currentEntry) {
    	final String order[] = getPopupOrder();    	
    	return currentEntry.popupType.toString().equals(order[0]);
    }
    
    private static boolean isPopupDue(Context context, int articleCount){
    	final String POPUP_PROPERTIES = "popup_on_article";
    	final String LAST_POPUP_ARTICLE = "index-last-commercial";
    	final SharedPreferences prefs = context.getSharedPreferences(POPUP_PROPERTIES, 0);
    	// With no popup recorded yet, the last count defaults to 0, so the relative and absolute
    	// checks then line up.
    	final int lastPopupArticleIdx = prefs.getInt(LAST_POPUP_ARTICLE, 0);    	
    	return matchesCommercialType(articleCount) ||
    			matchesPendingType(articleCount, lastPopupArticleIdx) ||
    			isLastCommercialMatch(articleCount, lastPopupArticleIdx);
    }
    
    private static PopupEntry loadCurrentPopup(Context context){    	
    	final String POPUP_PROPERTIES = "popup_on_article";
    	final String COMMERCIAL_TYPE = "index-commercial-type";
    	final int commercialTypeIdx = 0;
    	final SharedPreferences prefs = context.getSharedPreferences(POPUP_PROPERTIES, 0);
		// Defaults to index 0, the first type in the order; advanceCommercialType keeps the stored
		// value wrapped to the queue size.
		final int commercialType = prefs.getInt(COMMERCIAL_TYPE, commercialTypeIdx);
		return popupQueue.get(commercialType);
    }
    
    /**
     * Writes only into the caller's editor, and the caller must commit. For example, with a queue
     * of 3 and a stored index of 2, the new index 3 wraps to 0.
     */
    private static void advanceCommercialType(SharedPreferences prefs, SharedPreferences.Editor editor) {
    	final String COMMERCIAL_TYPE = "index-commercial-type";
    	final int commercialType = prefs.getInt(COMMERCIAL_TYPE, 0) + 1;    	    	
    	editor.putInt(COMMERCIAL_TYPE, commercialType >= popupQueue.size() ? 0 : commercialType);
    }
    
    /**
     * articleCount here is the "index-popup" counter passed by getNextPopup, not a number of
     * articles.
     */
    private static PopupType selectPopup(Context context, int articleCount){
    	final String POPUP_PROPERTIES = "popup_on_article";
    	final String LAST_POPUP_ARTICLE = "index-last-commercial";
    	boolean popup = false;
    	PopupType pType = PopupType.None;          
        if (CommercialPopupManager.currentPopup == null)
        	CommercialPopupManager.currentPopup = loadCurrentPopup(context);
    	       
    	boolean isDue = isPopupDue(context, articleCount);
    	// after another popup was shown, the first due commercial is skipped once but still counted
    	if (isDue && CommercialPopupManager.popupShown && !CommercialPopupManager.introShown) {
            CommercialPopupManager.introShown = true;
            popup = true;
        }
    	else if (isDue) {
            popup = true;
            pType = CommercialPopupManager.currentPopup.popupType;
        }
        
        // Any due entry, even one returned as None, records this count as the base for the next
        // relative threshold and moves on to the next queue entry.
        if (popup){
        	final SharedPreferences prefs = context.getSharedPreferences(POPUP_PROPERTIES, 0);        	
        	final SharedPreferences.Editor editor = prefs.edit();
        	editor.putInt(LAST_POPUP_ARTICLE, articleCount);
			advanceCommercialType(prefs, editor);
			editor.commit();
			// Reloaded after the commit so the next call tests the new entry's threshold.
			CommercialPopupManager.currentPopup = loadCurrentPopup(context);
		}
        
        return pType;
    }
    
	private static String readLicenseAgreement(Context context) {
        InputStream inputStream;
        try {
            // A missing asset throws an IOException and ends in the null return below, which keeps
            // the license agreement from being offered.
            inputStream = context.getAssets().open("LicenseAgreement.txt");

            if (inputStream == null)
                return null;

            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[1000];
            int n;

            try {
                // Copies in 1000-byte chunks until read returns -1; toString then decodes with the
                // platform default charset.
                while ((n = inputStream.read(buffer)) >= 0)
                    text.write(buffer, 0, n);
            }
            catch (IOException e) {
                return null;
            }
            finally {
                inputStream.close();
            }

            licenseText = text.toString().replace("\r\n", "\n");
        }
        catch (IOException e) {
            return null;
        }
		return licenseText;
    }
    
	/**
	 * Compares whether ads are on now with the stored "ad_state". The stored value defaults to the
	 * current one, so the first run counts as unchanged.
	 */
	public static void updateAdState(Context context){
		final String POPUP_PROPERTIES = "popup_on_article";
		final SharedPreferences prefs = context.getSharedPreferences(POPUP_PROPERTIES, 0);
		
		final boolean hasAds = AppAcceptance.areAdsEnabled(context); 
		final boolean hasAdsStored = prefs.getBoolean("ad_state", hasAds);
		final SharedPreferences.Editor editor = prefs.edit();
		
		if (hasAdsStored != hasAds){
			// Ads on or off changes whether Interstitial is queued, so the queue is rebuilt and
			// the stored index is advanced against the new size.
			reloadPopupQueue(context);
			advanceCommercialType(prefs, editor);
			editor.putBoolean("ad_state", hasAds);
		}
		else
			editor.putBoolean("ad_state", hasAdsStored);
		
		editor.commit();
	}
	
	public static boolean hasStoragePermission(Context context) {
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Context.checkSelfPermission needs API level 23 or later.
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

    /**
     * The preference defaults to true, and the asset is read again on every call. Because
     * isArticleSearchReady is also required, this can only be true before any popup was shown in
     * this process.
     */
    private static boolean shouldShowLicenseAgreement(Context context) {
		if (!PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean("show_license_agreement", true))
			return false;
		if (readLicenseAgreement(context) == null)
			return false;
		if (!isArticleSearchReady(context))
			return false;
		return true;
	}
	
    private static boolean checkInstallDayChanged(Context context) {
    	boolean isDayChanged = false;
    	final String POPUP_PROPERTIES = "popup_on_article";
    	final SharedPreferences prefs = context.getSharedPreferences(POPUP_PROPERTIES, 0);
    	final String DAYS_SINCE_INSTALL = "days-since-install";
    	final int currentDaysSinceInstall = prefs.getInt(DAYS_SINCE_INSTALL, 0);
    	// Days of use come from TrialManager. When a different day is seen, all three rotation
    	// counters go back to 0, so each day restarts the queue from its first type.
    	TrialManager.init(context);
    	final TrialManager trialManager = TrialManager.getInstance();
    	final int daysSinceInstall = trialManager == null ? 0 :  trialManager.getDaysUsed();
    	
    	isDayChanged = trialManager != null && daysSinceInstall != currentDaysSinceInstall; 
    	
    	if (isDayChanged) {
    		final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("index-commercial-type", 0);
			editor.putInt("index-last-commercial", 0);
			editor.putInt("index-popup", 0);
			// Clearing the cache makes selectPopup reload the entry at the reset index 0.
			CommercialPopupManager.currentPopup = null;

			editor.putInt(DAYS_SINCE_INSTALL, TrialManager.getInstance().getDaysUsed());
			editor.commit();
    	}
    	
    	return isDayChanged;
	}
    
	/**
	 * False if a prompt was already given in this process, the prompt is suppressed, no upgrade is
	 * wanted, every dictionary is locked, or a download is running.
	 */
	public static boolean shouldShowDownloadPrompt(Context ctx) {
		boolean result = true;
		DictionaryManager dm = DictionaryManager.getInstance(ctx);		
		if (downloadPromptShown || isDownloadPromptSuppressed(ctx) || !dm.shouldShowUpgrade(ctx) ||
				MainActivity.allDictionariesLocked(ctx) || DownloadService.isRunning())
			result = false;
		
		// Locked dictionaries also persist suppression, so later calls stay false until
		// setDownloadPromptSuppressed(false) is called.
		if (MainActivity.allDictionariesLocked(ctx))
			setDownloadPromptSuppressed(ctx, true);
		
		return result;
	}

	private static boolean shouldShowGoPremium(Context context) {
		boolean result = true;
		DictionaryManager dm = DictionaryManager.getInstance(context);
		DeviceUtils du = DeviceUtils.getInstance(context);

		// Requires that the dictionary needs the network, that there are no items, and that
		// billing is not connected. Editions other than subscription also require that this is not
		// the full version.
		result = dm.needsNetwork()
				&& du.getItemCount() <= 0
				&& !Billing.isConnected(context);

		if (!MSDictApp.isSubscriptionEdition(context))
			result = result && !MSDictApp.isFullVersion(context);
			
		return result;
	}
	
    private static String[] getPopupOrder(){
    	String order = AppConfig.getPopupOrder();
		// Tokens must match PopupType names exactly for orderPopups to place them.
		return order != null ? order.split("-") : null;
	}
	
	private static boolean isArticleSearchReady(Context context){
		// All five must hold: no popup yet in this process, an article opened, a search performed,
		// the dictionary loaded and storage write permission granted.
		final boolean result =  !popupShown &&
    	articleOpened && searchPerformed &&
    	DictionaryManager.getInstance(context).
    	isLoaded() && hasStoragePermission(context);
		return result;
	}
    
	/**
	 * Each edition has its own rule; lite and subscription only check the billing connection, and
	 * the others also exclude full and activated versions.
	 */
	private static boolean isPopupAllowed(Context context) {
		if (MSDictApp.isLiteEdition(context))
			return isNotBilled(context);
		else if (MSDictApp.isFreeEdition(context))
			return isFreeEdition(context);
		else if (MSDictApp.isSubscriptionEdition(context))
			return isNotSubscribed(context);
		else
			return isFreeVersion(context);
	}
	
	private static boolean isNotBilled(Context context) {
		return !Billing.isConnected(context);
	}

	private static boolean isFreeVersion(Context context) {
		return !MSDictApp.isFullVersion(context) && !MSDictApp.isActivated(context) && !Billing.isConnected(context);
	}

	private static boolean isFreeEdition(Context context) {
		return isFreeVersion(context);
	}

	private static boolean isNotSubscribed(Context context) {
		return !Billing.isConnected(context);
	}

    private static boolean isDownloadPromptSuppressed(Context context){
    	return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("suppres-download-prompt", false);
	}
    
    /**
     * orderPopups removes entries from the fresh list it is given and returns a new list, which
     * replaces the queue.
     */
    private static void reloadPopupQueue(Context context) {
    	popupQueue = getAvailablePopups(context);
		popupQueue = orderPopups(context, popupQueue);
    }
    
    public static void setDownloadPromptSuppressed(Context context, boolean value){
    	SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("suppres-download-prompt", value);
        // commit writes synchronously, so a read right after this sees the new value.
        editor.commit();
	}
    
	/**
	 * NoInternetConnection is returned unless a download was offered, downloading is possible and
	 * the prompt is not suppressed.
	 */
	public static PopupType getDownloadState(Context ctx, boolean offerDownload){
		PopupType state = PopupType.NoInternetConnection;
		
		if (!offerDownload)
			return state;
		
		if (DownloadUtils.canDownload(ctx) && !isDownloadPromptSuppressed(ctx))
			state = PopupType.Download;
		
		return state;
	}
	
	/** The upgrade offered instead of a download the user is not open to (see shouldShowUpgrade). */
	public static PopupType getUpgradePopup(Context ctx) {
		return PopupType.GoPremium;
	}

	/**
	 * Download if downloading is possible and not suppressed, NoInternetConnection if possible but
	 * suppressed, otherwise GoPremium.
	 */
	public static PopupType getFallbackPopup(Context ctx) {
		PopupType state = PopupType.GoPremium;
		
		if (DownloadUtils.canDownload(ctx) && !isDownloadPromptSuppressed(ctx))
			state = PopupType.Download;
		else if (DownloadUtils.canDownload(ctx) && isDownloadPromptSuppressed(ctx))
			state = PopupType.NoInternetConnection;
		
		return state;
	}
	
	public static PopupType getPopupForQuery(Context context, String query) {
		// Set before the check, so the first query itself can meet the readiness condition if an
		// article was already opened.
		searchPerformed = true;
		return tryGetPopup(context, query);
	}
	
	public static PopupType getPopupForIntent(Context context, String intent) {
		return tryGetPopup(context, intent);
	}
	
	public static PopupType getPopupForArticle(Context context, String word) {
		articleOpened = true;
		return tryGetPopup(context, word);
	}
	
	public static PopupType getActionPopup(Context context) {
		if (!isPopupAllowed(context))
			return PopupType.None;
		
		PopupType result = PopupType.None;
		
		// Config values other than the three listed give None.
		switch(AppConfig.getActionPopupType()) {
		case "removeAds":
			result = PopupType.RemoveAds;
			break;
		case "offerApp":
			result = PopupType.OfferApp;
			break;
		case "buy":
			result = PopupType.GoPremium;
			break;
		}
		
		return result;
	}

	private static boolean isRateEnabled(Context context) {

		// All four conditions are required: rating enabled in the config, the rating helper's
		// prompt rule, rating available and the app state allowing it.
		return AppConfig.isRateEnabled() && RatingHelper.shouldPromptRating(PreferenceManager.getDefaultSharedPreferences(context), DeviceInfo.getDeviceInfo(context))
				&& MSDictApp.isRatingAvailable()&& AppStates.canShowRating(context);
		
		
	}
	
	private static PopupType computePopup(Context context, String intent) {
		
		// The license agreement comes first, ahead of the intent filter below.
		if (shouldShowLicenseAgreement(context))
			return PopupType.LicenseAgreement;
		// Queries and article words also arrive here as intent, so any non-null text other than
		// the remove-ads action yields None once the license check fails.
		if (intent!= null && !"com.fenlerel.msdict.intent.action.REMOVE_ADS".equals(intent)) 
			return PopupType.None;
		
		// Full or activated versions get nothing until billing is ready.
		if (MSDictApp.isFullVersion(context) || MSDictApp.isActivated(context)) {
			if (!Billing.isReady(context))
				return PopupType.None;
		}
		
		PopupType result = PopupType.None;
		String order = AppConfig.getRemoveAdsMode();
		DictionaryManager dm = DictionaryManager.getInstance(context);
		boolean isOfflineAvailable = dm.isOfflineAvailable();
		// Remove-ads wins when enabled for mode "all", or for mode "freemium" with offline data
		// available, and never for the pro version; the app offer and then upgrade follow as
		// fallbacks.
		if (AppConfig.isRemoveAdsEnabled() && ("all".equals(order) || (isOfflineAvailable && "freemium".equals(order))) &&	!ProVersionCheck.isProVersion(context))
			result = PopupType.RemoveAds;
		else if (AppConfig.isOfferAppEnabled() && BuyScreenHelper.isBuyScreenShown(context) && OfferStore.isCurrentInstalled(context))
			result = PopupType.OfferApp;			
		else if (AppConfig.isGoPremiumEnabled())
			result = PopupType.GoPremium;
		return result;
	}
	
	private static PopupType tryGetPopup(Context context, String intent) {
		PopupType result = PopupType.None;
				
		// Since shouldShowLicenseAgreement already requires isArticleSearchReady, this gate comes
		// down to that readiness check.
		if (canShowPopup(context))
			result = computePopup(context, intent);
		
		// Recording any result means this path returns at most one non-None popup per process.
		if (result != PopupType.None)
			popupShown = true;
		
		return result;
	}
	
	private static boolean canShowPopup(Context context) {
		boolean canShow = shouldShowLicenseAgreement(context);
		if (!canShow)
			canShow = isArticleSearchReady(context);
		return canShow;
	}

	public static PopupType getCurrentActionPopup(Context context) {
		return getActionPopup(context);
	}
	
	public static PopupType getNextPopup(Context context) {		
		final String POPUP_PROPERTIES = "popup_on_article";
		final String POPUP_COUNT = "index-popup";
		// Both syncs run before the queue is built or used, so a flip in ads or a new day is
		// already applied to this selection.
		updateAdState(context);
		checkInstallDayChanged(context);
		
		PopupType pType = PopupType.None;
		
		if (popupQueue == null)
			reloadPopupQueue(context);
		
		// Upgrade and download prompts bypass the queue, its counters and the rotation.
		if (shouldShowGoPremium(context)) {
				pType = PopupType.GoPremium;			
		}
		else if (shouldShowDownloadPrompt(context)){
				pType = PopupType.Download;
				downloadPromptShown = true;
		}
		else if (!popupQueue.isEmpty() && isPopupAllowed(context)){
			final SharedPreferences prefs = context.getSharedPreferences(POPUP_PROPERTIES, 0);
			final SharedPreferences.Editor editor = prefs.edit();
			// The count read here is the one tested; it is incremented on every pass through this
			// branch, due or not. For example, a stored 5 is tested and 6 is saved.
			final int popupCount = prefs.getInt(POPUP_COUNT , 0);
			final int incrementalPopupCount = popupCount + 1; 
			pType = selectPopup (context, popupCount);
			
			// Rating replaces any due selection when enabled, whatever type the queue chose.
			if (pType != PopupType.None && isRateEnabled(context))
				pType = PopupType.Rate;
			
			// An interstitial can replace the upgrade only after the rating check, so Rate takes
			// precedence.
			if (pType == PopupType.GoPremium && AppConfig.isInterstitialForPremium())
				pType = PopupType.Interstitial;

			editor.putInt(POPUP_COUNT, incrementalPopupCount);
			editor.commit();
		}
		return pType;
	}
	
	/**
	 * Candidate order here does not matter, since orderPopups rearranges the list. GoPremium is
	 * the only candidate kept in free and lite editions.
	 */
	public static ArrayList<PopupEntry> getAvailablePopups(Context context) {
		ArrayList<PopupEntry> popupsList = new ArrayList<>();
		
		PopupEntry popup = PopupEntry.createPopup(PopupType.Download);
		if (isPopupEnabled(popup)) {
			if(!MSDictApp.isFreeEdition(context) && !MSDictApp.isLiteEdition(context))
				popupsList.add(popup);
		}
		
		popup = PopupEntry.createPopup(PopupType.GoPremium);
		if (isPopupEnabled(popup)) {
			popupsList.add(popup);
		}
		
		popup = PopupEntry.createPopup (PopupType.Interstitial);
		if (isPopupEnabled(popup)) {
			if (!MSDictApp.isFreeEdition(context) && !MSDictApp.isLiteEdition(context))
				popupsList.add(popup);			
		}
		
		popup = PopupEntry.createPopup (PopupType.LicenseAgreement);
		if (isPopupEnabled(popup)) {
			if (!MSDictApp.isFreeEdition(context) && !MSDictApp.isLiteEdition(context))
				popupsList.add(popup);			
		}
		
		popup = PopupEntry.createPopup (PopupType.OfferApp);
		if (isPopupEnabled(popup)) {
			if (!MSDictApp.isFreeEdition(context) && !MSDictApp.isLiteEdition(context))
				popupsList.add(popup);
		}
		
		popup = PopupEntry.createPopup (PopupType.Rate);
		if (isPopupEnabled(popup)) {
			if (!MSDictApp.isFreeEdition(context) && !MSDictApp.isLiteEdition(context))
				popupsList.add(popup);
		}
		
		popup = PopupEntry.createPopup (PopupType.RemoveAds);
		if (isPopupEnabled(popup)) {
			if (!MSDictApp.isFreeEdition(context) && !MSDictApp.isLiteEdition(context))
				popupsList.add(popup);
		}
		
		return popupsList;
	}

	private static boolean isPopupEnabled(PopupEntry pop) {
		// An entry qualifies if it heads the order, even with threshold 0, or if its threshold is
		// nonzero. For example, a non-first type with threshold 0 is dropped.
		boolean isRegularType = pop != null && pop.threshold != 0 && !isFirstInOrder(pop);
		boolean isZeroType = pop != null && isFirstInOrder(pop);
		return isRegularType || isZeroType;
	}

	/**
	 * Behaves the same as getPopupForIntent.
	 */
	public static PopupType getPopupForIntentAction(Context context, String intent) {
		return tryGetPopup (context, intent);
	}
	
}
