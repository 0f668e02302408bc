/*
 * Turns attributes of an activity's theme into drawables and colors for the home screen, drawer,
 * article view and purchase buttons. Most getters pass a fixed attribute id to resolveDrawable or
 * resolveColor, which look the attribute up in the activity's theme and load the resource it
 * references. Button backgrounds are GradientDrawables: createStateDrawable pairs a normal and a
 * pressed color in a StateListDrawable, while getRippleButton wraps one rounded color in a
 * RippleDrawable through RippleFactory. A null activity yields a null drawable, a 0 or transparent
 * color, or a plain GradientDrawable, depending on the helper used.
 */
package com.fenlerel.msdict.viewer.drawables;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.R.attr;

import java.util.Arrays;

/**
 * Builds drawables and colors resolved from attributes of the activity's current theme.
 */
public class ThemeDrawables {

    /**
     * Like every getter built on resolveDrawable, this returns null when activity is null.
     */
    public static Drawable getAudioIcon(Activity activity) {
        return resolveDrawable(activity, attr.home_audio_icon);
    }

    /**
     * Uses 5dp corners, and the second color shows only while the view is pressed.
     */
    public static StateListDrawable getBuyButton(Activity activity) {
        return createPressedButton(activity, attr.color_buy_button, attr.color_buy_button_pressed);
    }

    public static Drawable getBuyTickIcon(Activity activity) {
        return resolveDrawable(activity, attr.buy_tick);
    }

    /**
     * Colors from resolveColor come back as 0 when activity is null.
     */
    public static int getArticleFontSeekColor(Activity activity) {
        return resolveColor(activity, attr.color_article_font_seek);
    }

    public static int getDrawerTextColor(Activity activity) {
        return resolveColor(activity, attr.color_drawer_text);
    }

    public static int getDrawerTextSelectedColor(Activity activity) {
        return resolveColor(activity, attr.color_drawer_text_selected);
    }

