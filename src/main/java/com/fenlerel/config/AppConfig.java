/*
 * Serves the app's settings through typed static getters over one shared Properties object. That
 * object is read lazily in settings() on first use, or again through load(), which replaces it
 * only when a read succeeds. Every getter goes through getString, which trims values and turns
 * blank ones into null, so the int, boolean and default-value getters all follow that rule.
 * Purchase simulation is the one answer not taken from the file.
 */
package com.fenlerel.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings: popup order and thresholds, ad and promo-card orders, promotion settings,
 * payment methods, offer periods, links and card toggles. They are read from the properties file
 * app_config.properties that ships with the app (a Java resource at the root of the class path),
 * on first use or by load(). A value missing from the file reads as null, false or 0.
 */
public class AppConfig {

    /**
     * Found through the class loader, so a file absent from the class path reads as a failed read,
     * not an exception.
     */
    static final String SETTINGS_FILE = "app_config.properties";

    /**
     * Null until the first read. It is written only while holding the class lock, the same lock
     * that the synchronized settings() takes.
     */
    private static Properties settings;

    /**
     * Reads the settings file again and tells the listener whether it could; the values read
     * before stay in place when it cannot.
     */
    public static void load(ConfigListener listener) {
        // The file is read outside the lock; only the assignment takes it.
        Properties read = readSettings();
        if (read != null) {
            synchronized (AppConfig.class) {
                settings = read;
            }
        }
        // A null listener still gets the reload; only the report is skipped.
        if (listener != null) {
            if (read != null)
                listener.onLoaded();
            else
                listener.onFailed();
        }
    }

