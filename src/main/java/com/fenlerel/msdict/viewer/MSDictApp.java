package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateService;

/**
 * The application. Its static queries answer what the app is (edition, dictionary and theme from
 * the settings file), what the user has (premium, subscription, licence and trial state), where
 * its preferences are, and whether tap-to-translate runs.
 */
public class MSDictApp extends Application {

    /** Set in development builds that still carry the placeholder app name: stricter checks, more logging. */
    public static boolean isPlaceholderAppName = false;

    /** The activity that shows the app's views (MainActivity), told what they do. */
    public interface ViewHost {
        void onArticleOpened(String url);

        void onDictionaryStateChanged();

        void onOfferAvailable();
    }

    /** An activity that takes a fragment's result, e.g. the link of a chosen entry. */
    public interface FragmentCallback {
        void onFragmentResult(Fragment fragment, String result);
    }

    /** Told when the app has finished initialising. */
    public interface InitListener {
        void onInitialized();
    }

    private static final String SYMBOL_FONT = "fonts/MSANDRSYM.ttf";

    private static MSDictApp instance;
    // Held by the application object, so it starts at 0 with each new process (and each test).
    private int resumedActivities;
    private static Typeface typeface;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity starts; static queries that read instance give null or false
        // until then.
        instance = this;
    }

    public static Context asContext(Activity activity) {
        // Returns the activity itself, since an Activity is a Context.
        return activity;
    }

    // Preferences

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getBookmarkPreferences(Context context) {
        // A file separate from the default preferences; getBookmarkPrefs returns the same one.
        return context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getBookmarkPrefs(Context context) {
        return getBookmarkPreferences(context);
    }

    public static SharedPreferences getHistoryPrefs(Context context) {
        // History has its own file, apart from bookmarks and settings.
        return context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public static String getReferrer(Context context) {
        // Null when no referrer has been stored.
        return getPreferences(context).getString("referrer", null);
    }

    public static String getLastOpenDictionary(Context context) {
        // "" when no dictionary has been opened yet.
        return getPreferences(context).getString("LastOpenDict", "");
    }

    /** A storage root the user chose for the dictionary data; null for the default place. */
    public static String getStoragePath() {
        // Also null before onCreate has set the instance.
        return instance != null ? getPreferences(instance).getString("storage_path", null) : null;
    }

    // Dictionary

    /** The dictionary's name (its publisher's), e.g. "collins"; "" when the settings name none. */
    public static String getDictionaryName(Context context) {
        String name = AppConfig.getString("dictionary");
        return name != null ? name : "";
    }

    /** The prefix of the app's dictionary keys: the package name. */
    public static String getDictionaryPrefix(Context context) {
        return context.getPackageName();
    }

    public static String getDictionaryTitle(Context context) {
        String title = DictionaryManager.getInstance(context).getCurrentTitle();
        // Falls back to the app name when the current dictionary has no title.
        return title != null ? title : getDisplayTitle(context);
    }

    public static String getDisplayTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    /** The typeface of the dictionary's symbols; the default one when the font is missing. */
    public static synchronized Typeface getTypeface(Context context) {
        // Loaded once and cached; a failed load caches the default typeface, so it is not retried.
        // Synchronized so concurrent first calls create it only once.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), SYMBOL_FONT);
            }
            catch (RuntimeException e) {
                typeface = Typeface.DEFAULT;
            }
        }
        return typeface;
    }

    private static boolean isDictionary(Context context, String name) {
        // Exact, case-sensitive match; with no dictionary set the name is "" and every check below
        // fails.
        return name.equals(getDictionaryName(context));
    }

    public static boolean isWordNet(Context context) {
        return isDictionary(context, "wordnet");
    }

    public static boolean isThesaurus(Context context) {
        return isDictionary(context, "thesaurus");
    }

    public static boolean isMcGrawHill(Context context) {
        return isDictionary(context, "mcgraw-hill");
    }

    public static boolean isHindiDictionary(Context context) {
        return isDictionary(context, "hindi");
    }

    public static boolean isCollinsFreemium(Context context) {
        return isDictionary(context, "collins") && isFreeEdition(context);
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return isDictionary(context, "american-heritage") && isPlusEdition(context);
    }

    // Edition: the settings' "edition" list, e.g. "free-lite-market"

    private static boolean isEdition(Context context, String flag) {
        String edition = AppConfig.getString("edition");
        if (edition == null)
            return false;
        // Whole tokens only: in "free-lite-market", "free" and "lite" match but "fre" and "full"
        // do not; no setting means no flag.
        for (String name : edition.split("-"))
            if (name.equals(flag))
                return true;
        return false;
    }

    public static boolean isFreeEdition(Context context) {
        return isEdition(context, "free");
    }

    public static boolean isLiteEdition(Context context) {
        return isEdition(context, "lite");
    }

    public static boolean isFullEdition(Context context) {
        return isEdition(context, "full");
    }

    public static boolean isPlusEdition(Context context) {
        return isEdition(context, "plus");
    }

    public static boolean isPromoEdition(Context context) {
        return isEdition(context, "promo");
    }

    public static boolean isStoreEdition(Context context) {
        return isEdition(context, "store");
    }

    public static boolean isMarketEdition(Context context) {
        return isEdition(context, "market");
    }

    public static boolean isLicensedEdition(Context context) {
        return isEdition(context, "licensed");
    }

    public static boolean isRestrictedEdition(Context context) {
        return isEdition(context, "restricted");
    }

    public static boolean isSubscriptionEdition(Context context) {
        return isEdition(context, "subscription");
    }

    // Edition theme: the settings' "edition_theme"

    private static boolean isEditionTheme(Context context, String theme) {
        // Called on the constant, so an unset theme matches none instead of throwing.
        return theme.equals(AppConfig.getString("edition_theme"));
    }

    public static boolean isBlueLightEdition(Context context) {
        return isEditionTheme(context, "blue-light");
    }

    public static boolean isBlueDarkEdition(Context context) {
        return isEditionTheme(context, "blue-dark");
    }

    public static boolean isOrangeEdition(Context context) {
        return isEditionTheme(context, "orange");
    }

    public static boolean isRedEdition(Context context) {
        return isEditionTheme(context, "red");
    }

    public static boolean isAltBlueLightEdition(Context context) {
        return isEditionTheme(context, "alt-blue-light");
    }

    public static boolean isAltOrangeEdition(Context context) {
        return isEditionTheme(context, "alt-orange");
    }

    public static boolean isAltRedEdition(Context context) {
        return isEditionTheme(context, "alt-red");
    }

    // Features the settings turn on

    private static boolean isSet(String key) {
        // True only for "true" in any letter case; an unset or other value gives false.
        return Boolean.parseBoolean(AppConfig.getString(key));
    }

    public static boolean isRedeemEnabled(Context context) {
        return isSet("redeem_enabled");
    }

    public static boolean isConnectionCheckEnabled(Context context) {
        return isSet("connection_check_enabled");
    }

    public static boolean isAudioSupported(Context context) {
        return isSet("audio_supported");
    }

    public static boolean isAudioHidden(Context context) {
        return isSet("audio_hidden");
    }

    public static boolean isTranslatorCompatible(Context context) {
        return isSet("translator_compatible");
    }

    public static boolean isTranslatorPromoAllowed(Context context) {
        return isSet("translator_promo_allowed");
    }

    public static boolean isHindiPromoAllowed(Context context) {
        return isSet("hindi_promo_allowed");
    }

    /** Rating goes through the store page, so it needs one. */
    public static boolean isRatingAvailable() {
        // False before onCreate and when no store URL is configured.
        return instance != null && AppConfig.getStoreUrl(instance) != null;
    }

    // Purchases (the billing code reads the same "isPremium" and "isSubscribed" preferences)

    public static void setPremium(boolean premium, Context context) {
        // commit() writes synchronously, so the value is stored before the method returns.
        getPreferences(context).edit().putBoolean("isPremium", premium).commit();
    }

    public static boolean isPremium(Context context) {
        return getPreferences(context).getBoolean("isPremium", false);
    }

    public static boolean hasPremium(Context context) {
        // Alias of isPremium; both read the same preference.
        return isPremium(context);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        getPreferences(context).edit().putBoolean("isSubscribed", subscribed).commit();
    }

    public static boolean isSubscribed(Context context) {
        return getPreferences(context).getBoolean("isSubscribed", false);
    }

    public static boolean isSubscriber(Context context) {
        // Alias of isSubscribed, as is hasSubscription.
        return isSubscribed(context);
    }

    public static boolean hasSubscription(Context context) {
        return isSubscribed(context);
    }

    // Licence and trial

    /** The licence is activated (by key or store). */
    public static boolean isActivated(Context context) {
        TrialManager trialManager = TrialManager.getInstance();
        // No TrialManager instance yet means not activated.
        return trialManager != null && trialManager.isActivated();
    }

    /** An activated licence or a premium purchase. */
    public static boolean isRegistered(Context context) {
        return isActivated(context) || isPremium(context);
    }

    /** A registration sent and not yet confirmed. */
    public static boolean isUpgradePending(Context context) {
        TrialManager trialManager = TrialManager.getInstance();
        return trialManager != null && trialManager.getSerialIfPending() != null;
    }

    public static boolean isFullVersion(Context context) {
        return isFullEdition(context) || isRegistered(context) || isSubscribed(context);
    }

    /**
     * Full version, trial and lite are exclusive: a build that is not full is lite when its
     * edition says so and a trial otherwise.
     */
    public static boolean isTrialVersion(Context context) {
        return !isFullVersion(context) && !isLiteEdition(context);
    }

    public static boolean isLiteVersion(Context context) {
        return !isFullVersion(context) && isLiteEdition(context);
    }

    /** An unlocked build: the settings' edition says "unlocked" (a kind of build, like "full"). */
    public static boolean isUnlocked(Context context) {
        return isEdition(context, "unlocked");
    }

    public static boolean hasAudio(Context context) {
        // Audio follows the full version, not the audio_supported setting.
        return isFullVersion(context);
    }

    /** The whole dictionary is on the device. */
    public static boolean hasFullDictionary(Context context) {
        // Asks the DictionaryManager on each call; nothing is cached here.
        return DictionaryManager.getInstance(context).isOfflineAvailable();
    }

    /** The user said not to be asked again to download the dictionary. */
    public static boolean isDownloadDeclined(Context context) {
        // The key's spelling must match the place where the choice is written.
        return getPreferences(context).getBoolean("suppres-download-prompt", false);
    }

    // Foreground

    public static void onActivityResumed() {
        // Requires onCreate to have run; each resumed activity must call onActivityPaused once
        // when it pauses.
        instance.resumedActivities++;
    }

    public static void onActivityPaused() {
        // Never goes below 0, so an unmatched pause cannot hide a later resume.
        if (instance.resumedActivities > 0)
            instance.resumedActivities--;
    }

    public static boolean isAppInForeground() {
        // False before onCreate; true while at least one activity is resumed.
        return instance != null && instance.resumedActivities > 0;
    }

    // Tap-to-translate: TapToTranslateService starts and stops TTTService.

    public static void startTapToTranslate(Context context) {
        TapToTranslateService.start(context);
    }

    public static void stopTapToTranslateService(Context context) {
        TapToTranslateService.stop(context);
    }

    public static void updateTapToTranslateState(Context context) {
        TapToTranslateService.update(context);
    }
}
