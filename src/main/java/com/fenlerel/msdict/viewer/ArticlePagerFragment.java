/*
 * Hosts a swipeable pager of article pages built from a list of urls, and keeps the toolbar,
 * title, audio button, draggable share button, font-size popup and promo card in step with
 * whichever page is current. onCreate takes the url list and starting position from the arguments
 * or from saved state; onCreateView wires the views and the adapter, then reports the first
 * article once. Whenever the pager sets a new primary item, the adapter points this fragment's
 * listeners at that page and pulls its title and sound url, and a page that lacks them reports
 * later through onTitle and onSoundUrl. The preference "circle_share" decides whether the share
 * button shows, and flinging it or dropping it off-screen turns that preference off.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.config.AppConfig;
import com.fenlerel.CommercialPopupManager;
import com.fenlerel.monetization.PromoCardManager;
import com.fenlerel.monetization.PromoCardView;
import com.fenlerel.msdict.link.ArticleLink;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.msdict.viewer.html.HtmlText;

import java.util.ArrayList;

public class ArticlePagerFragment extends BaseListFragment implements View.OnClickListener, ViewPager.OnPageChangeListener, ArticleFragment.ActionModeStarter, ArticleFragment.ArticleCore.ArticleListener, ArticleFragment.FontSizeListener, ArticleFragment.ProgressListener, ArticleFragment.SoundUrlListener {

    /**
     * Static, so every instance shares it; opening the font-size popup sets it true and the
     * popup's dismiss listener sets it false, and the options menu is rebuilt after each change.
     */
    public static boolean popupVisible;
    /**
     * Page index from the most recent onPageScrolled call, -1 before the first one.
     */
    protected int lastPage = -1;
    /**
     * Index into urls of the selected page. onCreate sets -1 when the arguments carry none, and
     * onPageSelected compares against it, so selecting the same page again does nothing.
     */
    protected int position;
    protected ArrayList<String> urls;
    /**
     * Url of the selected page, kept in step with position by onPageSelected and saved with it in
     * onSaveInstanceState.
     */
    protected String url;
    protected Toolbar toolbar;
    protected ProgressBar audioProgress;
    protected ImageView audioButton;
    protected TextView swipeHint;
    protected PromoCardView promoCard;
    protected FloatingActionButton shareButton;
    protected TextView titleView;
    protected TitleListener titleListener;
    protected PopupWindow fontSizePopup;
    protected ArticleFragmentAdapter adapter;
    /**
     * True only after a fresh creation with no saved state. onCreateView then reports the first
     * article and clears the flag, so a restored fragment does not report it again.
     */
    protected boolean pendingInitialSelect;
    protected ProgressBar loadProgress;
    protected ViewPager pager;
    /**
     * When true, the adapter passes the current url to titleListener each time the primary page
     * changes, so setTitleListener must be called before the pager first sets a primary item.
     */
    protected boolean recordHistory = true;
    protected PromoCardManager promoCardManager;
    /**
     * Holds the current page when it implements SeekBar.OnSeekBarChangeListener; the font-size
     * popup hands slider changes to it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    /**
     * With no source fragment, the showSwipe argument is false.
     */
    public static ArticlePagerFragment newInstance(ArrayList<String> urls, int position) {
        return newInstance(null, urls, position);
    }

    /**
     * showSwipe records whether the caller is a TocFragment, and onResume shows the swipe hint
     * only when it is false. A null source gives false.
     */
    public static ArticlePagerFragment newInstance(Fragment sourceFragment, ArrayList<String> urls, int position) {
        Bundle args = new Bundle();
        args.putStringArrayList("urls", urls);
        args.putInt("position", position);
        args.putBoolean("showSwipe", sourceFragment instanceof TocFragment);
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Lets the floating share button be dragged, flung away or tapped. A down event records the
     * start point and resets the velocity tracker, and each move drags the view. On up, a fling
     * faster than 2000 px/s on either axis turns the button off and animates it away; a drop
     * off-screen snaps it back and turns it off; a short press that never moved counts as a click.
     */
    private final class ShareButtonTouchListener implements View.OnTouchListener {

        private float downX;
        private float downY;
        private float deltaX;
        private float deltaY;
        private View button;
        private long downTime;
        private boolean pressed;
        private boolean moved;

        private float originX;
        private float originY;
        /**
         * Movement of more than 5 dp on either axis marks the gesture as a drag, and a drag is
         * never taken as a click on release.
         */
        private final float slop = DisplayUtils.dpToPx(5.0F);

        private VelocityTracker velocityTracker;

        private ShareButtonTouchListener(View button) {
            this.button = button;
        }

        /**
         * Checks the button's centre against the left, top and right screen edges, but checks its
         * bottom edge against the screen height. Example: a 100 px tall button at y 1850 on a 1920
         * px screen has its bottom at 1950 > 1920, so the result is true even though its centre at
         * 1900 is on screen.
         */
        private boolean isOutOfBounds() {
            Point point = DisplayUtils.getScreenSize(getActivity());
            int screenWidth = point.x;
            int screenHeight = point.y;
            int buttonX = (int) button.getX() + button.getWidth() / 2;
            int buttonY = (int) button.getY() + button.getHeight() / 2;
            return buttonX < 0 || buttonX > screenWidth || buttonY < 0
                    || button.getY() + button.getHeight() > screenHeight;
        }

        /**
         * Thresholds are in pixels per second, because the up handler computes velocity over 1000
         * ms.
         */
        private boolean isFastFling(float velocityX, float velocityY) {
            return Math.abs(velocityX) > 2000 || Math.abs(velocityY) > 2000;
        }

        /**
         * Returning true for every event makes this listener consume the whole gesture, so a click
         * happens only through the explicit performClick on release.
         */
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downTime = System.currentTimeMillis();
                    pressed = true;
                    moved = false;
                    downX = motionEvent.getX();
                    downY = motionEvent.getY();
                    // The start position is kept so that a drop off-screen can put the button
                    // back.
                    originX = shareButton.getX();
                    originY = shareButton.getY();
                    // The tracker is obtained anew after a completed gesture, since the up branch
                    // recycles it and sets it to null.
                    if (velocityTracker == null) {
                        velocityTracker = VelocityTracker.obtain();
                    } else {
                        velocityTracker.clear();
                    }
                    velocityTracker.addMovement(motionEvent);
                    break;
                case MotionEvent.ACTION_UP:
                    pressed = false;

                    if (velocityTracker != null) {
                        // Press length measured from the down event; it decides tap versus drag
                        // below.
                        long pressDuration = System.currentTimeMillis() - downTime;
                        velocityTracker.addMovement(motionEvent);
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        float velocityY = velocityTracker.getYVelocity();
                        // Once the tracker is recycled the reference is set to null, so later move
                        // events skip the tracking branch until the next down event.
                        velocityTracker.recycle();
                        velocityTracker = null;

                        // The last drag step is passed negated because flingViewAway moves
                        // opposite to the sign it gets. A step of +12 px in x becomes -12, which
                        // sends the button further right, the way the finger was going.
                        if (isFastFling(velocityX, velocityY)) {
                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                                    getActivity()).edit();
                            // commit writes at once, so refreshShareButton at the end of the fling
                            // animation reads false and hides the button.
                            edit.putBoolean("circle_share", false).commit();
                            flingViewAway(view, -deltaX, -deltaY);
                        } else if (isOutOfBounds()) {
                            // The old position is restored before hiding, so the button reappears
                            // where it was if the preference is switched back on.
                            button.setX(originX);
                            button.setY(originY);

                            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(
                                    getActivity()).edit();
                            edit.putBoolean("circle_share", false).commit();

                            refreshShareButton();
                            getActivity().invalidateOptionsMenu();

                        } else if (pressDuration < 175L && !moved) {
                            view.performClick();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (pressed && velocityTracker != null) {
                        velocityTracker.addMovement(motionEvent);
                        // The event coordinates are relative to the view. Because the view is
                        // moved by the delta each time, the finger stays at the same spot inside
                        // the view, so each delta from downX is the step since the last move, not
                        // the total drag.
                        deltaX = motionEvent.getX() - downX;
                        deltaY = motionEvent.getY() - downY;

                        view.setX(view.getX() + deltaX);
                        view.setY(view.getY() + deltaY);

                        // Once set, moved stays true for the rest of the gesture even if the
                        // finger returns.
                        if (Math.abs(deltaX) > slop || Math.abs(deltaY) > slop) {
                            moved = true;
                        }
                    }
                    break;
            }
            return true;
        }
    }


    /**
     * Sends the view 5000 px along the direction of the given vector, reversed. Example: velocityX
     * -30, velocityY -40 gives atan(1.333) ≈ 0.927 rad, so deltaX = |5000·cos| = 3000 and deltaY =
     * |5000·sin| = 4000; both inputs are negative, so the view ends at start +3000, +4000. The abs
     * calls undo atan's folding of direction, and the sign checks pick the side.
     */
    private void flingViewAway(View view, float velocityX, float velocityY) {
        // x and y in the parent, as setX, setY and the animators take them.
        float startX = view.getX();
        float startY = view.getY();

        double angle = Math.atan(velocityY / velocityX);

        double deltaX = Math.abs(5000 * Math.cos(angle));
        double deltaY = Math.abs(5000 * Math.sin(angle));

        float finalX = (float) (startX + deltaX);
        float finalY = (float) (startY + deltaY);
        // A positive component moves the view toward smaller coordinates, and zero or negative
        // moves it toward larger ones.
        if (velocityX > 0) {
            finalX = (float) (startX - deltaX);
        }
        if (velocityY > 0) {
            finalY = (float) (startY - deltaY);
        }

        ObjectAnimator xAnimator = ObjectAnimator.ofFloat(view, "x", finalX);
        ObjectAnimator yAnimator = ObjectAnimator.ofFloat(view, "y", finalY);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.play(xAnimator).with(yAnimator);
        // The fling takes 1.5 s, speeding up and then slowing down.
        animSetXY.setDuration(1500L);
        animSetXY.setInterpolator(new AccelerateDecelerateInterpolator());
        animSetXY.start();
        // The listener is attached just after start, but the animation runs over later frames, so
        // the end callback still arrives.
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The view returns to its start spot, where the refresh then hides it because
                // circle_share is now false. The isAdded check covers the fragment leaving during
                // the 1.5 s, when getActivity would no longer be usable.
                view.setX(startX);
                view.setY(startY);

                if (isAdded()) {
                    refreshShareButton();
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * The button is visible only when the caller does not ask to hide it and circle_share is true,
     * which is the default when the preference was never written.
     */
    private void updateShareButton(boolean shouldHideButton) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean circleShare = prefs.getBoolean("circle_share", true);

        if (shouldHideButton || !circleShare) {
            shareButton.setVisibility(View.GONE);
        } else {
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new popup on each call, as wide as the toolbar anchor and as tall as the layout's
     * unconstrained height, and drops it below the anchor. The slider starts at the TextSize
     * preference parsed as an integer; the default "normal" does not parse, so the slider starts
     * at 3.
     */
    private void showFontSizePopup() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.article_font_size_popup, null);
        View anchor = getToolbarAnchor();
        int width = anchor.getWidth();
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = popupView.getMeasuredHeight();
        fontSizePopup = new PopupWindow(getActivity());
        fontSizePopup.setContentView(popupView);
        fontSizePopup.setWidth(width);
        fontSizePopup.setHeight(height);
        // Being focusable with a background drawable, the popup is dismissed by a touch outside or
        // by back, and either way runs the dismiss listener that resets popupVisible.
        fontSizePopup.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fontSizePopup.setElevation(0f);
        }
        fontSizePopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        fontSizePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupVisible = false;
                getActivity().invalidateOptionsMenu();
            }
        });
        SeekBar seekBar = popupView.findViewById(R.id.fontSizeBar);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String textSizeStr = preferences.getString("TextSize", "normal");
        int textSize = 3;
        try {
            textSize = Integer.valueOf(textSizeStr);
        } catch (Exception ignored) {
        }
        seekBar.setProgress(textSize);
        seekBar.getProgressDrawable().setColorFilter(ThemeDrawables.getArticleFontSeekColor(getActivity()), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(ThemeDrawables.getArticleFontSeekColor(getActivity()), PorterDuff.Mode.SRC_IN);
        // Slider changes go to whichever page was primary when the popup opened; if no page has
        // become primary yet, the listener is null.
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        fontSizePopup.showAsDropDown(anchor, 0, 0);
    }

    /**
     * While "before-ad" is still true, a call only clears that flag, so the hint appears on a
     * later call, and only once, since swipe-shown then stays true. The fade starts after 2 s and
     * lasts 2 s, while the delayed post sets the view GONE at 2 s.
     */
    private void showSwipeHint() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("before-ad", true)) {
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("before-ad", false);
            edit.apply();
        } else if (!prefs.getBoolean("swipe-shown", false)) {
            AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setInterpolator(new AccelerateInterpolator());
            animation.setStartOffset(2000);
            animation.setDuration(2000);
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(animation);
            if (swipeHint != null) {
                swipeHint.setVisibility(View.VISIBLE);
                swipeHint.setAnimation(set);
                swipeHint.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeHint.setVisibility(View.GONE);
                    }
                }, 2000);
            }
            // The flag is saved even when there is no hint view, so the hint is not tried again.
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("swipe-shown", true);
            edit.apply();
        }
    }

    private void refreshShareButton() {
        updateShareButton(false);
    }

    @Override
    public ActionMode start(ActionMode.Callback actionModeCallback) {
        // Action modes start on this fragment's toolbar rather than on the activity's.
        return toolbar.startActionMode(actionModeCallback);
    }

    @Override
    public void onLocked() {
        ((MainActivity) getActivity()).showGoPremium("Article_Popup");
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    /**
     * Called by a page that had no title when it became primary. It shows the title, passes title
     * and current url to the host, and hides the share button while the title is empty.
     */
    @Override
    public void onTitle(String title) {
        setTitleText(title);
        if (getActivity() instanceof ArticleFragment.ArticleLinkListener) {
            ((ArticleFragment.ArticleLinkListener) getActivity()).onArticleLink(title, url, false);
        }
        updateShareButton(TextUtils.isEmpty(title));
    }

    @Override
    public void onFontSizeClicked() {
        // The flag is set before the menu is rebuilt, so the rebuild sees the popup as open.
        popupVisible = true;
        showFontSizePopup();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * An empty url hides the audio button. The tag records this so configureToolbar can show
     * the button again only when it was visible before.
     */
    @Override
    public void onSoundUrl(String url) {
        if (audioButton != null) {
            if (TextUtils.isEmpty(url)) {
                audioButton.setVisibility(View.GONE);
                audioButton.setTag("hide");
            } else {
                audioButton.setVisibility(View.VISIBLE);
                audioButton.setTag("show");
            }
        }
    }

    @Override
    public void onLoadStarted() {
        if (loadProgress != null) {
            loadProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null clears the title view; any other value is rendered as HTML at the smaller size.
     */
    public void setTitleText(String titleText) {
        if (titleText != null) {
            HtmlText.setHtmlText(titleView, titleText, HtmlText.SizeMode.Smaller);
        } else {
            titleView.setText("");
        }
    }

    @Override
    public void onLoadFinished() {
        if (loadProgress != null) {
            loadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * On tablets the popup anchors to the activity's toolbar layout, because configureToolbar
     * hides this fragment's own toolbar there.
     */
    protected View getToolbarAnchor() {
        View anchor = toolbar;
        if (DisplayUtils.isTablet(getActivity())) {
            anchor = ((MainActivity) getActivity()).getToolbarLayout();
        }
        return anchor;
    }

    /**
     * The touch listener handles the gesture, and the click listener receives the performClick it
     * issues for a tap.
     */
    protected void bindListeners() {
        if (audioButton != null) {
            audioButton.setOnClickListener(this);
        }

        if (shareButton != null) {
            shareButton.setOnTouchListener(new ShareButtonTouchListener(shareButton));
            shareButton.setOnClickListener(this);
        }
    }

    /**
     * Hides the activity's search view, language bar, shadow, drawer indicator and toolbar title
     * so the article header takes over. On tablets the fragment's own toolbar is hidden, since
     * title and audio views belong to the activity; on phones the top offset is reset to 0.
     */
    @Override
    protected void configureToolbar() {
        ((MainActivity) getActivity()).hideOfflineBar();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getToolbarShadowView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setToolbarTitleVisible(false);

        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (audioButton != null) {
            // The audio button comes back only if the last sound url was non-empty; onStop hides
            // it on tablets.
            if ("show".equals((String) audioButton.getTag())) {
                audioButton.setVisibility(View.VISIBLE);
            }
        }
        if (DisplayUtils.isTablet(getActivity())) {
            if (toolbar != null) {
                toolbar.setVisibility(View.GONE);
            }
        } else {
            ((MainActivity) getActivity()).setTopOffset(0);
        }
    }

    /**
     * Routes by view identity. Audio: if the user is not premium and allDictionariesLocked returns
     * false, a fallback commercial popup is shown; otherwise the current page opens an ArticleLink
     * built from the button and its progress bar. Share asks the current page to share, and a
     * promo card view opens the premium offer.
     */
    @Override
    public void onClick(View view) {
        Fragment fragment = adapter.getCurrentFragment();
        if (view == audioButton) {
            if (!AppStates.isPremium(getActivity()) && !MainActivity.allDictionariesLocked(getActivity()) && getActivity() instanceof MainActivity) {
                CommercialPopupManager.PopupType popupType = CommercialPopupManager.getFallbackPopup(getActivity());
                ((MainActivity) getActivity()).handlePopup(popupType, "Article_Audio");
            } else {
                if (fragment instanceof ArticleFragment) {
                    ((ArticleFragment) fragment).openLinkTarget(ArticleLink.create(getActivity(), view, audioProgress));
                }
            }
        } else if (view == shareButton) {
            if (fragment instanceof ArticleFragment) {
                ((ArticleFragment) fragment).shareArticle();
            }
        } else if (promoCard != null && promoCard.containsView(view)) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showGoPremium("Article_Card");
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The popup was sized from the old anchor width, so it is rebuilt after the next layout
        // pass. The listener then removes itself so it runs once.
        if (fontSizePopup != null && fontSizePopup.isShowing()) {
            final ViewTreeObserver observer = toolbar.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    fontSizePopup.dismiss();
                    showFontSizePopup();
                    observer.removeOnGlobalLayoutListener(this);
                }
            });

        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fresh start: position stays -1 when missing, and url is set only for an in-range index.
        // The restore path leaves pendingInitialSelect false.
        if (savedInstanceState == null) {
            position = -1;
            Bundle args = this.getArguments();
            if (args != null) {
                if (args.containsKey("urls")) {
                    urls = args.getStringArrayList("urls");
                }
                if (args.containsKey("position")) {
                    position = args.getInt("position");
                }
                if (urls != null && position < urls.size() && position >= 0) {
                    url = urls.get(position);
                }
            }
            pendingInitialSelect = true;
        } else {
            if (savedInstanceState.containsKey("position")) {
                position = savedInstanceState.getInt("position");
            }
            if (savedInstanceState.containsKey("url")) {
                url = savedInstanceState.getString("url");
            }
            if (savedInstanceState.containsKey("urls")) {
                urls = savedInstanceState.getStringArrayList("urls");
            }
        }

        if (AppConfig.isMonetizationEnabled()) {
            promoCardManager = new PromoCardManager();
        }
        // The fragment adds no options menu items of its own.
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.pager_article, container, false);

        toolbar = inflatedView.findViewById(R.id.toolbar_article);
        // On tablets the title, audio and progress views are the activity's, not this layout's;
        // the share button is always looked up in the activity.
        if (DisplayUtils.isTablet(getActivity())) {
            titleView = ((MainActivity) getActivity()).getWordTextView();
            audioButton = ((MainActivity) getActivity()).getAudioImage();
            audioProgress = ((MainActivity) getActivity()).getAudioProgressBar();
        } else {
            titleView = toolbar.findViewById(R.id.title);
            audioButton = inflatedView.findViewById(R.id.icon_audio);
            audioProgress = inflatedView.findViewById(R.id.imageAudioProgress);
        }
        shareButton = getActivity().findViewById(R.id.fabShare);
        pager = inflatedView.findViewById(R.id.pagerArticle);
        swipeHint = inflatedView.findViewById(R.id.textSwipe);
        loadProgress = inflatedView.findViewById(R.id.progressLoadArticle);
        if (AppConfig.isMonetizationEnabled()) {
            promoCard = new PromoCardView(getActivity(), inflatedView);
            promoCard.setHeight(PromoCardView.cardHeight);
            promoCard.setOnClickListener(this);
        }
        setAdView(inflatedView.findViewById(R.id.smartNativeAd));

        ((MainActivity) getActivity()).clearToolbarMenu();

        bindListeners();

        adapter = new ArticleFragmentAdapter(getChildFragmentManager());
        pager.addOnPageChangeListener(this);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
        if (pendingInitialSelect) {
            if (urls != null && position < urls.size() && position >= 0) {
                url = urls.get(position);
            }
            // Here onPageSelected finds position already equal to its argument and changes
            // nothing, so the onArticleOpened call below is what reports the first article.
            onPageSelected(position);
            pendingInitialSelect = false;
            onArticleOpened();
        }

        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering keeps the destroyed view's pager from calling back into this fragment.
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Called on every scroll frame, so showCard is asked repeatedly during a swipe.
     */
    @Override
    public void onPageScrolled(int i, float v, int i1) {
        if (lastPage == -1) {
            lastPage = i;
        } else if (lastPage != i) {
            lastPage = i;
        }
        if (promoCardManager != null) {
            if (AppConfig.isMonetizationEnabled()) {
                promoCardManager.showCard(getActivity(), promoCard);
            }
        }
    }

    @Override
    public void onPageSelected(int i) {
        // A page selected again is ignored; otherwise url and position follow the new page and the
        // article is reported once.
        if (this.position != i) {
            if (urls != null) {
                url = urls.get(i);
            }
            this.position = i;
            onArticleOpened();
        }
    }

    /** The host hears of each article the pager settles on (it counts them for its popups). */
    private void onArticleOpened() {
        // Nothing is reported while url is null.
        if (url != null && getActivity() instanceof MSDictApp.ViewHost)
            ((MSDictApp.ViewHost) getActivity()).onArticleOpened(url);
    }

    @Override
    public void onResume() {
        super.onResume();
        configureToolbar();
        // The hint is tried only when the pager was not opened from a TocFragment.
        if (!getArguments().getBoolean("showSwipe")) {
            showSwipeHint();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All three values are saved, so the restore path in onCreate can rebuild the pager state.
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putInt("position", position);
        outState.putStringArrayList("urls", urls);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshShareButton();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing also runs the dismiss listener, which resets popupVisible.
        if (fontSizePopup != null && fontSizePopup.isShowing()) {
            fontSizePopup.dismiss();
        }
        // The share button belongs to the activity, so it is hidden when this fragment stops; on
        // tablets the activity-owned audio and title views are hidden too.
        shareButton.setVisibility(View.GONE);
        if (DisplayUtils.isTablet(getActivity())) {
            if (audioButton != null) {
                audioButton.setVisibility(View.GONE);
            }
            if (titleView != null) {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates one ArticleFragment per url when the pager asks for a page, and tracks which page is
     * primary.
     */
    protected class ArticleFragmentAdapter extends FragmentStatePagerAdapter {

        private Fragment currentFragment;

        protected ArticleFragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getCurrentFragment() {
            return currentFragment;
        }

        @Override
        public int getCount() {
            // With a null or empty url list the pager shows no pages.
            if (urls == null || urls.size() <= 0) {
                return 0;
            }
            return urls.size();
        }

        @Override
        public Fragment getItem(int position) {
            ArticleFragment fragment = ArticleFragment.newInstance(urls.get(position));
            fragment.setProgressListener(ArticlePagerFragment.this);
            return fragment;
        }

        /**
         * Acts only when the primary page changes. It clears the title, then takes the page's
         * title if it has one and detaches itself, or registers as the page's listener so onTitle
         * arrives later. It also casts the page to ArticleFragment, the only type getItem creates.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                if (recordHistory) {
                    titleListener.onTitle(url);
                }
                currentFragment = (Fragment) object;
                setTitleText(null);


                if (getActivity() instanceof ArticleFragment.ArticleLinkListener) {
                    String title = "";
                    if (currentFragment != null) {
                        title = ((ArticleFragment) currentFragment).getArticleTitle();
                    }
                    if (!TextUtils.isEmpty(title)) {
                        setTitleText(title);
                        if (getActivity() instanceof ArticleFragment.ArticleLinkListener) {
                            ((ArticleFragment.ArticleLinkListener) getActivity()).onArticleLink(title, url, false);
                        }
                        ((ArticleFragment) currentFragment).setArticleListener(null);
                    } else {
                        ((ArticleFragment) currentFragment).setArticleListener(ArticlePagerFragment.this);
                    }
                }

                if (currentFragment instanceof SeekBar.OnSeekBarChangeListener) {
                    seekBarListener = (SeekBar.OnSeekBarChangeListener) currentFragment;
                }
                if (currentFragment instanceof ArticleFragment) {
                    ArticleFragment articleFragment = (ArticleFragment) currentFragment;
                    articleFragment.onShown();
                    String soundUrl = articleFragment.getSoundUrl();
                    // An empty sound url hides the audio button until the page reports one.
                    onSoundUrl(soundUrl);
                    // Without a sound url yet, the page reports one later through onSoundUrl.
                    if (TextUtils.isEmpty(soundUrl)) {
                        articleFragment.setSoundUrlListener(ArticlePagerFragment.this);
                    } else {
                        articleFragment.setSoundUrlListener(null);
                    }
                    articleFragment.setFontSizeListener(ArticlePagerFragment.this);
                    articleFragment.setActionModeStarter(ArticlePagerFragment.this);
                    // The share button stays hidden while the page has no article.
                    updateShareButton(!articleFragment.hasArticle());
                }
            }
            // The superclass call keeps the adapter's own primary-item handling for the page
            // fragments.
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Receives the fragment's current url whenever the primary page changes and recordHistory is
     * true.
     */
    public interface TitleListener {
        void onTitle(String title);
    }
}
