package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.CommercialPopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.buyscreen.BuyBottomSheet;
import com.fenlerel.buyscreen.BuyScreenHelper;
import com.fenlerel.buyscreen.SubscriptionDialogFragment;
import com.fenlerel.buyscreen.SubscriptionSheet;
import com.fenlerel.config.AppConfig;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.engine.index.query.UrlParser;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.OfferStore;
import com.fenlerel.msdict.license.RedeemDialog;
import com.fenlerel.msdict.license.RegistrationRequest;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.utils.HelpUrls;
import com.fenlerel.msdict.utils.NetworkNotices;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.InAppDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.ListenerDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.LoadingDialogFragment;
import com.fenlerel.msdict.viewer.dialogs.OfferAppFragment;
import com.fenlerel.msdict.viewer.dialogs.ProVersionCheck;
import com.fenlerel.msdict.viewer.dialogs.ShareDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.msdict.viewer.html.HtmlSpans;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateSettings;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.fenlerel.utils.tasks.RefreshTask;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements the listener and host interfaces of its fragments, ad views, dialogs and license
 * requests, so those parts call back into this activity for navigation, ads and titles; all of
 * them share the single details pane and its back stack.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SmartNativeAd.SmartNativeAdListener, RegistrationRequest.ActivityProvider, MSDictApp.ViewHost, MSDictApp.FragmentCallback, AboutDictionaryFragment.ActivityCallback, RecentFragment.Listener, ArticleFragment.ArticleLinkListener, ArticlePagerFragment.TitleListener, ToolbarFragment.Host, BookmarksFragment.WordListCallback, SmartAdBanner.SizeChangedListener, SmartAdBanner.GoPremiumListener, HomeFragment.NoAdsListener, ListHost {
   /**
    * Posted to the main thread on the next onStop and then set to null, so whatever is assigned
    * here runs at most once.
    */
   public static Runnable stopCallback;
   /**
    * While this is null, locate intents are parked for a later replay, and typed keys or search
    * requests don't expand any search item.
    */
   protected MenuItem searchMenuItem = null;
   protected ListView drawerList = null;
   /**
    * Runs after every push or pop of the back stack. When the stack becomes empty the search box
    * is unfocused and emptied, and the keyboard is hidden on a later main-thread message, after
    * the current change has finished.
    */
   private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
      @Override
      public void onBackStackChanged() {
         MainActivity.this.updateDrawerAndAds();
         MainActivity.this.refreshUi();
         if(MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
            SearchView view = MainActivity.this.getSearchView();
            if(view != null) {
               view.clearFocus();
               view.clearText();
               new Handler().post(new Runnable() {
                  @Override
                  public void run() {
                     MainActivity.this.hideKeyboard();
                  }
               });
            }
         }

      }
   };
   /**
    * Resting x positions of the two language labels, captured on the first swap animation (while
    * secondLanguageStartX is still 0) and put back when each animation ends.
    */
   private float firstLanguageStartX;
   private float firstLanguageStartY;
   private float secondLanguageStartX;
   private float secondLanguageStartY;
   /**
    * Set true when the ad listener reports no ad, false when an ad is ready or on a fresh start;
    * shouldShowAds reads it for the article pager and refreshUi passes it to list fragments.
    */
   private boolean monetizationReady;
   /**
    * Created lazily by preloadInterstitial, which refreshUi calls every time; until then
    * showInterstitial reports false.
    */
   private InterstitialAdManager interstitialAdManager;
   /**
    * Language handed to the search view: the first dictionary's language at setup when still null,
    * the chosen one after a language switch, and the saved one after recreation.
    */
   protected String searchLanguage;
   /**
    * Searches for the box's current text; onStop removes any posted copy from the search view's
    * queue.
    */
   private Runnable searchTextRunnable = new Runnable() {
      @Override
      public void run() {
         MainActivity.this.runSearchText();
      }
   };
   /**
    * True while getIntent() holds an intent still to be replayed through onNewIntent. It starts
    * true so the launch intent is handled once dictionaries load, and onCreate sets it false when
    * the activity is rebuilt from saved state.
    */
   boolean pendingIntent = true;
   /**
    * Mirrors onResume and onPause; intents and dictionary updates that arrive while it is false
    * are parked or skipped.
    */
   boolean resumed = false;
   /**
    * Last text seen by the query listener, so a repeated callback with unchanged text doesn't
    * start the same search again.
    */
   private String lastQuery = null;
   /**
    * Created once and reused: registered on every onResume and unregistered on every onPause,
    * through the local broadcast manager only.
    */
   private BroadcastReceiver downloadReceiver;
   private RefreshTask refreshTask;
   private DictionaryManager.Callback dictionaryListener;
   /**
    * Non-null only while the download prompt exists; its dismiss listener reads the checkbox and
    * then resets this to null.
    */
   private AlertDialog downloadPrompt = null;
   /**
    * Set by a clipboard translate intent and consumed by the next window focus change, which runs
    * the lookup.
    */
   private boolean clipboardPending = false;
   /**
    * Text to place in the search box later; set by article links and by searches started from
    * typing.
    */
   String pendingQuery = null;
   /**
    * Posted to the main view so the box is filled on a later message; the query is placed without
    * being submitted.
    */
   Runnable setQueryRunnable = new Runnable() {
      @Override
      public void run() {
         if(MainActivity.this.searchView != null) {
            MainActivity.this.searchView.setQuery(MainActivity.this.pendingQuery, false);
         }

      }
   };
   private Toolbar toolbar;
   protected SearchView searchView;
   protected DrawerLayout drawerLayout;
   protected ActionBarDrawerToggle drawerToggle;
   protected FloatingActionButton shareButton;
   private SmartAdBanner adBanner;
   /**
    * The action mode the system last started; replaceDetailFragment finishes it so it doesn't
    * outlive the screen it belonged to.
    */
   ActionMode actionMode;
   /**
    * Cached search screen; cleared on pause and destroy, and picked up again from the details pane
    * when showWordList or showSearchFragment needs it.
    */
   private SearchResultsFragment searchFragment;
   private ShareDialogFragment waitDialog;
   private ListenerDialogFragment listenerDialog;
   private CacheIndexDialogFragment cacheIndexDialog;

   /**
    * Walks the view tree depth-first, detaching background drawables from their views and clearing
    * image bitmaps. Each child is visited before its parent is emptied; AdapterView is left
    * populated because its removeAllViews throws UnsupportedOperationException.
    */
   private void recycleViews(View view) {
      if(view.getBackground() != null) {
         view.getBackground().setCallback(null);
      }

      if(view instanceof ImageView) {
         ((ImageView)view).setImageBitmap(null);
      }

      if(view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup)view;
         for(int i = 0; i < group.getChildCount(); ++i) {
            this.recycleViews(group.getChildAt(i));
         }

         if(!(view instanceof AdapterView)) {
            group.removeAllViews();
         }
      }

   }

   /**
    * Must run before anything reads toolbar, searchView, drawerLayout or the offline switch, which
    * is why onCreate calls it right after super.onCreate. The drawer toggle hides the keyboard
    * whenever the drawer slides or opens, and refreshes the highlighted item on open.
    */
   private void initViews() {
      this.setContentView(R.layout.main_activity_material);
      this.toolbar = this.findViewById(R.id.toolbar);
      this.searchView = this.findViewById(R.id.search_view);
      this.drawerLayout = this.findViewById(R.id.drawer_layout);
      this.drawerList = this.findViewById(R.id.left_drawer);
      this.shareButton = this.findViewById(R.id.fabShare);
      this.adBanner = this.findViewById(R.id.smartAdBanner);
      this.drawerList.setOnItemClickListener(this);
      this.drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.side_menu_open, R.string.side_menu_close) {
         @Override
         public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            MainActivity.this.hideKeyboard();
            MainActivity.this.updateDrawerSelection();
         }

         @Override
         public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            MainActivity.this.hideKeyboard();
         }
      };
      // setupOfflineSwitch looks the switch up inside the toolbar layout, so the content view has
      // to be set before this line.
      this.setupOfflineSwitch();
      this.setSupportActionBar(this.toolbar);
      this.getSupportActionBar().setDisplayShowTitleEnabled(false);
      this.getSupportActionBar().setDisplayShowHomeEnabled(true);
      this.getSupportActionBar().setDisplayShowCustomEnabled(true);
      this.drawerToggle.setDrawerIndicatorEnabled(true);
      // The arrow shown in place of the drawer icon while setBackButtonVisible has turned the
      // indicator off.
      this.drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);
      this.drawerLayout.setDrawerListener(this.drawerToggle);
      this.drawerLayout.setStatusBarBackgroundColor(ThemeDrawables.getRecentTextColor(this));
   }

   /**
    * Recursive binary search over adapter items ordered by their idx= value, between low and high
    * inclusive; returns the position or -1. Example: items with idx 10, 20, 30 and target 30:
    * middle 1 holds 20, which is lower, so it searches 2..2 and returns 2. An item whose idx can't
    * be parsed compares as -1.
    */
   private int binarySearchPosition(int index, SearchListAdapter adapter, int low, int high) {
      int position = -1;
      if(low <= high) {
         int middle = (low + high) / 2;
         int middleIndex = this.parseIndex((String)adapter.getItem(middle));
         if(index < middleIndex) {
            position = this.binarySearchPosition(index, adapter, low, middle - 1);
         } else if(index > middleIndex) {
            position = this.binarySearchPosition(index, adapter, middle + 1, high);
         } else {
            position = middle;
         }
      }

      return position;
   }

   /**
    * The same search over loaded query results by word, case-insensitive, against each entry after
    * URL encoding, so the caller's word must be encoded the same way to match. When the middle
    * entry isn't loaded a nearby loaded one is compared instead; if none is found the result is
    * -1.
    */
   private int binarySearchWord(String word, SearchListAdapter.QueryResults results, int low, int high) {
      int position = -1;
      if(word != null && results != null && low <= high) {
         int middle = (low + high) / 2;
         String entry = results.getEntryAt(middle);
         if(entry == null) {
            entry = this.nearestEntry(results, low, high, middle);
         }

         if(entry != null) {
            int comparison = word.compareToIgnoreCase(Uri.encode(entry));
            if(comparison < 0) {
               position = this.binarySearchWord(word, results, low, middle - 1);
            } else if(comparison > 0) {
               position = this.binarySearchWord(word, results, middle + 1, high);
            } else {
               position = middle;
            }
         }
      }

      return position;
   }

   // Looks outwards from the middle for the closest entry that is already loaded
   private String nearestEntry(SearchListAdapter.QueryResults results, int low, int high, int middle) {
      String entry = results.getEntryAt(middle);

      // Each round steps one further out, checking above before below. Above is read only while
      // strictly under high and below only while strictly over low, and the loop ends once both
      // have reached the bounds.
      for(int offset = 1; entry == null; ++offset) {
         int above = middle + offset;
         int below = middle - offset;
         if(above >= high && below <= low) {
            break;
         }

         if(above < high) {
            String found = results.getEntryAt(above);
            if(found != null) {
               return found;
            }
         }

         if(below > low) {
            String found = results.getEntryAt(below);
            if(found != null) {
               return found;
            }
         }
      }

      return entry;
   }

   /**
    * Only intents carrying a URI do anything. Every open dialog fragment is closed, the search
    * list filter is reset so neighbouring words can be collected, and then either lookup help is
    * shown or the URL goes through onFragmentResult.
    */
   private void handleIntent(Intent intent) {
      if(intent.getData() != null) {
         for(Fragment fragment : this.getSupportFragmentManager().getFragments()) {
            if(fragment instanceof DialogFragment) {
               this.dismissDialog((DialogFragment)fragment);
            }
         }

         String url = intent.getData().toString();
         // For the app's own query-only form the prefix is cut one character short, keeping the
         // '?': the prefix has 8 characters, so substring(7) leaves '?q=x' from the prefix
         // followed by 'q=x', and that is appended to the last open dictionary's key.
         if(url != null && url.startsWith("msdict:?")) {
            url = url.substring("msdict:?".length() - 1);
            String dictionary = MSDictApp.getLastOpenDictionary(this);
            if(dictionary != null) {
               url = dictionary.concat(url);
            }
         }

         if(this.searchFragment != null) {
            SearchListAdapter adapter = (SearchListAdapter)this.searchFragment.getAdapterIfAttached();
            if(adapter != null) {
               adapter.clearFilter();
               adapter.setFilterMode(-1);
               adapter.filterBy("");
            }
         }

         // Help comes first only when the intent asks for it and LookupHelpDialog.shouldShowHelp
         // agrees; the URL is then handed to the help dialog rather than opened.
         boolean helpIfNeverShown = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
         if(LookupHelpDialog.shouldShowHelp(this) && helpIfNeverShown) {
            this.showLookupHelp(url, "define");
         } else {
            this.onFragmentResult(null, url);
         }
      }

   }

   /**
    * Acts only on dialogs currently added. Allowing state loss lets it run after
    * onSaveInstanceState; an IllegalStateException that still occurs is logged rather than thrown.
    */
   private void dismissDialog(DialogFragment dialog) {
      if(dialog != null && dialog.isAdded()) {
         try {
            dialog.dismissAllowingStateLoss();
         } catch (IllegalStateException e) {
            Log.e("MSDict", "Unable to hide dialogFragment " + dialog.toString() + " Error message: " + e.getMessage());
         }
      }

   }

   /**
    * Added without a container, so the fragment shows as its own dialog or sheet instead of in the
    * details pane. The origin travels in the 'comes-from' argument, and any arguments the fragment
    * already had are replaced.
    */
   private void addFragmentWithOrigin(Fragment fragment, String tag, String origin) {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      Bundle arguments = new Bundle();
      arguments.putString("comes-from", origin);
      fragment.setArguments(arguments);
      transaction.add(fragment, tag);
      transaction.commitAllowingStateLoss();
   }

   /**
    * Only a URL with a dictionary name whose query parses as type 1 with view 0 becomes a table of
    * contents; anything else returns false and falls through to the next handler in
    * onFragmentResult.
    */
   private boolean handleLocalArticle(String url, UrlParser parser) {
      if(parser.getDictionaryName() != null) {
         ArticleQuery query = ArticleQuery.parse(parser.getQuery());
         if(query != null && query.getQueryType() == 1 && query.getView() == 0) {
            this.replaceDetailFragmentNoStack(TocFragment.newInstance(url));
            return true;
         }
      }

      return false;
   }

   /**
    * With no active offer nothing happens; otherwise the offer screen is shown and the offer
    * recorded as current.
    */
   private void showPendingOffer() {
      String app = OfferStore.findActiveOffer(this);
      if(app != null) {
         this.showOfferApp(app);
         OfferStore.getInstance().setCurrentOffer(app, true, this);
      }

   }

   private boolean openMarketPage() {
      Intent intent = new Intent("android.intent.action.VIEW");
      intent.setData(Uri.parse("market://details?id=" + this.getPackageName()));
      try {
         try {
            this.startActivity(intent);
            return true;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      } catch (Throwable t) {
      }

      return false;
   }

   /**
    * Whether the dialog appears is decided by AppConfig.canShowRate alone; the result tells
    * rateApp whether anything was shown.
    */
   public boolean showRateDialog() {
      boolean shown;
      if(AppConfig.canShowRate()) {
         FragmentManager manager = this.getSupportFragmentManager();
         new RateDialogFragment().show(manager, "Rate Dialog Fragment");
         shown = true;
      } else {
         shown = false;
      }

      return shown;
   }

   /**
    * Pops one entry at a time, synchronously, until the stack is empty. A pop after state is saved
    * throws IllegalStateException, which ends the loop and leaves the remaining entries in place.
    */
   private void popWholeBackStack() {
      try {
         FragmentManager manager = this.getSupportFragmentManager();

         while(manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate();
         }
      } catch (IllegalStateException e) {
      }

   }

   /**
    * Maps what is showing to a drawer id, the same ids onItemClick handles: a showing
    * ShareDialogFragment wins with 402; otherwise home 100, word of the day 301, search and
    * article screens 101, table of contents 102, buy screens 104, recent 201, bookmarks 202,
    * settings 501, about 503. Any other fragment, or an empty pane, leaves -1, which unchecks the
    * drawer.
    */
   private void updateDrawerSelection() {
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
      int itemId = -1;
      if(this.waitDialog != null && this.waitDialog.getDialog() != null && this.waitDialog.getDialog().isShowing()) {
         itemId = 402;
      } else if(fragment instanceof HomeFragment) {
         itemId = 100;
      } else if(fragment instanceof WordOfDayFragment) {
         itemId = 301;
      } else if(!(fragment instanceof SearchResultsFragment) && !(fragment instanceof ArticleFragment) && !(fragment instanceof ArticlePagerFragment)) {
         if(fragment instanceof TocFragment) {
            itemId = 102;
         } else if(!(fragment instanceof InAppDialogFragment) && !(fragment instanceof SubscriptionSheet) && !(fragment instanceof SubscriptionDialogFragment)) {
            if(fragment instanceof RecentFragment) {
               itemId = 201;
            } else if(fragment instanceof BookmarksFragment) {
               itemId = 202;
            } else if(fragment instanceof SettingsFragment) {
               itemId = 501;
            } else if(fragment instanceof AboutDictionaryFragment) {
               itemId = 503;
            }
         } else {
            itemId = 104;
         }
      } else {
         itemId = 101;
      }

      this.selectDrawerItem(itemId);
   }

   /**
    * Needs a focused view for its window token; with nothing focused the keyboard is left as it
    * is.
    */
   private void hideKeyboard() {
      InputMethodManager manager = (InputMethodManager)this.getSystemService("input_method");
      if(this.getCurrentFocus() != null) {
         manager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
      }

   }

   /**
    * One receiver serves two actions. A finished download shows the ready dialog, stores offline
    * mode as on and re-runs setupOfflineSwitch, which keeps the switch on only if its own checks
    * allow. A size broadcast shows the database size, 0 when the extra is missing.
    */
   private void registerReceivers() {
      if(this.downloadReceiver == null) {
         this.downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               String action = intent.getAction();
               switch(action) {
               case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                  MainActivity.this.showDownloadReadyDialog();
                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                  editor.putBoolean("offline_switch", true);
                  editor.commit();
                  MainActivity.this.setupOfflineSwitch();
                  break;
               case "com.fenlerel.msdict.intent.action.DB_SIZE":
                  long size = intent.getLongExtra("extra-db-size", 0L);
                  NetworkNotices.showDbSize(MainActivity.this, MainActivity.this.getDetailFragment(), size);
                  break;
               default:
                  break;
               }

            }
         };
      }

      IntentFilter completedFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
      IntentFilter sizeFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
      LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, completedFilter);
      LocalBroadcastManager.getInstance(this).registerReceiver(this.downloadReceiver, sizeFilter);
   }

   /**
    * The switch may show the saved 'offline_switch' value only when no download is running,
    * shouldShowUpgrade is true and offline data is available; every other case forces it off. The
    * listener is attached before setChecked, so a call here that changes the state runs
    * onCheckedChanged, and forcing it off also stores false.
    */
   private void setupOfflineSwitch() {
      RelativeLayout offlineMode = this.findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode);
      Switch offlineSwitch = offlineMode.findViewById(R.id.switchOfflineMode);
      offlineSwitch.setOnCheckedChangeListener(this);
      DictionaryManager manager = DictionaryManager.getInstance(this);
      if(DownloadService.isRunning()) {
         offlineSwitch.setChecked(false);
      } else if(manager.shouldShowUpgrade(this) && !isOfflineAvailable(this)) {
         offlineSwitch.setChecked(false);
      } else if(!manager.shouldShowUpgrade(this)) {
         offlineSwitch.setChecked(false);
      } else {
         offlineSwitch.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("offline_switch", false));
      }

   }

   private Fragment getDetailFragment() {
      return this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
   }

   /**
    * Looks up whichever buy screen the current purchase type uses. Under InAppDialogFragment.TAG
    * showGoPremium stores either the dialog or the bottom sheet, so both classes are checked; null
    * when nothing matches.
    */
   private DialogFragment getInAppDialog() {
      String tag = BuyScreenHelper.getBuyScreenTag(this);
      DialogFragment dialog = null;
      if(tag.equals(InAppDialogFragment.TAG)) {
         Fragment fragment = this.findFragmentByTag(tag);
         if(fragment instanceof InAppDialogFragment) {
            dialog = (InAppDialogFragment)fragment;
         } else if(fragment instanceof BuyBottomSheet) {
            dialog = (BuyBottomSheet)fragment;
         }
      } else if(tag.equals(SubscriptionDialogFragment.CLASS_NAME)) {
         dialog = (SubscriptionDialogFragment)this.findFragmentByTag(tag);
      } else if(tag.equals(SubscriptionSheet.TAG)) {
         dialog = (SubscriptionSheet)this.findFragmentByTag(tag);
      }

      return dialog;
   }

   private LookupHelpDialog getLookupFragment() {
      return (LookupHelpDialog)this.findFragmentByTag(LookupHelpDialog.TAG);
   }

   private OfferAppFragment getOfferAppFragment() {
      return (OfferAppFragment)this.findFragmentByTag(OfferAppFragment.TAG);
   }

   private LoadingDialogFragment getLoadingDialog() {
      return (LoadingDialogFragment)this.findFragmentByTag(LoadingDialogFragment.TAG);
   }

   private ProVersionCheck getRemoveAdsDialog() {
      return (ProVersionCheck)this.findFragmentByTag(ProVersionCheck.TAG);
   }

   private void dismissInAppDialog() {
      this.dismissDialog(this.getInAppDialog());
   }

   private void dismissLookupFragment() {
      this.dismissDialog(this.getLookupFragment());
   }

   private void dismissOfferFragment() {
      this.dismissDialog(this.getOfferAppFragment());
   }

   private void dismissLoadingDialog() {
      this.dismissDialog(this.getLoadingDialog());
   }

   /**
    * Read from a boolean resource, so it follows whichever layout variant the current
    * configuration selects.
    */
   private boolean isMultiPane() {
      return this.getResources().getBoolean(R.bool.multi_pane_layout);
   }

   /**
    * Only the tag for the current purchase type is checked.
    */
   private boolean isInAppFragmentShown() {
      return this.isFragmentAdded(BuyScreenHelper.getBuyScreenTag(this));
   }

   private boolean isOfferFragmentShown() {
      return this.isFragmentAdded(OfferAppFragment.TAG);
   }

   private boolean isRemoveAdsDialogShown() {
      return this.isFragmentAdded(ProVersionCheck.TAG);
   }

   /**
    * Replaces the stored intent with one carrying a no-op action, so code that later reads
    * getIntent(), such as onResume and the startup popup lookups, no longer sees the handled
    * action.
    */
   private void clearIntentAction() {
      Intent intent = new Intent();
      intent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
      this.setIntent(intent);
   }

   /**
    * Toggles rather than shows, so it hides the keyboard if it is already up.
    */
   private void toggleKeyboard() {
      ((InputMethodManager)this.getSystemService("input_method")).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
   }

   /**
    * One call removes the receiver from both filters; the instance is kept for the next
    * registerReceivers.
    */
   private void unregisterReceivers() {
      if(this.downloadReceiver != null) {
         LocalBroadcastManager.getInstance(this).unregisterReceiver(this.downloadReceiver);
      }

   }

   /**
    * Dictionaries load first; a parked intent is then replayed through onNewIntent, which clears
    * pendingIntent once it acts on it while resumed.
    */
   private void handlePendingIntent() {
      this.loadDictionaries();
      if(this.pendingIntent) {
         this.onNewIntent(this.getIntent());
      }

   }

   /**
    * Acts only before the dictionary manager has loaded: a system search intent's query is placed
    * in the box and submitted, with a lookup warning when there is neither network nor offline
    * data.
    */
   private void handleSearchIntent() {
      if(!DictionaryManager.getInstance(this).isLoaded()) {
         Intent intent = this.getIntent();
         if("android.intent.action.SEARCH".equals(intent.getAction())) {
            SearchView view = this.getSearchView();
            if(view != null) {
               String query = intent.getStringExtra("query");
               view.setQuery(query, true);
               if(!DeviceInfo.isNetworkAvailable(this) && !isOfflineAvailable(this)) {
                  LookupWarning.show(this, null);
               }
            }
         }
      }

   }

   /**
    * Re-derives ad state from whatever the details pane holds instead of toggling, so repeated
    * calls from the back-stack listener, ad callbacks, registration and resume agree. The banner
    * is started or stopped with its listeners, fragments get the current ad state, and an
    * interstitial preload is requested each time.
    */
   private void refreshUi() {
      Fragment fragment = this.getDetailFragment();
      if(this.adBanner != null) {
         if(this.shouldShowAds(fragment)) {
            this.adBanner.setOnGoPremiumListener(this);
            this.adBanner.setBannerSizeChangedListener(this);
            this.adBanner.start(this);
         } else {
            this.adBanner.setOnGoPremiumListener(null);
            this.adBanner.setBannerSizeChangedListener(null);
            this.adBanner.stop();
         }
      }

      if(fragment instanceof ArticlePagerFragment) {
         ((ArticlePagerFragment)fragment).setAdListener(this);
      }

      if(fragment instanceof BaseListFragment) {
         ((BaseListFragment)fragment).setAdsState(this.monetizationReady, AppAcceptance.isAccepted(this));
      }

      // headersEnabled is a static shared by every SearchListAdapter: on only for accepted terms
      // on a phone, and forced off when the dictionary manager has no list ad key.
      SearchListAdapter.headersEnabled = AppAcceptance.isAccepted(this) && !DisplayUtils.isTablet(this);
      if(DictionaryManager.getInstance(this).getListAdKey() != null) {
         if(fragment instanceof SearchResultsFragment) {
            ((SearchResultsFragment)fragment).refreshAdapter();
         }
      } else {
         SearchListAdapter.headersEnabled = false;
      }

      this.preloadInterstitial(this);
   }

   /**
    * Marks the license as shown before the dialog appears. Declining or cancelling ends the whole
    * process with System.exit. Accepting runs the predefined key check, refreshes the UI unless a
    * registration request went out (onRegistrationResult refreshes then), and stores that the
    * agreement need not show again.
    */
   private void showLicenseAgreement() {
      CommercialPopupManager.licenseShown = true;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.license_agreement_title);
      builder.setMessage(CommercialPopupManager.licenseText);
      builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if(!MainActivity.this.checkPredefinedKey(DictionaryManager.getInstance(MainActivity.this))) {
               MainActivity.this.refreshUi();
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
            editor.putBoolean("show_license_agreement", false);
            editor.commit();
            dialog.dismiss();
         }
      });
      builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            System.exit(0);
         }
      });
      builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            System.exit(0);
         }
      });
      builder.show();
   }

   /**
    * Uses the current dictionary, or the first listed one when none is current. On tablets the
    * fragment shows as a dialog; on phones it fills the details pane under a back-stack entry
    * named 'About'.
    */
   private void showAboutDialog() {
      FragmentManager manager = this.getSupportFragmentManager();
      String key = DictionaryManager.getInstance(this).getCurrentDictionaryKey();
      AboutDictionaryFragment about = AboutDictionaryFragment.newInstance(key == null ? DictionaryManager.getInstance(this).getDictionaries()[0].getKey() : key, false);
      if(DisplayUtils.isTablet(this)) {
         about.show(manager, "AboutDictionaryFragment");
      } else {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         about.setShowsDialog(false);
         this.replaceDetailPane(transaction, R.id.details_pane, about);
         transaction.addToBackStack("About");
         transaction.commit();
      }
   }

   /**
    * Creates a new empty search screen every time and caches it, even when one is already in the
    * pane.
    */
   private void showDictionaryFragment() {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      this.searchFragment = SearchResultsFragment.newInstance("", 0);
      this.replaceDetailPane(transaction, R.id.details_pane, this.searchFragment);
      transaction.addToBackStack(SearchResultsFragment.class.getCanonicalName());
      transaction.commitAllowingStateLoss();
   }

   /**
    * Lifts the share button above whatever sits at the bottom edge, a banner or a native ad;
    * margin is in pixels.
    */
   private void setBottomMargin(int margin) {
      if(this.shareButton != null) {
         FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.shareButton.getLayoutParams();
         params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, margin);
      }

   }

   /**
    * Without the search menu item the intent is parked with pendingIntent set; otherwise its
    * action is rewritten to VIEW before the item expands.
    */
   private void handleLocateIntent(Intent intent) {
      if(this.searchMenuItem == null) {
         this.pendingIntent = true;
         this.setIntent(intent);
      } else {
         intent.setAction("android.intent.action.VIEW");
         this.setIntent(intent);
         this.searchMenuItem.expandActionView();
      }

   }

   private void replaceDetailFragmentNoStack(Fragment fragment) {
      this.replaceDetailFragment(fragment);
   }

   /**
    * Opens a pager on the URL and its neighbours from the search list: the attached search
    * screen's adapter, or a fresh one on the last open dictionary when there is no search screen.
    * When the URL isn't among the collected words, or the search screen has no attached adapter,
    * the pager holds just that URL at position 0.
    */
   private boolean showWordList(Fragment fragment, String url) {
      if(this.searchFragment == null) {
         Fragment current = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
         if(current instanceof SearchResultsFragment) {
            this.searchFragment = (SearchResultsFragment)current;
         }
      }

      SearchListAdapter adapter;
      if(this.searchFragment != null) {
         adapter = (SearchListAdapter)this.searchFragment.getAdapterIfAttached();
      } else {
         adapter = new SearchListAdapter();
         adapter.setDictionaryKey(MSDictApp.getLastOpenDictionary(this));
      }

      ArrayList<String> words = new ArrayList<>();
      int position = this.collectWords(adapter, url, words);
      if(position == -1) {
         words.clear();
         words.add(url);
         position = 0;
      }

      this.replaceDetailFragment(ArticlePagerFragment.newInstance(fragment, words, position));
      return true;
   }

   /**
    * Every dictionary is checked: each enabled one whose key starts the URL, while billing is not
    * connected, opens the purchase screen with the given origin and marks the URL as locked.
    */
   private boolean checkLockedDictionary(String url, String origin) {
      Dictionary[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();
      boolean locked = false;

      for(Dictionary dictionary : dictionaries) {
         if(dictionary.isEnabled() && url.startsWith(dictionary.getKey()) && !Billing.isConnected(this)) {
            this.showGoPremium(origin);
            locked = true;
         }
      }

      return locked;
   }

   /**
    * Checks the first drawer entry whose id matches and tells the adapter; an id absent from the
    * list changes nothing, and -1 unchecks the current item.
    */
   public void selectDrawerItem(int itemId) {
      if(this.drawerList != null) {
         if(itemId != -1) {
            for(int position = 0; position < this.drawerList.getCount(); ++position) {
               if(((DrawerEntry)this.drawerList.getItemAtPosition(position)).getId() == itemId) {
                  this.drawerList.setItemChecked(position, true);
                  ((DrawerAdapter)this.drawerList.getAdapter()).setSelectedPosition(position);
                  return;
               }
            }

            return;
         }

         int checked = this.drawerList.getCheckedItemPosition();
         this.drawerList.setItemChecked(checked, false);
      }

   }

   /**
    * A query equal to the clipboard action string is replaced by the clipboard text. Unless lookup
    * help is due, the query goes into the box, and the LOOKUP_SEARCH extra decides whether the
    * back stack is emptied first.
    */
   private void handleSearchAction(Intent intent) {
      String query = intent.getStringExtra("query");
      if("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(query)) {
         query = DeviceInfo.readClipboard(this);
      }

      boolean helpIfNeverShown = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
      boolean showHelp = LookupHelpDialog.shouldShowHelp(this) && helpIfNeverShown;
      boolean lookupSearch = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);
      if(showHelp) {
         this.showLookupHelp(query, "search");
      } else {
         this.setSearchQuery(query, lookupSearch);
      }

   }

   /**
    * Swaps the details pane and pushes an unnamed back-stack entry. On API 24 and later, once the
    * stack holds 15 entries it is cut back to 2 before the push, so the next screen leaves 3
    * entries instead of 16. The commit is asynchronous; a posted executePendingTransactions
    * flushes it on the next message, swallowing IllegalStateException.
    */
   @TargetApi(11)
   private void replaceDetailFragment(Fragment fragment) {
      if(this.actionMode != null) {
         this.actionMode.finish();
      }

      this.actionMode = null;
      final FragmentManager manager = this.getSupportFragmentManager();
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && manager.getBackStackEntryCount() >= 15) {
         while(manager.getBackStackEntryCount() > 2) {
            manager.popBackStackImmediate();
         }
      }

      FragmentTransaction transaction = manager.beginTransaction();
      this.replaceDetailPane(transaction, R.id.details_pane, fragment, null);
      transaction.addToBackStack(null);
      transaction.commitAllowingStateLoss();
      new Handler().post(new Runnable() {
         @Override
         public void run() {
            try {
               manager.executePendingTransactions();
            } catch (IllegalStateException e) {
            }

         }
      });
   }

   // True when no installed dictionary needs the network
   public static boolean isOfflineAvailable(Context context) {
      DictionaryManager manager = DictionaryManager.getInstance(context);
      Dictionary[] dictionaries = manager.getDictionaries();

      // Calls activateDictionary on each key in order and answers false at the first that returns
      // true; a null or empty list gives true.
      for(int i = 0; dictionaries != null && i < dictionaries.length; ++i) {
         if(manager.activateDictionary(dictionaries[i].getKey())) {
            return false;
         }
      }

      return true;
   }

   /**
    * With a target screen, opens the bulk notification activity under request code 4201, whose
    * result onActivityResult passes only to the superclass call at its top; without one, the
    * purchase screen opens instead.
    */
   private void openBulkNotification(Intent intent) {
      String target = intent.getStringExtra("bulk_notification_target_screen");
      if(!TextUtils.isEmpty(target)) {
         Intent bulkIntent = new Intent(this, BulkNotificationActivity.class);
         bulkIntent.putExtra("bulk_notification_target_screen", target);
         this.startActivityForResult(bulkIntent, 4201);
         this.clearIntentAction();
      } else {
         this.showGoPremium("Notification_Bulk");
      }

   }

   /**
    * Fills the pane with a new bookmarks list under the back-stack name 'Favorites'. It uses
    * commit(), so it must run before the state is saved.
    */
   private void showFavorites(Fragment fragment) {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      BookmarksFragment bookmarks = new BookmarksFragment();
      this.replaceDetailPane(transaction, R.id.details_pane, bookmarks);
      transaction.addToBackStack("Favorites");
      transaction.commit();
   }

   /**
    * Hidden on both settings screens; on the about screen it follows the multi-pane layout, in the
    * article pager it follows monetizationReady, and every other screen, including an empty pane,
    * shows it.
    */
   private boolean shouldShowAds(Fragment fragment) {
      boolean show = true;
      if(!(fragment instanceof SettingsFragment) && !(fragment instanceof TTTSettingsFragment)) {
         if(fragment instanceof AboutDictionaryFragment) {
            show = this.isMultiPane();
         } else if(fragment instanceof ArticlePagerFragment) {
            show = this.monetizationReady;
         }
      } else {
         show = false;
      }

      return show;
   }

   /**
    * Finds only fragments whose transactions have executed, which is why the dialog helpers check
    * again inside a posted message.
    */
   private Fragment findFragmentByTag(String tag) {
      FragmentManager manager = this.getSupportFragmentManager();
      return manager != null ? manager.findFragmentByTag(tag) : null;
   }

   /**
    * Closes a showing share dialog, opens today's word, and clears the action so the same
    * notification intent is not handled again.
    */
   private void showWordOfDayFromNotification(String action) {
      if(this.waitDialog != null && this.waitDialog.isAdded()) {
         this.waitDialog.dismissAllowingStateLoss();
      }

      this.showWordOfDay(Calendar.getInstance().getTimeInMillis());
      this.clearIntentAction();
   }

   private boolean isFragmentAdded(String tag) {
      Fragment fragment = this.findFragmentByTag(tag);
      return fragment != null && fragment.isAdded();
   }

   /**
    * The new intent keeps only the action and the bulk notification target; every other extra of
    * the current intent is dropped.
    */
   private void setIntentAction(String action) {
      Intent intent = new Intent();
      intent.setAction(action);
      intent.putExtra("bulk_notification_target_screen", this.getIntent().getStringExtra("bulk_notification_target_screen"));
      this.setIntent(intent);
   }

   /**
    * Reuses an article fragment already in the pane; otherwise a new one is pushed before the
    * article is requested.
    */
   private boolean showArticle(String url) {
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
      ArticleFragment article;
      if(fragment instanceof ArticleFragment) {
         article = (ArticleFragment)fragment;
      } else {
         article = new ArticleFragment();
         this.replaceDetailFragment(article);
      }

      article.loadArticle(url);
      return true;
   }

   /**
    * Parses everything after the first 'idx=' as an integer. Example: '...?idx=42' gives 42;
    * '...idx=42&x' fails to parse and gives -1, as do null and URLs without the marker.
    */
   private int parseIndex(String url) {
      int index = -1;
      if(url != null) {
         int start = url.indexOf("idx=");
         if(start != -1) {
            String value = url.substring(start + "idx=".length());

            try {
               index = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
         }
      }

      return index;
   }

   /**
    * Links under the bookmarks path open that bookmarks screen; any other URL returns false for
    * the next handler.
    */
   private boolean handleBookmarkLink(String url) {
      boolean handled;
      if(url != null && url.startsWith("//bookmarks/")) {
         this.replaceDetailFragmentNoStack(BookmarksFragment.newInstance(BookmarksFragment.parsePath(url)));
         handled = true;
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * Article popups, the bulk, trial and personal notifications, and startup count as targets;
    * showGoPremium gives these the bottom sheet for one-time purchases and every other origin the
    * full dialog.
    */
   private boolean isNotificationTarget(String origin) {
      boolean target = true;
      switch(origin) {
      case "Article_Popup":
      case "Notification_Bulk":
      case "Notification_Trial":
      case "Notification_Personal":
      case "On_Startup":
         break;
      default:
         target = false;
         break;
      }

      return target;
   }

   /**
    * These lookups call findViewById on every call, so they return null when the current layout
    * lacks the view.
    */
   public ProgressBar getAudioProgressBar() {
      return this.findViewById(R.id.imageAudioProgress);
   }

   public TextView getWordTextView() {
      return this.findViewById(R.id.textWord);
   }

   public ImageView getTitleImageView() {
      return this.findViewById(R.id.imageTitle);
   }

   public ImageView getTitleImageRightView() {
      return this.findViewById(R.id.imageTitleRight);
   }

   public View getToolbarShadowView() {
      return this.findViewById(R.id.viewToolbarShadow);
   }

   public View getLanguageBar() {
      return this.findViewById(R.id.languageBar);
   }

   public SearchView getSearchView() {
      return this.findViewById(R.id.search_view);
   }

   public View getToolbarLayout() {
      return this.findViewById(R.id.layoutToolbar);
   }

   public ImageView getAudioImage() {
      return this.findViewById(R.id.imageAudio);
   }

   /**
    * Only visibility changes; setupOfflineSwitch still owns the switch state inside the bar.
    */
   public void hideOfflineBar() {
      this.findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode).setVisibility(View.GONE);
   }

   /**
    * Shows the search screen for the box's text without raising the keyboard.
    */
   public void runSearchText() {
      this.searchFor(this.searchView.getQuery().toString());
   }

   /**
    * Hides the scope bar and forgets the cached search screen. With an empty stack only the drawer
    * and ads are refreshed; otherwise the stack is popped back through the entry named for search,
    * inclusive.
    */
   void clearSearchFragment() {
      if(this.searchFragment == null) {
         return;
      }

      this.searchFragment.setScopeBarShown(false);
      this.searchFragment = null;
      FragmentManager manager = this.getSupportFragmentManager();
      if(manager.getBackStackEntryCount() == 0) {
         this.updateDrawerAndAds();
         return;
      }

      manager.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
   }

   public boolean isActivityResumed() {
      return this.resumed;
   }

   /**
    * Besides the drawer highlight: on a tablet, an about screen found in the pane is popped and
    * reopened as a dialog, the way showAboutDialog presents it there.
    */
   void updateDrawerAndAds() {
      this.updateDrawerSelection();
      if(DisplayUtils.isTablet(this) && this.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof AboutDictionaryFragment) {
         this.onBackPressed();
         this.showAboutDialog();
      }

   }

   /**
    * Clears the dictionary cache, the history list and all bookmarks, saving each store, and then
    * recreates the activity so every screen reloads.
    */
   public void resetData() {
      DictionaryManager.resetDictionaryCache(this);
      WordListProvider history = WordListProvider.load(this);
      history.clear();
      history.save(this);
      BookmarkStore.getBookmarks(this).clearChildren();
      BookmarkStore.persistBookmarks(this);
      this.restart();
   }

   /**
    * recreate saves state and builds a new instance from it, so that instance starts with
    * pendingIntent false and does not replay the launch intent.
    */
   public void restart() {
      this.recreate();
   }

   public void showDownloadReadyDialog() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.message_download_ready_title);
      builder.setMessage(R.string.message_download_ready_text);
      builder.setNeutralButton(android.R.string.ok, null);
      builder.create().show();
   }

   public void showTapToTranslateSettings() {
      this.replaceDetailFragment(TTTSettingsFragment.newInstance());
   }

   /**
    * Tries the URLs in order and stops at the first one an activity opens; if every one throws,
    * nothing is shown.
    */
   void openUrlList() {
      String[] urls = Urls.urls;
      if(urls == null) {
         return;
      }

      int i = 0;
      while(i < urls.length) {
         try {
            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(urls[i])));
            return;
         } catch (Exception e) {
            e.printStackTrace();
            ++i;
         }
      }
   }

   /**
    * Only when BookmarkStore reports that bookmark. A dialog left under the same tag is removed in
    * the same transaction as the new one is added; a finishing activity gets no dialog, though
    * cacheIndexDialog is still replaced.
    */
   public void showCacheIndexDialog() {
      if(BookmarkStore.hasOpusBookmark(this)) {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         Fragment existing = this.getSupportFragmentManager().findFragmentByTag(CacheIndexDialogFragment.class.getCanonicalName());
         if(existing != null) {
            transaction.remove(existing);
         }

         this.cacheIndexDialog = new CacheIndexDialogFragment();
         if(!this.isFinishing()) {
            try {
               transaction.add(this.cacheIndexDialog, CacheIndexDialogFragment.class.getCanonicalName());
               transaction.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
            }
         }
      }

   }

   public void showLookupDialog() {
      this.showSearchLookupHelp(null);
   }

   /**
    * Marks the prompt as shown only when an article pager is in the pane. Either button closes the
    * dialog; only Download runs handleDownloadRequest and, on the settings screen, disables its
    * download preference. Returns true in every case.
    */
   public boolean showDownloadPrompt() {
      if(this.getDetailFragment() instanceof ArticlePagerFragment) {
         CommercialPopupManager.downloadPromptShown = true;
      }

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            if(which == DialogInterface.BUTTON_POSITIVE) {
               MainActivity.this.handleDownloadRequest();
               Fragment fragment = MainActivity.this.getDetailFragment();
               if(fragment instanceof SettingsFragment) {
                  ((SettingsFragment)fragment).disableDownloadPref();
               }
            }

         }
      };
      Context context = MSDictApp.asContext(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(R.string.title_download_whole_dict);
      builder.setView(View.inflate(context, R.layout.download_prompt, null));
      builder.setNegativeButton(R.string.btn_do_not_download, listener);
      builder.setPositiveButton(R.string.btn_download, listener);
      this.downloadPrompt = builder.create();
      this.downloadPrompt.setOnDismissListener(new DialogInterface.OnDismissListener() {
         // Runs for both buttons and for cancel, including cancelDownloadPrompt from onPause. A
         // ticked box suppresses later prompts, and the field is reset so cancelDownloadPrompt
         // won't act on a closed dialog.
         @Override
         public void onDismiss(DialogInterface dialog) {
            if(MainActivity.this.downloadPrompt == null) {
               return;
            }

            if(((CheckBox)MainActivity.this.downloadPrompt.findViewById(R.id.check_box)).isChecked()) {
               CommercialPopupManager.setDownloadPromptSuppressed(MainActivity.this, true);
            }

            MainActivity.this.downloadPrompt = null;
         }
      });
      this.downloadPrompt.show();
      return true;
   }

   /**
    * Online: the in-app rate dialog when allowed, else the store page. Offline: the download-state
    * popup appears instead and false is returned; any exception also gives false.
    */
   public boolean rateApp() {
      try {
         try {
            boolean shown;
            if(AppStates.isOnline(this)) {
               shown = AppConfig.canShowRate() ? this.showRateDialog() : this.openMarketPage();
            } else {
               this.handlePopup(CommercialPopupManager.getDownloadState(this, false), null);
               shown = false;
            }

            return shown;
         } catch (Exception e) {
            e.printStackTrace();
            return false;
         }
      } catch (Throwable t) {
      }

      return false;
   }

   public void showOfflineBar() {
      this.findViewById(R.id.layoutToolbar).findViewById(R.id.offlineMode).setVisibility(View.VISIBLE);
   }

   /**
    * The check runs again when the posted message executes, since the buy screen or this dialog
    * may have been added in between.
    */
   public void showRemoveAds() {
      if(!this.isInAppFragmentShown() && !this.isRemoveAdsDialogShown()) {
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               if(!MainActivity.this.isInAppFragmentShown() && !MainActivity.this.isRemoveAdsDialogShown()) {
                  try {
                     FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                     transaction.add(new ProVersionCheck(), ProVersionCheck.TAG);
                     transaction.commitAllowingStateLoss();
                  } catch (IllegalStateException e) {
                  }
               }
            }
         });
      }

   }

   public void clearToolbarMenu() {
      if(this.toolbar != null) {
         this.toolbar.getMenu().clear();
      }

   }

   /**
    * Same origin label as the banner's premium button.
    */
   @Override
   public void onNoAdsClicked() {
      this.showGoPremium("Ad_Banner_Premium");
   }

   /**
    * Pixels: the banner height plus 8dp, or 80dp with no banner. Example at density 2: a 100px
    * banner gives 116px.
    */
   @Override
   public void onBannerSizeChanged() {
      this.setBottomMargin(this.adBanner != null ? this.adBanner.getHeight() + (int)DisplayUtils.dpToPx(8.0F) : (int)DisplayUtils.dpToPx(80.0F));
   }

   /**
    * Collects up to 71 list items around the URL's idx (35 each side) whose view type is 0, and
    * returns the URL's position among them, or -1. If the binary search finds nothing, index -1
    * gives the window 0..34, the first 35 items. Example: index 100 collects positions 65 to 135.
    */
   public int collectWords(SearchListAdapter adapter, String url, ArrayList<String> words) {
      int position = -1;
      if(adapter != null && url != null) {
         int index = this.binarySearchPosition(this.parseIndex(url), adapter, 0, adapter.getEntryCount() - 1);
         int start = Math.max(0, index - 35);
         int end = Math.min(adapter.getCount() - 1, index + 35);

         for(; start <= end; ++start) {
            if(adapter.getItemViewType(start) == 0) {
               String item = (String)adapter.getItem(start);
               words.add(item);
               if(item.equals(url)) {
                  position = words.size() - 1;
               }
            }
         }
      }

      return position;
   }

   /**
    * Sets monetizationReady and recomputes; in the article pager this turns the banner on.
    */
   @Override
   public void onNoAd() {
      this.monetizationReady = true;
      this.refreshUi();
   }

   /**
    * Changes the horizontal toolbar layout's right margin in pixels, keeping the other margins.
    */
   public void setToolbarRightMargin(int margin) {
      Toolbar.LayoutParams params = (Toolbar.LayoutParams)this.findViewById(R.id.linearToolbarHorizontal).getLayoutParams();
      params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);
   }

   /**
    * When another dictionary must be opened first, showing the article is queued to run after that
    * switch; otherwise it opens at once.
    */
   public void openWordInDictionary(final int index, final String dictionary) {
      if(DictionaryManager.getInstance(this).isDifferentFromCurrent(dictionary)) {
         DictionaryManager.getInstance(this).enqueueUrl(this, dictionary, new Runnable() {
            @Override
            public void run() {
               MainActivity.this.showArticleAtIndex(index, dictionary);
            }
         });
      } else {
         this.showArticleAtIndex(index, dictionary);
      }

   }

   /**
    * time is the day to show, in milliseconds. Offline with no offline data, the download popup
    * appears instead of the screen.
    */
   public void showWordOfDay(long time) {
      if(!AppStates.isOnline(this) && !isOfflineAvailable(this)) {
         this.handlePopup(CommercialPopupManager.getDownloadState(this, true), null);
      } else {
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         WordOfDayFragment wordOfDay = WordOfDayFragment.newInstance(time);
         this.replaceDetailPane(transaction, R.id.details_pane, wordOfDay);
         transaction.addToBackStack(WordOfDayFragment.class.getCanonicalName());
         transaction.commitAllowingStateLoss();
      }

   }

   /**
    * Creates the manager once, then asks it to preload on every call.
    */
   public void preloadInterstitial(Context context) {
      if(this.interstitialAdManager == null) {
         this.interstitialAdManager = new InterstitialAdManager(context);
      }

      this.interstitialAdManager.preload(context);
   }

   /**
    * A dialog left under the same tag is removed in the same transaction. The listener is set only
    * when non-null, and a finishing activity gets no dialog.
    */
   public void showListenerDialog(DialogInterface.OnDismissListener listener) {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      Fragment existing = this.getSupportFragmentManager().findFragmentByTag(ListenerDialogFragment.class.getCanonicalName());
      if(existing != null) {
         transaction.remove(existing);
      }

      this.listenerDialog = new ListenerDialogFragment();
      if(listener != null) {
         this.listenerDialog.setDismissListener(listener);
      }

      if(!this.isFinishing()) {
         try {
            transaction.add(this.listenerDialog, ListenerDialogFragment.class.getCanonicalName());
            transaction.commitAllowingStateLoss();
         } catch (IllegalStateException e) {
         }
      }

   }

   /**
    * Both open the recent list with a back-stack entry named 'Recent'; the position goes to
    * RecentFragment as an argument, and showDetailFragment passes -1. commit() means these must
    * run before the state is saved.
    */
   public void showDetailFragment(Fragment fragment) {
      this.showRecentFragment(fragment, -1);
   }

   public void showRecentFragment(Fragment fragment, int position) {
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      RecentFragment recent = new RecentFragment();
      Bundle arguments = new Bundle();
      arguments.putInt("position", position);
      recent.setArguments(arguments);
      this.replaceDetailPane(transaction, R.id.details_pane, recent);
      transaction.addToBackStack("Recent");
      transaction.commit();
   }

   /**
    * Routes every link. A foreign scheme such as 'http' goes to another app through VIEW, with a
    * toast when none accepts it. The app's own scheme is stripped by dropping the first 7
    * characters, the scheme name and its colon, and the rest is parsed again.
    */
   @Override
   public void onFragmentResult(Fragment fragment, String url) {
      UrlParser parser = UrlParser.parse(url);
      if(parser.getScheme() != null) {
         if(!parser.getScheme().equalsIgnoreCase("msdict")) {
            try {
               this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(parser.toString())));
            } catch (ActivityNotFoundException e) {
               Toast.makeText(this, "No application can handle this request.", Toast.LENGTH_LONG).show();
            }
            return;
         }

         url = url.substring(7);
         parser = UrlParser.parse(url);
      }

      // The first handler that returns true ends the chain: locked dictionary, table of contents,
      // bookmarks, then the word pager.
      if(!this.checkLockedDictionary(url, "Article_Popup") && !this.handleLocalArticle(url, parser) && !this.handleBookmarkLink(url) && !this.showWordList(fragment, url)) {
         this.showArticle(url);
      }

   }

   public void replaceDetailPane(FragmentTransaction transaction, int containerId, Fragment fragment) {
      this.replaceDetailPane(transaction, containerId, fragment, null);
   }

   /**
    * Removes the current pane fragment and replaces it in the same transaction; the caller decides
    * on back stack and commit. The drawer highlight is computed here from the pane before the
    * transaction runs, and the back-stack listener recomputes it after pushes and pops.
    */
   public void replaceDetailPane(FragmentTransaction transaction, int containerId, Fragment fragment, String tag) {
      Fragment current = this.getSupportFragmentManager().findFragmentById(containerId);
      if(current != null) {
         transaction.remove(current);
      }

      if(tag == null) {
         transaction.replace(containerId, fragment);
      } else {
         transaction.replace(containerId, fragment, tag);
      }

      this.updateDrawerSelection();
   }

   /**
    * The origin is used only for GoPremium. For Rate, RatingHelper is told the dialog was shown
    * whatever showRateDialog returns.
    */
   public void handlePopup(CommercialPopupManager.PopupType popup, String origin) {
      switch(popup) {
      case GoPremium:
         this.showGoPremium(origin);
         break;
      case RemoveAds:
         this.showRemoveAds();
         break;
      case OfferApp:
         this.showPendingOffer();
         break;
      case LicenseAgreement:
         this.showLicenseAgreement();
         break;
      case Interstitial:
         this.showInterstitial(this);
         break;
      case Rate:
         this.showRateDialog();
         RatingHelper.onRateDialogShown();
         break;
      case Download:
         this.showDownloadPrompt();
         break;
      case NoInternetConnection:
         NetworkNotices.showNoInternetDialog(this);
         break;
      default:
         break;
      }

   }

   /**
    * Held until onInitialized finds a changed license and calls onChange on it.
    */
   public void setDictionaryListener(DictionaryManager.Callback listener) {
      this.dictionaryListener = listener;
   }

   /**
    * Runs on every onStart and after back-stack resets; onStop removes the query listener, so this
    * is where it is put back.
    */
   protected void setupSearchView(SearchView view) {
      if(view != null) {
         view.setVisibility(View.VISIBLE);
         view.setSearchActivity(this);
         view.setImeOptions(EditorInfo.IME_ACTION_NONE);
         view.setQueryHint(this.getString(R.string.search_field_hint));
         if(this.searchLanguage == null) {
            Dictionary[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();
            if(dictionaries != null && dictionaries.length > 0) {
               this.searchLanguage = dictionaries[0].getLanguage();
            }
         }

         view.setLanguage(this.searchLanguage);
         view.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
               return false;
            }
         });
         view.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
               // Offline with no offline data, non-empty text raises the download popup and no
               // search runs. Otherwise a search runs only when the text changed and the pane
               // shows search results, or home with non-empty text, so typing the first letter on
               // home opens the search screen.
               boolean handled = false;
               if(!AppStates.isOnline(MainActivity.this) && !MainActivity.isOfflineAvailable(MainActivity.this)) {
                  if(!TextUtils.isEmpty(text) && !MainActivity.isOfflineAvailable(MainActivity.this)) {
                     CommercialPopupManager.PopupType popup = CommercialPopupManager.getDownloadState(MainActivity.this, true);
                     MainActivity.this.handlePopup(popup, null);
                  }
               } else {
                  Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
                  boolean isSearch = fragment instanceof SearchResultsFragment;
                  boolean fromHome = text.length() > 0 && fragment instanceof HomeFragment;
                  boolean changed = !TextUtils.equals(MainActivity.this.lastQuery, text);
                  MainActivity.this.lastQuery = text;
                  if((isSearch || fromHome) && changed) {
                     MainActivity.this.searchFor(text);
                     MainActivity.this.pendingQuery = text;
                     handled = true;
                  }
               }

               return handled;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
               // Offline with no offline data, the no-connection popup replaces the search.
               // Otherwise it searches and then opens the word directly: a locator with view 2 and
               // the query text is appended after '?' to the adapter's dictionary key and routed
               // like a link. Returns false, leaving only the search, when the screen, adapter or
               // key is missing.
               if(!AppStates.isOnline(MainActivity.this) && !MainActivity.isOfflineAvailable(MainActivity.this)) {
                  MainActivity.this.handlePopup(CommercialPopupManager.PopupType.NoInternetConnection, null);
                  return false;
               }

               MainActivity.this.searchFor(query);
               if(MainActivity.this.searchFragment == null) {
                  return false;
               }

               SearchListAdapter adapter = (SearchListAdapter)MainActivity.this.searchFragment.getListAdapter();
               if(adapter == null) {
                  return false;
               }

               String base = adapter.getDictionaryKey();
               if(base == null) {
                  return false;
               }

               LocatorWriter locator = new LocatorWriter();
               locator.setView((byte)2);
               locator.setText(query);
               String url = base + "?" + locator.toString();
               MainActivity.this.onFragmentResult(null, url);
               return true;
            }
         });
         view.setOnCameraClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
               // Launches text capture and passes the screen width in pixels.
               Point size = DisplayUtils.getScreenSize(MainActivity.this);
               Intent intent = new Intent(MainActivity.this, OcrCaptureActivity.class);
               intent.putExtra("width", size.x);
               MainActivity.this.startActivity(intent);
            }
         });
      }
   }

   /**
    * Clears monetizationReady and lifts the share button above the native ad: the ad height
    * dimension plus 8dp.
    */
   @Override
   public void onAdReady(Object ad, String placement) {
      this.monetizationReady = false;
      this.refreshUi();
      this.setBottomMargin((int)this.getResources().getDimension(R.dimen.article_native_ad_height) + (int)DisplayUtils.dpToPx(8.0F));
   }

   /**
    * Skipped while finishing; the popup is chosen from the current intent's action with the
    * startup origin.
    */
   @Override
   public void onDictionaryOpened(String dictionary) {
      super.onDictionaryOpened(dictionary);
      if(!this.isFinishing()) {
         this.handlePopup(CommercialPopupManager.getPopupForArticle(this, this.getIntent().getAction()), "On_Startup");
      }

   }

   /**
    * Dismisses any help dialog and adds the new one on a later message, after the dismissal. The
    * third argument is the inverse of shouldShowHelp at that moment.
    */
   public void showLookupHelp(final String word, final String mode) {
      this.dismissLookupFragment();
      new Handler().post(new Runnable() {
         @Override
         public void run() {
            FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
            boolean neverShown = !LookupHelpDialog.shouldShowHelp(MainActivity.this);
            transaction.add(LookupHelpDialog.newInstance(word, mode, neverShown), LookupHelpDialog.TAG);
            transaction.commitAllowingStateLoss();
         }
      });
   }

   /**
    * Searches the word in a fresh unfiltered adapter for that dictionary and opens a pager of up
    * to 71 neighbouring entries (35 each side). Found: the position is the entry whose item id
    * equals the index. Not found: the pager holds only the fallback URL.
    */
   public void showWordInDictionary(String word, String dictionary, String fallback) {
      SearchListAdapter adapter = new SearchListAdapter();
      adapter.setDictionaryKey(dictionary);
      adapter.filterBy("");
      ArrayList<String> words = new ArrayList<>();
      SearchListAdapter.QueryResults results = adapter.getResults();
      int count = adapter.getCount();
      int position = 0;
      int index = this.binarySearchWord(word, results, 0, count);
      if(index != -1) {
         int start = Math.max(0, index - 35);
         int end = Math.min(adapter.getCount() - 1, index + 35);

         for(; start <= end; ++start) {
            if(adapter.getItemViewType(start) == 0) {
               words.add((String)adapter.getItem(start));
               if(adapter.getItemId(start) == index) {
                  position = words.size() - 1;
               }
            }
         }
      } else {
         words.add(fallback);
      }

      this.replaceDetailFragment(ArticlePagerFragment.newInstance(words, position));
   }

   /**
    * Tags are stripped from the link word and kept as pendingQuery; the box changes only when
    * updateQuery is set, by posting setQueryRunnable.
    */
   @Override
   public void onArticleLink(String word, String url, boolean updateQuery) {
      if(word != null && word.length() > 0) {
         this.pendingQuery = HtmlSpans.stripTags(word);
         if(updateQuery) {
            View mainView = this.findViewById(R.id.main_view);
            if(mainView != null) {
               mainView.post(this.setQueryRunnable);
            }
         }
      }

   }

   /**
    * With resetStack the back stack is emptied and the search view set up again before the text
    * goes in; the text is focused but not submitted.
    */
   public void setSearchQuery(String query, boolean resetStack) {
      if(resetStack) {
         this.popWholeBackStack();
         this.initSearchView();
      }

      this.getSearchView().setQuery(query, false);
      this.getSearchView().requestFocus();
   }

   /**
    * The loading dialog is closed before the base class handles the list.
    */
   @Override
   public void onDictionaryListReady(ArrayList<String> dictionaries) {
      this.dismissLoadingDialog();
      super.onDictionaryListReady(dictionaries);
   }

   @Override
   public void openArticleList(ArrayList<String> words, int position) {
      this.replaceDetailFragment(ArticlePagerFragment.newInstance(words, position));
   }

   /**
    * Marks the predefined key as checked whatever the result. Success makes the user premium,
    * resets data when the cache is outdated and recreates the activity. Failure with no devices
    * counted finishes the activity. onDictionariesUpdated runs in both cases.
    */
   @Override
   public void onRegistrationResult(boolean success) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean("predefined-key-checked", true);
      editor.commit();
      this.refreshUi();
      if(success) {
         MSDictApp.setPremium(true, this);
         if(DictionaryManager.isCacheOutdated(this)) {
            this.resetData();
         }

         this.restart();
         this.dismissInAppDialog();
      } else if(DeviceUtils.getInstance(this).getCount() <= 0) {
         CommercialPopupManager.downloadHandled = false;
         this.finish();
      }

      this.onDictionariesUpdated();
   }

   /**
    * Returns true only when a registration request was sent, and onRegistrationResult handles the
    * rest then. With no key resource the check is marked done; with a key but no network nothing
    * is stored, so a later call tries again.
    */
   boolean checkPredefinedKey(DictionaryManager manager) {
      if(manager != null && manager.isLoaded()) {
         this.loadDictionaries();
         TrialManager trial = TrialManager.getInstance();
         if(!trial.isActivated()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            if(!preferences.getBoolean("predefined-key-checked", false)) {
               String key = trial.readKeyResource();
               if(key == null) {
                  SharedPreferences.Editor editor = preferences.edit();
                  editor.putBoolean("predefined-key-checked", true);
                  editor.commit();
               } else if(DeviceInfo.isNetworkAvailable(this)) {
                  new RegistrationRequest(this).submit(key);
                  return true;
               }
            }
         }
      }

      return false;
   }

   /**
    * Returns false for every toolbar action.
    */
   @Override
   public boolean onToolbarFragmentAction(ToolbarFragment fragment) {
      return false;
   }

   @Override
   public Activity getHostActivity() {
      return this;
   }

   /**
    * Opens a pager of up to 71 entries around index in an unfiltered adapter. Example: index 100
    * takes positions 65 to 135, keeping view type 0; the position is the entry whose item id is
    * 100, and stays 0 if none matches.
    */
   public void showArticleAtIndex(int index, String dictionary) {
      SearchListAdapter adapter = new SearchListAdapter();
      adapter.setDictionaryKey(dictionary);
      adapter.filterBy("");
      ArrayList<String> words = new ArrayList<>();
      int position = 0;
      int start = Math.max(0, index - 35);
      int end = Math.min(adapter.getCount() - 1, index + 35);

      for(; start <= end; ++start) {
         if(adapter.getItemViewType(start) == 0) {
            words.add((String)adapter.getItem(start));
            if(adapter.getItemId(start) == index) {
               position = words.size() - 1;
            }
         }
      }

      this.replaceDetailFragment(ArticlePagerFragment.newInstance(words, position));
   }

   /**
    * Data is reset only when the new dictionary is new to the manager and the cache is outdated.
    */
   @Override
   public void onDictionaryChanged(String dictionary) {
      super.onDictionaryChanged(dictionary);
      if(DictionaryManager.getInstance(this).isNewDictionary() && DictionaryManager.isCacheOutdated(this)) {
         this.resetData();
      }

   }

   /**
    * Reuses the search screen in the pane, or pushes a new one tagged for clearSearchFragment
    * whose layout starts at the box's left edge. The separate show transaction makes it visible
    * either way. With showKeyboard, focus and the keyboard toggle happen on a later message.
    */
   public void showSearchFragment(String text, boolean showKeyboard) {
      FragmentManager manager = this.getSupportFragmentManager();
      int left = this.searchView.getLeft();
      Fragment fragment = manager.findFragmentById(R.id.details_pane);
      if(fragment instanceof SearchResultsFragment) {
         this.searchFragment = (SearchResultsFragment)fragment;
      } else {
         this.searchFragment = SearchResultsFragment.newInstance(text, left);
         FragmentTransaction transaction = manager.beginTransaction();
         this.replaceDetailPane(transaction, R.id.details_pane, this.searchFragment, "msdict_search_fragment");
         transaction.addToBackStack(SearchResultsFragment.class.getCanonicalName());
         transaction.commitAllowingStateLoss();
      }

      manager.beginTransaction().show(this.searchFragment).commitAllowingStateLoss();
      this.searchFragment.setScopeBarShown(true);
      this.searchFragment.setSearchText(text);
      if(showKeyboard) {
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               MainActivity.this.getSearchView().requestFocus();
               MainActivity.this.toggleKeyboard();
            }
         });
      }

   }

   @Override
   public void openWordList(ArrayList<String> words, int position) {
      this.replaceDetailFragment(ArticlePagerFragment.newInstance(words, position));
   }

   /**
    * The tap-to-translate service starts only after an interstitial actually shows; with no
    * manager the result is false.
    */
   public boolean showInterstitial(Context context) {
      boolean shown;
      if(this.interstitialAdManager != null) {
         shown = this.interstitialAdManager.showInterstitial(context);
      } else {
         shown = false;
      }

      if(shown) {
         TapToTranslateService.start(this);
      }

      return shown;
   }

   /**
    * Refreshes ads and re-evaluates the offline switch, which may turn it off and store that.
    */
   @Override
   public void onDictionaryStateChanged() {
      this.refreshUi();
      this.setupOfflineSwitch();
   }

   /**
    * Offline with no offline data, the download popup waits until ensureDownloaded calls back;
    * otherwise the next scheduled popup is shown with the article origin.
    */
   @Override
   public void onArticleOpened(String url) {
      if(!AppStates.isOnline(this) && !isOfflineAvailable(this)) {
         DictionaryManager.ensureDownloaded(this, url, new Runnable() {
            @Override
            public void run() {
               CommercialPopupManager.PopupType popup = CommercialPopupManager.getDownloadState(MainActivity.this, true);
               MainActivity.this.handlePopup(popup, "Article_Popup");
            }
         });
      } else {
         this.handlePopup(CommercialPopupManager.getNextPopup(this), "Article_Popup");
      }
   }

   /**
    * The popup is chosen from the intent action before the base class continues its startup
    * handling.
    */
   @Override
   protected void onStartupCheck(boolean passed) {
      if(!this.isFinishing()) {
         this.handlePopup(CommercialPopupManager.getPopupForIntent(this, this.getIntent().getAction()), "On_Startup");
      }

      super.onStartupCheck(passed);
   }

   /**
    * A touch-down outside the focused text field clears its focus and hides the keyboard. Raw
    * touch coordinates and the global visible rectangle are both in screen space, so they compare
    * directly.
    */
   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      if(event.getAction() == MotionEvent.ACTION_DOWN) {
         View focused = this.getCurrentFocus();
         if(focused instanceof EditText) {
            Rect bounds = new Rect();
            focused.getGlobalVisibleRect(bounds);
            if(!bounds.contains((int)event.getRawX(), (int)event.getRawY())) {
               focused.clearFocus();
               ((InputMethodManager)this.getSystemService("input_method")).hideSoftInputFromWindow(focused.getWindowToken(), 0);
            }
         }
      }

      return super.dispatchTouchEvent(event);
   }

   /**
    * Closes whichever buy screen is up once a purchase completes.
    */
   @Override
   protected void onPurchaseFinished() {
      this.dismissInAppDialog();
   }

   public void searchFor(String text) {
      this.showSearchFragment(text, false);
   }

   public void setDrawerIndicatorEnabled(boolean enabled) {
      this.drawerToggle.setDrawerIndicatorEnabled(enabled);
   }

   /**
    * Closes the remove-ads dialog once that flow ends.
    */
   @Override
   protected void onRemoveAdsFinished() {
      this.dismissDialog(this.getRemoveAdsDialog());
   }

   /**
    * A pager with this URL as its only page.
    */
   public void showSingleArticle(String url) {
      ArrayList<String> words = new ArrayList<>();
      words.add(url);
      this.replaceDetailFragment(ArticlePagerFragment.newInstance(words, 0));
   }

   public void openSearch(boolean showKeyboard) {
      this.showSearchFragment("", showKeyboard);
   }

   /**
    * Ignored while not resumed. Otherwise rebuilds the drawer, refreshes ads and tells a
    * refresh-aware fragment. For trial or lite users, unless fullVersion holds or the download was
    * declined, and when the manager wants a prompt, the download prompt opens and any buy screen
    * closes.
    */
   @Override
   protected void onDictionariesUpdated() {
      if(this.isActivityResumed()) {
         this.drawerList.setAdapter(new DrawerAdapter(this));
         this.refreshUi();
         Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
         if(fragment instanceof DeviceUtils.RefreshListener) {
            ((DeviceUtils.RefreshListener)fragment).onDictionariesRefreshed();
         }

         boolean fullVersion = MSDictApp.hasFullDictionary(this) && !Billing.isConnected(this);
         if((MSDictApp.isTrialVersion(this) || MSDictApp.isLiteVersion(this)) && !fullVersion && !MSDictApp.isDownloadDeclined(this) && CommercialPopupManager.shouldShowDownloadPrompt(this)) {
            this.handlePopup(CommercialPopupManager.PopupType.Download, null);
            this.dismissInAppDialog();
         }
      }

   }

   /**
    * Stored first, so a search view set up later gets it too.
    */
   public void setLanguage(String language) {
      this.searchLanguage = language;
      if(this.searchView != null) {
         this.searchView.setLanguage(language);
      }

   }

   public void setToolbarTitleVisible(boolean visible) {
      TextView title = this.findViewById(R.id.toolbar_title);
      if(title != null) {
         if(visible) {
            title.setVisibility(View.VISIBLE);
         } else {
            title.setVisibility(View.GONE);
         }
      }

   }

   /**
    * Expects the DrawerAdapter that onResume or onDictionariesUpdated set on the list.
    */
   @Override
   protected void refreshDrawer() {
      ((DrawerAdapter)this.drawerList.getAdapter()).rebuildItems();
   }

   /**
    * Skipped when an offer or buy screen is already added, and checked again on the posted
    * message. The purchase type picks the screen: one-time gives the bottom sheet for notification
    * origins and the dialog otherwise; subscription gives the sheet; subscription-triple the
    * three-option dialog; an uninitialized or unknown type the plain dialog. A destroyed activity
    * gets nothing.
    */
   public void showGoPremium(final String origin) {
      if(!this.isOfferFragmentShown() && !this.isInAppFragmentShown()) {
         this.dismissInAppDialog();
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               if(!MainActivity.this.isOfferFragmentShown() && !MainActivity.this.isInAppFragmentShown()) {
                  if(!MainActivity.this.isDestroyed()) {
                     String type = BuyScreenHelper.getPurchaseType(MainActivity.this);
                     switch(type) {
                     case "one-time":
                        if(MainActivity.this.isNotificationTarget(origin)) {
                           MainActivity.this.addFragmentWithOrigin(new BuyBottomSheet(), InAppDialogFragment.TAG, origin);
                           break;
                        }

                        MainActivity.this.addFragmentWithOrigin(new InAppDialogFragment(), InAppDialogFragment.TAG, origin);
                        break;
                     case "subscription":
                        MainActivity.this.addFragmentWithOrigin(new SubscriptionSheet(), SubscriptionSheet.TAG, origin);
                        break;
                     case "subscription-triple":
                        MainActivity.this.addFragmentWithOrigin(new SubscriptionDialogFragment(), SubscriptionDialogFragment.CLASS_NAME, origin);
                        break;
                     case "not-initialized":
                        MainActivity.this.addFragmentWithOrigin(new InAppDialogFragment(), InAppDialogFragment.TAG, origin);
                        break;
                     default:
                        Log.e("MSDict:", "Unknown inapp type: " + type);
                        MainActivity.this.addFragmentWithOrigin(new InAppDialogFragment(), InAppDialogFragment.TAG, origin);
                        break;
                     }
                  }
               }
            }
         });
      }
   }

   /**
    * Same help dialog, in search mode.
    */
   public void showSearchLookupHelp(String word) {
      this.showLookupHelp(word, "search");
   }

   /**
    * Skipped while a buy screen is up; an existing offer screen is dismissed and the new one added
    * on a later message, after a second check.
    */
   public void showOfferApp(final String app) {
      if(!this.isInAppFragmentShown()) {
         this.dismissOfferFragment();
         new Handler().post(new Runnable() {
            @Override
            public void run() {
               if(!MainActivity.this.isInAppFragmentShown()) {
                  FragmentTransaction transaction = MainActivity.this.getSupportFragmentManager().beginTransaction();
                  transaction.add(OfferAppFragment.newInstance(app), OfferAppFragment.TAG);
                  transaction.commitAllowingStateLoss();
               }
            }
         });
      }
   }

   /**
    * The result arrives in onActivityResult under 4101 and goes to handlePurchaseResult.
    */
   @Override
   public void openPayWithCard() {
      Intent intent = new Intent(this, PayWithCardWebActivity.class);
      intent.putExtra("show_progress_bar", true);
      intent.putExtra("show_error_on_warning", false);
      this.startActivityForResult(intent, 4101);
   }

   /**
    * Order matters: the pane's fragment is told first, then the parked intent is replayed, then
    * the startup popup is chosen from the intent action. A changed license notifies the dictionary
    * listener and refreshes ads.
    */
   @Override
   public void onInitialized() {
      super.onInitialized();
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
      if(fragment instanceof MSDictApp.InitListener) {
         ((MSDictApp.InitListener)fragment).onInitialized();
      }

      this.handlePendingIntent();
      if(!this.isFinishing()) {
         this.handlePopup(CommercialPopupManager.getPopupForIntentAction(this, this.getIntent().getAction()), "On_Startup");
      }

      if(DeviceInfo.hasLicenseChanged(this)) {
         if(this.dictionaryListener != null) {
            this.dictionaryListener.onChange();
         }

         this.refreshUi();
      }

   }

   /**
    * Kept so replaceDetailFragment can finish it on the next screen change.
    */
   @Override
   @TargetApi(11)
   public void onActionModeStarted(ActionMode mode) {
      this.actionMode = mode;
      super.onActionModeStarted(mode);
   }

   /**
    * 4101 goes to the card purchase result and 4201 needs nothing beyond the superclass call at
    * the top. The overlay permission result starts tap-to-translate only when the 'change_dict'
    * flag is set and overlays are now allowed, and clears the flag either way. Anything else
    * closes buy screens and goes to billing.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(requestCode == 4101) {
         this.handlePurchaseResult(resultCode, data);
      } else if(requestCode != 4201) {
         if(requestCode == com.fenlerel.msdict.util.DeviceUtils.REQUEST_OVERLAY_PERMISSION) {
            if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("change_dict", false) && Settings.canDrawOverlays(this)) {
               TapToTranslateSettings.getInstance().setPackageName(this.getPackageName(), true, this);
               MSDictApp.startTapToTranslate(this);
            }

            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("change_dict", false).apply();
         } else {
            boolean handled = false;

            try {
               this.dismissInAppDialog();
               handled = Billing.handleActivityResult(this, requestCode, resultCode, data);
            } catch (Exception e) {
            }

            if(!handled) {
               super.onActivityResult(requestCode, resultCode, data);
            }
         }
      }
   }

   /**
    * Each pager that attaches, including ones rebuilt after recreation, reports its titles through
    * onTitle.
    */
   @Override
   public void onAttachFragment(Fragment fragment) {
      if(fragment instanceof ArticlePagerFragment) {
         ((ArticlePagerFragment)fragment).setTitleListener(this);
      }

   }

   /**
    * An open drawer closes first. An article with content reloads instead of going back. On a
    * phone the last back-stack entry also empties the search box. An IllegalStateException, such
    * as a pop after state is saved, is printed and the press is dropped.
    */
   @Override
   public void onBackPressed() {
      try {
         if(this.drawerLayout.isDrawerOpen(Gravity.START)) {
            this.drawerLayout.closeDrawers();
            return;
         }

         FragmentManager manager = this.getSupportFragmentManager();
         Fragment fragment = manager.findFragmentById(R.id.details_pane);
         if(fragment instanceof ArticleFragment) {
            ArticleFragment article = (ArticleFragment)fragment;
            if(article.hasArticleContent()) {
               article.reloadArticle();
               return;
            }
         }

         if(manager.getBackStackEntryCount() == 1 && !DisplayUtils.isTablet(this)) {
            this.clearSearchQuery();
         }

         super.onBackPressed();
      } catch (IllegalStateException e) {
         e.printStackTrace();
      }

   }

   /**
    * Turning the switch on follows the rules of setupOfflineSwitch; turning it off, by hand or by
    * its forced reset, shows nothing. The stored value is whatever the switch ends up as.
    */
   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      DictionaryManager manager = DictionaryManager.getInstance(this);
      if(!isChecked) {
         // turned off, by hand or by setupOfflineSwitch: nothing to offer
      } else if(DownloadService.isRunning()) {
         button.setChecked(false);
         Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
      } else if(manager.shouldShowUpgrade(this) && !isOfflineAvailable(this)) {
         button.setChecked(false);
         this.handlePopup(CommercialPopupManager.PopupType.Download, null);
      } else if(!manager.shouldShowUpgrade(this)) {
         button.setChecked(false);
         this.showGoPremium("Offline_Mode");
      }

      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
      editor.putBoolean("offline_switch", button.isChecked());
      editor.commit();
   }

   /**
    * The drawer toggle needs the new configuration to resize its indicator.
    */
   @Override
   public void onConfigurationChanged(Configuration configuration) {
      super.onConfigurationChanged(configuration);
      this.drawerToggle.onConfigurationChanged(configuration);
   }

   /**
    * Sets up views and the back-stack listener, and a refresh task that runs onDictionariesUpdated
    * on the main thread. Only a fresh start builds the first screen; initialization starts after
    * both paths.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if(MSDictApp.isPlaceholderAppName) {
         StrictMode.enableDefaults();
      }

      this.initViews();
      FragmentManager manager = this.getSupportFragmentManager();
      manager.addOnBackStackChangedListener(this.backStackListener);
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.refreshTask = new RefreshTask(new Runnable() {
         @Override
         public void run() {
            MainActivity.this.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  MainActivity.this.onDictionariesUpdated();
               }
            });
         }
      });
      if(savedInstanceState == null) {
         this.monetizationReady = false;
         if(!DisplayUtils.isTablet(this)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
         }

         // The 'starting_point' preference picks search or home as the first screen. It has no
         // back-stack entry, so back from it leaves the activity; the transactions execute at once
         // so the pane is filled before onFreshStart.
         boolean startWithSearch = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("starting_point", false);
         FragmentTransaction transaction = manager.beginTransaction();
         BaseListFragment first;
         if(startWithSearch) {
            this.searchFragment = SearchResultsFragment.newInstance("", 0);
            first = this.searchFragment;
         } else {
            first = new HomeFragment();
         }

         this.replaceDetailPane(transaction, R.id.details_pane, first);
         transaction.commit();
         this.getSupportFragmentManager().executePendingTransactions();
         this.onFreshStart();
         TapToTranslatePrefs.allow(this);
      } else {
         // After recreation the fragments come back from saved state and the launch intent is not
         // replayed.
         this.pendingIntent = false;
      }

      this.initializeApp();
   }

   /**
    * Destroys every live banner ad view and releases the interstitial, removes the back-stack
    * listener, drops cached references and recycles the view tree before the banner itself is
    * destroyed.
    */
   @Override
   public void onDestroy() {
      for(AdView adView : SmartAdBanner.liveAdViews) {
         if(adView != null) {
            adView.destroy();
         }
      }

      this.releaseAds();
      super.onDestroy();
      this.getSupportFragmentManager().removeOnBackStackChangedListener(this.backStackListener);
      this.searchMenuItem = null;
      this.searchFragment = null;
      this.recycleViews(this.findViewById(R.id.main_view));
      if(this.adBanner != null) {
         this.adBanner.destroy();
      }

      System.gc();
   }

   /**
    * The drawer id chooses the screen. Help needs a connection and shows the download-state popup
    * offline; a missing browser gets a toast. Word of the day opens for the current time.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
      String item = "NONE";
      if(id == 503L) {
         item = "ABOUT";
         this.showAboutDialog();
      } else if(id == 502L) {
         item = "HELP";
         if(AppStates.isOnline(this)) {
            try {
               String helpUrl = HelpUrls.getHelpUrl(this);
               this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(helpUrl)));
            } catch (ActivityNotFoundException e) {
               Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
               e.printStackTrace();
            }
         } else {
            this.handlePopup(CommercialPopupManager.getDownloadState(this, false), null);
         }
      } else if(id == 104L) {
         item = "GO_PREMIUM";
         this.showGoPremium("Drawer_Menu");
      } else if(id == 301L) {
         item = "WORD_DAY";
         this.showWordOfDay(Calendar.getInstance().getTimeInMillis());
      } else if(id == 102L) {
         item = "SPECIAL_TOPICS";
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         TocFragment toc = new TocFragment();
         this.replaceDetailPane(transaction, R.id.details_pane, toc);
         transaction.addToBackStack(toc.getClass().getCanonicalName());
         transaction.commit();
      } else if(id == 201L) {
         item = "RECENT";
         this.showDetailFragment(fragment);
      } else if(id == 202L) {
         item = "FAVORITES";
         this.showFavorites(fragment);
      } else if(id == 100L) {
         item = "HOME";
         this.openHome();
      } else if(id == 101L) {
         item = "DICTIONARY";
         this.showDictionaryFragment();
      } else if(id == 501L) {
         item = "SETTINGS";
         FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
         SettingsFragment settings = new SettingsFragment();
         this.replaceDetailPane(transaction, R.id.details_pane, settings);
         transaction.addToBackStack("Settings");
         transaction.commit();
      } else if(id == 401L) {
         item = "RATE";
         this.rateApp();
      } else if(id == 402L) {
         item = "SHARE";
         ShareDialogFragment.shareApp(this);
      }

      String event = "Navigation_Drawer_" + item;
      // The drawer closes for every id except 0.
      if(id != 0L) {
         this.drawerLayout.closeDrawers();
      }

   }

   /**
    * A printable key pressed while the search view lacks focus expands the search item and puts
    * that one character in the box without submitting; pressing 'a' gives 'a'. Tab and presses
    * without a search item are not consumed.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      if(super.onKeyDown(keyCode, event)) {
         return true;
      }

      if(this.getCurrentFocus() != this.searchView && event.getUnicodeChar() != 0) {
         if(keyCode == KeyEvent.KEYCODE_TAB) {
            return false;
         }

         if(this.searchMenuItem != null) {
            this.searchMenuItem.expandActionView();
            String text = "" + (char)event.getUnicodeChar();
            this.searchView.setQuery(text, false);
            this.searchView.requestFocus();
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * The drawer is closed first. Buy and promo actions take the purchase branch at the end; word
    * of the day, tap-to-translate settings and translate run at once, even while paused.
    */
   @Override
   protected void onNewIntent(Intent intent) {
      String action = intent.getAction();
      if(this.drawerLayout != null) {
         this.drawerLayout.closeDrawer(Gravity.LEFT);
      }

      boolean isBuy = "com.fenlerel.msdict.intent.action.BUY".equals(action);
      if(!isBuy && !"com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action) && !"com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
         if("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            TrialManager.init(this);
            TrialManager trial = TrialManager.getInstance();
            if(trial != null && !trial.isActivated()) {
               this.dismissInAppDialog();
            }

            this.dismissOfferFragment();
            this.showWordOfDayFromNotification(action);
            return;
         }

         if("com.fenlerel.msdict.intent.action.TTT".equals(action)) {
            this.showTapToTranslateSettings();
            return;
         }

         if("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action)) {
            this.showDictionaryFragment();
            return;
         }

         // Everything below needs a resumed activity; otherwise the intent is parked for onResume.
         if(!this.isActivityResumed()) {
            this.pendingIntent = true;
            this.setIntent(intent);
            return;
         }

         this.pendingIntent = false;
         // CLEAR_TOP pops back through the first entry inclusive, which empties the whole stack.
         if((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            FragmentManager manager = this.getSupportFragmentManager();

            try {
               if(manager.getBackStackEntryCount() > 0) {
                  manager.popBackStackImmediate(manager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // SEARCH fills the box; VIEW and dictionary search go through handleIntent; the remaining
         // actions open their screens or set clipboardPending. Other actions are ignored.
         if(action != null) {
            if(action.equals("android.intent.action.SEARCH")) {
               this.handleSearchAction(intent);
            } else if(!action.equals("android.intent.action.VIEW") && !action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
               if(action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                  this.handleLocateIntent(intent);
               } else if(action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                  this.showTapToTranslateSettings();
               } else if(action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                  this.showListenerDialog(new DialogInterface.OnDismissListener() {
                     @Override
                     public void onDismiss(DialogInterface dialog) {
                        MainActivity.this.showCacheIndexDialog();
                     }
                  });
               } else if(action.equals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP")) {
                  this.showLookupDialog();
               } else if(action.equals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")) {
                  this.clipboardPending = true;
               }
            } else {
               this.handleIntent(intent);
            }
         }

         return;
      }

      // The trimmed intent is stored first so the action can be replayed if not resumed. When
      // resumed, bulk promos open their screen and buy or personal promos open the purchase screen
      // with their origin, and the action is then cleared.
      TrialManager.init(this);
      TrialManager trial = TrialManager.getInstance();
      if(trial != null && !trial.isActivated()) {
         this.dismissInAppDialog();
      }

      this.setIntentAction(action);
      if(this.isActivityResumed()) {
         if("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
            this.openBulkNotification(intent);
            this.clearIntentAction();
         } else {
            String origin = null;
            if("com.fenlerel.msdict.intent.action.BUY".equals(action)) {
               origin = "Notification_Trial";
            } else if("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
               origin = "Notification_Personal";
            }

            this.showGoPremium(origin);
            this.clearIntentAction();
         }

         this.pendingIntent = false;
      } else {
         this.pendingIntent = true;
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The drawer toggle gets the first chance; home then acts as back while the back arrow
      // replaces the indicator.
      if(this.drawerToggle.onOptionsItemSelected(item)) {
         return true;
      }

      if(item.getItemId() == android.R.id.home) {
         this.onBackPressed();
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Stops the banner and receivers, cancels a showing download prompt and forgets the search
    * screen before the base class pauses.
    */
   @Override
   public void onPause() {
      MSDictApp.onActivityPaused();
      this.resumed = false;
      this.cancelDownloadPrompt();
      this.clearSearchFragment();
      if(this.adBanner != null) {
         this.adBanner.stop();
      }

      this.unregisterReceivers();
      super.onPause();
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);
      // Syncs the drawer icon with the drawer state after any restore.
      this.drawerToggle.syncState();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
      // Request code 1 triggers the startup popup check for the current intent.
      if(requestCode == 1) {
         this.handlePopup(CommercialPopupManager.getPopupForIntentAction(this, this.getIntent().getAction()), "On_Startup");
      }

      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
   }

   /**
    * The saved search term is set and submitted, not only placed.
    */
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      this.searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");
      if(savedInstanceState.containsKey("search-term") && this.searchView != null) {
         this.searchView.setQuery(savedInstanceState.getString("search-term"), true);
      }

   }

   /**
    * Marks the activity resumed before anything that checks it, rebuilds the drawer, records the
    * install day, applies a pending offer, then refreshes ads and drawer highlight.
    */
   @Override
   public void onResume() {
      super.onResume();
      this.resumed = true;
      MSDictApp.onActivityResumed();
      if(this.drawerList != null) {
         this.drawerList.setAdapter(new DrawerAdapter(this));
      }

      int installDay = DeviceInfo.getInstallDay(this);
      if(installDay > 0) {
         RatingHelper.recordInstallDay(PreferenceManager.getDefaultSharedPreferences(this), installDay);
      }

      DictionaryManager manager = DictionaryManager.getInstance(this);
      if(OfferStore.applyOffer(this)) {
         this.dismissOfferFragment();
         CommercialPopupManager.updateAdState(this);
      }

      this.refreshUi();
      // Parked intents wait until the dictionary manager has loaded, except the cache-index,
      // lookup and clipboard actions, which are replayed at once.
      if(manager.isLoaded() || "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(this.getIntent().getAction()) || "com.fenlerel.msdict.intent.action.SHOW_LOOKUP".equals(this.getIntent().getAction()) || "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(this.getIntent().getAction())) {
         this.handlePendingIntent();
      }

      this.updateDrawerSelection();
      this.handleSearchIntent();
      this.registerReceivers();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Key names must match those read in onRestoreInstanceState.
      outState.putString("MainActivity.SearchLanguage", this.searchLanguage);
      if(this.searchView != null) {
         outState.putString("search-term", this.searchView.getQuery().toString());
      }

      outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
      super.onSaveInstanceState(outState);
   }

   /**
    * Returns false so no system search interface is started.
    */
   @Override
   public boolean onSearchRequested() {
      if(this.searchMenuItem != null) {
         this.searchMenuItem.expandActionView();
      }

      return false;
   }

   /**
    * The search view is set up here because onStop removes its query listener.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.updateDrawerAndAds();
      this.setupSearchView(this.getSearchView());
   }

   /**
    * Removes pending searches and the query listener, then posts and clears stopCallback so it
    * runs once.
    */
   @Override
   public void onStop() {
      if(this.searchView != null) {
         this.searchView.removeCallbacks(this.searchTextRunnable);
         this.searchView.setOnQueryTextListener(null);
      }

      if(stopCallback != null) {
         new Handler().post(stopCallback);
         stopCallback = null;
      }

      super.onStop();
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      // The back stack is emptied and the flag cleared before the lookup, so each clipboard intent
      // gives one lookup.
      if(this.clipboardPending) {
         this.popWholeBackStack();
         this.clipboardPending = false;
         DictionaryManager.getInstance(this).lookupWord(this, "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
      }

   }

   /**
    * Cancelling runs the dismiss listener, which clears downloadPrompt.
    */
   public void cancelDownloadPrompt() {
      if(this.downloadPrompt != null) {
         this.downloadPrompt.cancel();
      }

   }

   /**
    * Shows the active offer, if OfferStore has one.
    */
   @Override
   public void onOfferAvailable() {
      this.showPendingOffer();
   }

   public void releaseAds() {
      if(this.interstitialAdManager != null) {
         this.interstitialAdManager.release();
      }

   }

   /**
    * Index 0 when there is one dictionary, or none was opened last (the first is open then), or the
    * last open one is the first; otherwise 1.
    */
   public int getSelectedLanguageIndex() {
      Dictionary[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();
      String last = MSDictApp.getLastOpenDictionary(this);
      return dictionaries.length <= 1 || last.isEmpty() || last.equals(dictionaries[0].getKey()) ? 0 : 1;
   }

   /**
    * The selected dictionary's title sits first. The button picks the other one: with two
    * dictionaries and the second last open, index 1 is selected, so the button switches to 0. Only
    * shown with more than one dictionary.
    */
   public void showLanguageBar() {
      LinearLayout bar = this.findViewById(R.id.linearLanguageBar);
      Dictionary[] dictionaries = DictionaryManager.getInstance(this).getDictionaries();
      if(dictionaries.length > 1) {
         bar.setVisibility(View.VISIBLE);
         TextView first = bar.findViewById(R.id.textLanguageFirst);
         TextView second = bar.findViewById(R.id.textLanguageSecond);
         if(this.getSelectedLanguageIndex() == 0) {
            first.setText(dictionaries[0].title);
            second.setText(dictionaries[1].title);
         } else {
            first.setText(dictionaries[1].title);
            second.setText(dictionaries[0].title);
         }

         bar.findViewById(R.id.buttonSwitchlanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               int index = 1;
               if(MainActivity.this.getSelectedLanguageIndex() == 1) {
                  index = 0;
               }

               Dictionary dictionary = DictionaryManager.getInstance(MainActivity.this).getDictionaries()[index];
               // A locked target opens the purchase screen with the language-switch origin and
               // nothing else changes; otherwise the choice is stored, the language set, the
               // labels animated and a search screen in the pane moved to the new dictionary.
               if(!MainActivity.this.checkLockedDictionary(dictionary.getKey(), "Lang_Switch")) {
                  SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                  editor.putString("LastOpenDict", dictionary.getKey());
                  editor.apply();
                  MainActivity.this.searchLanguage = dictionary.getLanguage();
                  MainActivity.this.setLanguage(MainActivity.this.searchLanguage);
                  MainActivity.this.animateLanguageSwap();
                  Fragment fragment = MainActivity.this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
                  if(fragment instanceof SearchResultsFragment) {
                     ((SearchResultsFragment)fragment).setDictionaryKey(dictionary.getKey());
                  }
               }

            }
         });
      } else {
         bar.setVisibility(View.GONE);
      }

   }

   /**
    * Slides each label to the other's screen x over 500 ms, then snaps both back and rebuilds the
    * bar, which now lists the titles in swapped order. The rebuild is skipped when the activity
    * isn't resumed.
    */
   private void animateLanguageSwap() {
      LinearLayout bar = this.findViewById(R.id.linearLanguageBar);
      bar.setVisibility(View.VISIBLE);
      final TextView first = bar.findViewById(R.id.textLanguageFirst);
      final TextView second = bar.findViewById(R.id.textLanguageSecond);
      // Positions are captured only while secondLanguageStartX is still 0, normally on the first
      // swap, so later swaps restore the same spots.
      if(this.secondLanguageStartX == 0.0F) {
         this.firstLanguageStartX = first.getX();
         this.firstLanguageStartY = first.getY();
         this.secondLanguageStartX = second.getX();
         this.secondLanguageStartY = second.getY();
      }

      int[] firstLocation = {0, 0};
      int[] secondLocation = {0, 0};
      first.getLocationOnScreen(firstLocation);
      second.getLocationOnScreen(secondLocation);
      int firstX = firstLocation[0];
      ObjectAnimator firstAnimator = ObjectAnimator.ofFloat(first, "x", new float[]{secondLocation[0]});
      ObjectAnimator secondAnimator = ObjectAnimator.ofFloat(second, "x", new float[]{firstX});
      AnimatorSet set = new AnimatorSet();
      set.play(firstAnimator).with(secondAnimator);
      set.setDuration(500L);
      set.setInterpolator(new AccelerateDecelerateInterpolator());
      set.start();
      set.addListener(new Animator.AnimatorListener() {
         @Override
         public void onAnimationCancel(Animator animator) {
         }

         @Override
         public void onAnimationEnd(Animator animator) {
            first.setX(MainActivity.this.firstLanguageStartX);
            second.setX(MainActivity.this.secondLanguageStartX);
            if(MainActivity.this.isActivityResumed()) {
               MainActivity.this.showLanguageBar();
            }

         }

         @Override
         public void onAnimationRepeat(Animator animator) {
         }

         @Override
         public void onAnimationStart(Animator animator) {
         }
      });
   }

   /**
    * Both setTitle forms mirror the title into the toolbar's own title view when present, then let
    * the base class store it.
    */
   @Override
   public void setTitle(int titleId) {
      TextView title = this.findViewById(R.id.toolbar_title);
      if(title != null) {
         title.setText(titleId);
      }

      super.setTitle(titleId);
   }

   @Override
   public void setTitle(CharSequence text) {
      TextView title = this.findViewById(R.id.toolbar_title);
      if(title != null) {
         title.setText(text);
      }

      super.setTitle(text);
   }

   /**
    * Sets the search view up again, including its query listener.
    */
   protected void initSearchView() {
      this.setupSearchView(this.searchView);
   }

   /**
    * Empties the box without submitting; a showing search screen keeps its current list.
    */
   public void clearSearchQuery() {
      if(this.searchView != null) {
         this.searchView.setQuery("", false);
      }

   }

   /**
    * Storage mode 1 shows the no-card dialog. Once loaded: without an upgrade option the upgrade
    * popup shows, offline the download-state popup, and otherwise the download service starts.
    * Before loading nothing happens.
    */
   void handleDownloadRequest() {
      DictionaryManager manager = DictionaryManager.getInstance(this);
      if(manager.getStorageMode(this) == 1) {
         AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.asContext(this));
         builder.setTitle(R.string.title_no_sd_card);
         builder.setMessage(R.string.message_no_sd_card);
         builder.setNeutralButton(android.R.string.ok, null);
         builder.show();
      } else if(manager.isLoaded()) {
         if(!manager.shouldShowUpgrade(this)) {
            this.handlePopup(CommercialPopupManager.getUpgradePopup(this), "Settings_Download");
         } else if(!AppStates.isOnline(this)) {
            this.handlePopup(CommercialPopupManager.getDownloadState(this, false), "Settings_Download");
         } else {
            this.startService(new Intent("com.fenlerel.msdict.START", null, this, DownloadService.class));
         }
      }

   }

   /**
    * Empties the back stack and shows a fresh home screen with a cleared search box.
    */
   public void openHome() {
      this.popWholeBackStack();
      FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
      this.replaceDetailPane(transaction, R.id.details_pane, new HomeFragment());
      transaction.commit();
      this.initSearchView();
      this.clearSearchQuery();
   }

   /**
    * Puts the toolbar back to the home screen's state: drawer indicator, title, search box, no
    * language or offline bar.
    */
   public void resetActionBar() {
      this.setDrawerIndicatorEnabled(true);
      this.setToolbarTitleVisible(true);
      this.hideOfflineBar();
      this.getLanguageBar().setVisibility(View.GONE);
      this.setToolbarHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
      this.setTopOffset(0);
   }

   public void showToolbar() {
      this.toolbar.setVisibility(View.VISIBLE);
   }

   /**
    * GONE removes the box from the toolbar layout.
    */
   public void setSearchEnabled(boolean enabled) {
      this.getSearchView().setVisibility(enabled ? View.VISIBLE : View.GONE);
   }

   /**
    * Has the fragment in the details pane set the toolbar up again and rebuilds the menu.
    */
   public void refreshToolbar() {
      Fragment fragment = this.getSupportFragmentManager().findFragmentById(R.id.details_pane);
      if(fragment instanceof BaseListFragment && fragment.isAdded()) {
         ((BaseListFragment)fragment).onVisibilityChanged(true);
      }

      this.invalidateOptionsMenu();
   }

   /**
    * The back arrow replaces the drawer indicator while it is shown.
    */
   public void setBackButtonVisible(boolean visible) {
      this.setDrawerIndicatorEnabled(!visible);
   }

   /**
    * Takes pixels or a layout constant such as WRAP_CONTENT, which resetActionBar passes.
    */
   public void setToolbarHeight(int height) {
      ViewGroup.LayoutParams params = this.toolbar.getLayoutParams();
      params.height = height;
      this.toolbar.setLayoutParams(params);
   }

   /**
    * Space between the toolbar's start and its content.
    */
   public void setToolbarInset(int inset) {
      this.toolbar.setContentInsetsAbsolute(inset, this.toolbar.getContentInsetEnd());
   }

   /**
    * Space above the details pane.
    */
   public void setTopOffset(int offset) {
      View pane = this.findViewById(R.id.details_pane);
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)pane.getLayoutParams();
      params.topMargin = offset;
      pane.setLayoutParams(params);
   }

   /**
    * True when the manager lists dictionaries and every one of them is locked.
    */
   public static boolean allDictionariesLocked(Context context) {
      Dictionary[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
      if(dictionaries == null || dictionaries.length == 0) {
         return false;
      }

      for(Dictionary dictionary : dictionaries) {
         if(!dictionary.isLocked()) {
            return false;
         }
      }

      return true;
   }

   public static boolean hasAudioAccess(Context context) {
      return MSDictApp.hasAudio(context);
   }

   /**
    * Hides the keyboard, then empties the search box.
    */
   public void hideKeyboardAndClear() {
      this.hideKeyboard();
      this.clearSearchQuery();
   }

   /**
    * closeOnExit: cancelling closes the dialog instead of only hiding the keyboard.
    */
   public void showRedeemDialog(boolean closeOnExit) {
      RedeemDialog dialog = new RedeemDialog();
      Bundle arguments = new Bundle();
      arguments.putBoolean("closeOnExit", closeOnExit);
      dialog.setArguments(arguments);
      dialog.show(this.getSupportFragmentManager(), "RedeemDialog");
   }

   /**
    * Same origin label as onNoAdsClicked.
    */
   @Override
   public void onGoPremiumClicked() {
      this.showGoPremium("Ad_Banner_Premium");
   }

   /**
    * Pager titles go to the toolbar's title view through setTitle.
    */
   @Override
   public void onTitle(String title) {
      this.setTitle(title);
   }

   /**
    * The listener hears when the dialog is dismissed (the settings screen re-reads the cache state).
    */
   public void showCacheIndexDialog(DialogInterface.OnDismissListener listener) {
      // The listener goes to the dialog cacheIndexDialog holds after the call, which is the new
      // one when it was added.
      this.showCacheIndexDialog();
      if(this.cacheIndexDialog != null) {
         this.cacheIndexDialog.setDismissListener(listener);
      }
   }
}