    private static Properties readSettings() {
        // A missing resource gives null, which callers treat like a read error.
        InputStream in = AppConfig.class.getClassLoader().getResourceAsStream(SETTINGS_FILE);
        if (in == null)
            return null;
        try {
            Properties read = new Properties();
            read.load(in);
            return read;
        }
        catch (IOException e) {
            // On a read error the partly filled Properties is dropped rather than returned.
            return null;
        }
        finally {
            // Closing in finally releases the stream on both paths; a close error changes nothing,
            // since the result is already decided.
            try {
                in.close();
            }
            catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static synchronized Properties settings() {
        // On first use a failed read becomes an empty Properties, so later calls do not retry the
        // file and every lookup gives null; only load() reads again.
        if (settings == null) {
            settings = readSettings();
            if (settings == null)
                settings = new Properties();
        }
        return settings;
    }

    /** The named setting, or null when the file has no value for it. */
    public static String getString(String key) {
        String value = settings().getProperty(key);
        // Because of the trim, "  " reads as null and " 5 " as "5", which getInt can then parse.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static String getString(String key, String defaultValue) {
        // A blank value also falls back to the default, not only a missing one.
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    private static int getInt(String key) {
        String value = getString(key);
        if (value == null)
            return 0;
        try {
            // A missing or non-numeric value gives 0. For example, "12" gives 12, but "12.5" gives
            // 0, the same as an unset threshold.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean getBoolean(String key) {
        // Only "true", in any letter case, gives true; null, blank, "yes" or "1" all give false.
        return Boolean.parseBoolean(getString(key));
    }

    /** A link setting holding %s gets the app's package name there. */
    private static String getPackageLink(String key, Context context) {
        String link = getString(key);
        // Every %s gets the package name; for example, "id=%s" with package a.b becomes "id=a.b".
        // Any other % sequence in the link is also read as a format specifier. The context is used
        // only when %s is present.
        return link != null && link.contains("%s") ? String.format(link, context.getPackageName()) : link;
    }

    // Purchase simulation is granted by the signed config provider only.
    public static boolean isSimulatedPurchase(Context context) {
        return DictConfigProvider.isSimulatedPurchase(context);
    }

    public static boolean isSimulationEnabled(Context context) {
        // Gives the same answer as isSimulatedPurchase.
        return isSimulatedPurchase(context);
    }

    // Commercial popups

    public static String getPopupOrder() {
        return getString("popup_order");
    }

    public static int getFirstPopupThreshold() {
        return getInt("first_popup_threshold");
    }

    public static int getLicenseAgreementThreshold() {
        return getInt("license_agreement_threshold");
    }

    public static int getGoPremiumThreshold() {
        return getInt("go_premium_threshold");
    }

    public static int getInterstitialThreshold() {
        return getInt("interstitial_threshold");
    }

    public static int getOfferAppThreshold() {
        return getInt("offer_app_threshold");
    }

    public static int getRemoveAdsThreshold() {
        return getInt("remove_ads_threshold");
    }

    public static int getDownloadThreshold() {
        return getInt("download_threshold");
    }

    public static int getRateThreshold() {
        return getInt("rate_threshold");
    }

    public static String getActionPopupType() {
        // The getters that take a default never return null: action_popup_type, lookup_help_mode,
        // promo_date and offer_list give "" when unset.
        return getString("action_popup_type", "");
    }

    public static String getRemoveAdsMode() {
        return getString("remove_ads_mode");
    }

    public static boolean isRemoveAdsEnabled() {
        return getBoolean("remove_ads_enabled");
    }

    public static boolean isOfferAppEnabled() {
        return getBoolean("offer_app_enabled");
    }

    public static boolean isGoPremiumEnabled() {
        return getBoolean("go_premium_enabled");
    }

    public static boolean isInterstitialForPremium() {
        return getBoolean("interstitial_for_premium");
    }

    public static boolean isRateEnabled() {
        return getBoolean("rate_enabled");
    }

    public static boolean canShowRate() {
        // Reads rate_dialog_enabled, a key separate from the rate_enabled that isRateEnabled
        // reads.
        return getBoolean("rate_dialog_enabled");
    }

    // Ads and cards

    public static boolean isMonetizationEnabled() {
        return getBoolean("monetization_enabled");
    }

    public static String getAdNetworkOrder() {
        // Reads the key banner_ad_order.
        return getString("banner_ad_order");
    }

    public static String getNativeAdOrder() {
        return getString("native_ad_order");
    }

    public static String getInterstitialAdOrder() {
        return getString("interstitial_ad_order");
    }

    public static String getPromoCardOrder() {
        return getString("promo_card_order");
    }

    public static int getNoAdsCount() {
        return getInt("no_ads_count");
    }

    public static boolean isRateCardEnabled() {
        return getBoolean("rate_card_enabled");
    }

    public static boolean isTranslatorCardEnabled() {
        return getBoolean("translator_card_enabled");
    }

    public static boolean isHindiCardEnabled() {
        return getBoolean("hindi_card_enabled");
    }

    public static boolean hasHomeToolbarMenu() {
        return getBoolean("home_toolbar_menu");
    }

    public static boolean hasHomeMenu() {
        return getBoolean("home_menu");
    }

    public static String getLookupHelpMode() {
        return getString("lookup_help_mode", "");
    }

    public static boolean isUpdateCheckEnabled() {
        return getBoolean("update_check_enabled");
    }

    public static String getDictionaryOverride() {
        return getString("dictionary_override");
    }

    // Promotions

    public static boolean isPromoEnabled() {
        return getBoolean("promo_enabled");
    }

    public static String getPromoType() {
        return getString("promo_type");
    }

    public static String getPromoProductId() {
        return getString("promo_product_id");
    }

    /** The bulk promo day as year-month-day with a 1-based month, e.g. "2024-3-5". */
    public static String getPromoDate() {
        return getString("promo_date", "");
    }

    public static String getBulkPromoTitle() {
        return getString("bulk_promo_title");
    }

    public static String getBulkPromoText() {
        return getString("bulk_promo_text");
    }

    public static String getBulkPromoImageUrl() {
        return getString("bulk_promo_image_url");
    }

    public static String getBulkPromoPage() {
        return getString("bulk_promo_page");
    }

    public static String getBulkNotificationUrl() {
        return getString("bulk_notification_url");
    }

    public static boolean isPersonalPromoEnabled() {
        return getBoolean("personal_promo_enabled");
    }

    /** Days between personal promos; a value that is no number throws NumberFormatException. */
    public static int getPersonalPromoInterval() {
        // The default is "", so an unset interval also throws NumberFormatException, not only a
        // value that is no number.
        return Integer.parseInt(getString("personal_promo_interval", ""));
    }

    public static String getPersonalPromoTitle() {
        return getString("personal_promo_title");
    }

    public static String getPersonalPromoText() {
        return getString("personal_promo_text");
    }

    // Purchases

    public static String getSubscriptionType() {
        // Unset gives "one-time".
        return getString("subscription_type", "one-time");
    }

    public static String getPaymentMethods() {
        return getString("payment_methods");
    }

    public static int getTimeoutMillis() {
        // Unset or unreadable gives 0.
        return getInt("payment_timeout_millis");
    }

    // Partner app offers

    public static String getOfferList() {
        return getString("offer_list", "");
    }

    public static int getFileCommanderPeriod() {
        return getInt("offer_period_file_commander");
    }

    public static int getOfficePeriod() {
        return getInt("offer_period_office");
    }

    public static int getQuickPdfPeriod() {
        return getInt("offer_period_quick_pdf");
    }

    public static int getTranslatorPeriod() {
        return getInt("offer_period_translator");
    }

    public static int getMediaPeriod() {
        return getInt("offer_period_media");
    }

    // Links

    public static String getStoreUrl(Context context) {
        // The package name is placed into the link as getPackageLink describes; share_link below
        // works the same way.
        return getPackageLink("store_url", context);
    }

    public static String getShareLink(Context context) {
        return getPackageLink("share_link", context);
    }

    public static String getInviteLink() {
        return getString("invite_link");
    }

    public static String getInviteUrl() {
        return getString("invite_url");
    }
}