    /**
     * The id selects one pair of drawer images. The selected image is added before the empty state
     * set, because that set matches every state and StateListDrawable uses the first matching
     * entry. An id with no case returns a StateListDrawable with no entries.
     */
    public static StateListDrawable getDrawerIcon(Activity activity, int id) {
        StateListDrawable icon = new StateListDrawable();
        switch (id) {
            case 100:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_home_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_home));
                break;
            case 101:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_dictionary_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_dictionary));
                break;
            case 102:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_special_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_special));
                break;
            case 104:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_go_premium_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_go_premium));
                break;
            case 301:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_wotd_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_wotd));
                break;
            case 201:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_recent_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_recent));
                break;
            case 202:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_favorites_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_favorites));
                break;
            case 501:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_settings_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_settings));
                break;
            case 502:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_help_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_help));
                break;
            case 503:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_about_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_about));
                break;
            case 402:
                icon.addState(
                        new int[]{android.R.attr.state_selected},
                        resolveDrawable(activity, attr.drawer_invite_active));
                icon.addState(
                        new int[]{},
                        resolveDrawable(activity, attr.drawer_invite));
                break;
            default:
                break;
        }
        return icon;
    }

    public static Drawable getHomeTrialIcon(Activity activity) {
        Resources resources = activity.getResources();
        // Loads a fixed drawable resource instead of a theme attribute, so the theme does not
        // change it and a null activity throws.
        return resources.getDrawable(R.drawable.home_trial_card);
    }

    /**
     * A view in the enabled state shows the active image, and any other state falls through to the
     * inactive one.
     */
    public static StateListDrawable getLeftTabBackground(Activity activity) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[]{android.R.attr.state_enabled},
                resolveDrawable(activity, attr.left_active));
        drawable.addState(
                new int[]{},
                resolveDrawable(activity, attr.left_inactive));
        return drawable;
    }

    public static Drawable getOfflineIcon(Activity activity) {
        return resolveDrawable(activity, attr.home_offline_icon);
    }

    public static int getPremiumButtonTextColor(Activity activity) {
        return resolveColor(activity, attr.color_home_premium_button_text);
    }

    public static int getOfflineButtonTextColor(Activity activity) {
        return resolveColor(activity, attr.color_home_offline_button_text);
    }

    public static int getAudioButtonTextColor(Activity activity) {
        return resolveColor(activity, attr.color_home_audio_button_text);
    }

    public static int getThesaurusButtonTextColor(Activity activity) {
        return resolveColor(activity, attr.color_home_audio_button_text);
    }

    public static int getWordsTextColor(Activity activity) {
        return resolveColor(activity, attr.color_home_words_text);
    }

    public static Drawable getPremiumIcon(Activity activity) {
        return resolveDrawable(activity, attr.home_premium_icon);
    }

    public static Drawable getRemoveAdsIcon(Activity activity) {
        return resolveDrawable(activity, attr.home_remove_ads_icon);
    }

    public static int getRemoveAdsButtonTextColor(Activity activity) {
        return resolveColor(activity, attr.color_home_remove_ads_button_text);
    }

    public static Drawable getArticleStarActive(Activity activity) {
        return resolveDrawable(activity, attr.article_star_active);
    }

    /**
     * Applies the same enabled and inactive rule as the left tab, using the right-side images.
     */
    public static StateListDrawable getRightTabBackground(Activity activity) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(
                new int[]{android.R.attr.state_enabled},
                resolveDrawable(activity, attr.right_active));
        drawable.addState(
                new int[]{},
                resolveDrawable(activity, attr.right_inactive));
        return drawable;
    }

    public static Drawable getSearchIcon(Activity activity) {
        return resolveDrawable(activity, attr.search);
    }

    public static Drawable getArticleTextActive(Activity activity) {
        return resolveDrawable(activity, attr.article_text_active);
    }

    public static Drawable getThesaurusIcon(Activity activity) {
        return resolveDrawable(activity, attr.home_thesaurus_icon);
    }

    /**
     * A corner radius of 0 gives square corners, unlike the 5dp of createPressedButton.
     */
    public static StateListDrawable getOxfordDictionaryButton(Activity activity) {
        return createButtonBackground(activity, attr.color_oxford_dictionary, attr.color_oxford_dictionary_pressed);
    }

    public static StateListDrawable getOxfordMoreDictionariesButton(Activity activity) {
        return createButtonBackground(activity, attr.color_oxford_more_dictionaries, attr.color_oxford_more_dictionaries_pressed);
    }

    /**
     * The home-screen button backgrounds share getRippleButton's 2dp rounded fill under a light
     * gray ripple.
     */
    public static Drawable getAudioButtonBackground(Activity activity) {
        return getRippleButton(activity, attr.color_home_audio_button);
    }

    public static Drawable getOfflineButtonBackground(Activity activity) {
        return getRippleButton(activity, attr.color_home_offline_button);
    }

    public static Drawable getPremiumButtonBackground(Activity activity) {
        return getRippleButton(activity, attr.color_home_premium_button);
    }

    public static Drawable getRemoveAdsButtonBackground(Activity activity) {
        return getRippleButton(activity, attr.color_home_remove_ads_button);
    }

    public static Drawable getThesaurusButtonBackground(Activity activity) {
        return getRippleButton(activity, attr.color_home_audio_button);
    }

    /**
     * Same 5dp pressed-state shape as the regular buy button, using the promo color pair.
     */
    public static StateListDrawable getPromoBuyButton(Activity activity) {
        return createPressedButton(activity, attr.color_buy_button_promo, attr.color_buy_button_promo_pressed);
    }

    /**
     * id is a color attribute, and the content is a fill of that theme color rounded by 2dp.
     */
    public static Drawable getRippleButton(Activity activity, int id) {
        return RippleFactory.wrapWithRipple(id, createRoundedDrawable(activity, id, 2));
    }

    /**
     * The corner radius is in dp. With a null activity an unrounded, uncolored GradientDrawable is
     * returned rather than null.
     */
    public static Drawable createRoundedDrawable(Activity activity, int backgroundColor, int cornerRadius) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        if (activity != null) {
            gradientDrawable.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));
            gradientDrawable.setColor(resolveColor(activity, backgroundColor));
        }
        return gradientDrawable;
    }

    public static Drawable getArticleStarInactive(Activity activity) {
        return resolveDrawable(activity, attr.article_star_inactive);
    }

    public static Drawable getArticleStarInactiveWotd(Activity activity) {
        return resolveDrawable(activity, attr.article_star_inactive_wotd);
    }

    /**
     * Reads tv.data directly instead of loading a color resource by id. A null activity gives
     * Color.TRANSPARENT.
     */
    public static int getRecentTextColor(Activity activity) {
        int recentColor = Color.TRANSPARENT;
        if (activity != null) {
            TypedValue recentColorTv = new TypedValue();
            activity.getTheme().resolveAttribute(attr.color_text_recent, recentColorTv, true);
            recentColor = recentColorTv.data;
        }
        return recentColor;
    }

    public static Drawable getArticleTextInactive(Activity activity) {
        return resolveDrawable(activity, attr.article_text_inactive);
    }

    /**
     * resolveAttribute with resolveRefs set follows references, so tv.resourceId names the final
     * drawable resource. A null activity gives null, which callers pass on unchanged.
     */
    private static Drawable resolveDrawable(Activity activity, int attrId) {
        Drawable d = null;
        if (activity != null) {
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(attrId, tv, true);
            Resources resources = activity.getResources();
            d = resources.getDrawable(tv.resourceId);
        }
        return d;
    }

    public static StateListDrawable createButtonBackground(Activity activity, int normalBg, int pressedBg) {
        return createStateDrawable(activity, normalBg, pressedBg, 0);
    }

    public static StateListDrawable createPressedButton(Activity activity, int normalBg, int pressedBg) {
        return createStateDrawable(activity, normalBg, pressedBg, 5);
    }

    /**
     * cornerRadius is in dp, converted by DisplayUtils.dpToPx for both states. Returns null when
     * activity is null, unlike createRoundedDrawable, which still returns a drawable.
     */
    public static StateListDrawable createStateDrawable(Activity activity, int normalBg, int pressedBg, int cornerRadius) {
        StateListDrawable backgroundDrawable = null;
        if (activity != null) {
            GradientDrawable defaultDrawable = new GradientDrawable();
            GradientDrawable pressedDrawable = new GradientDrawable();
            defaultDrawable.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));
            pressedDrawable.setCornerRadius(DisplayUtils.dpToPx(cornerRadius));
            defaultDrawable.setColor(resolveColor(activity, normalBg));
            pressedDrawable.setColor(resolveColor(activity, pressedBg));

            backgroundDrawable = new StateListDrawable();
            // The pressed entry must come before the empty state set; in the reverse order the
            // catch-all would match first and the pressed color would never show.
            backgroundDrawable.addState(
                    new int[]{android.R.attr.state_pressed},
                    pressedDrawable);
            backgroundDrawable.addState(
                    new int[]{},
                    defaultDrawable);
        }
        return backgroundDrawable;
    }

    /**
     * getColor receives tv.resourceId rather than tv.data, so the attribute must resolve to a
     * color resource id.
     */
    private static int resolveColor(Activity activity, int id) {
        int color = 0;
        if (activity != null) {
            TypedValue tv = new TypedValue();
            activity.getTheme().resolveAttribute(id, tv, true);
            Resources resources = activity.getResources();
            color = resources.getColor(tv.resourceId);
        }
        return color;
    }

    /**
     * The ripple itself is always light gray, and the argument only feeds the mask.
     */
    public static class RippleFactory {
        public static Drawable wrapWithRipple(int rippleColor, Drawable content) {
            ColorStateList rippleColorStates = ColorStateList.valueOf(Color.LTGRAY);
            return new RippleDrawable(rippleColorStates, content, createRoundRectMask(rippleColor));
        }

        /**
         * RoundRectShape takes eight radii, an x and y pair for each of the four corners, all set
         * here to 3. They are in pixels, with no dp conversion. The mask confines the ripple to
         * that rounded rectangle.
         */
        private static Drawable createRoundRectMask(int color) {
            float[] corners = new float[8];
            Arrays.fill(corners, 3);
            RoundRectShape roundRectShape = new RoundRectShape(corners, null, null);
            ShapeDrawable roundRectDrawable = new ShapeDrawable(roundRectShape);
            roundRectDrawable.getPaint().setColor(color);
            return roundRectDrawable;
        }
    }

}
