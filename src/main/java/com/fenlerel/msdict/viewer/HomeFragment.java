/*
 * Runs the dictionary's home screen as a set of cards: a word-of-the-day card that can be stepped
 * day by day, a recent-words card, and optional translator, Hindi, lookup, no-ads, rate and invite
 * cards placed into frame slots 4 to 8. A word-of-the-day load goes from loadWotd through
 * WordDayLoader to loadWotdUrl, which queues a WotdLookupCallback on DictionaryManager; its
 * onContent fills the title, subtitle and sound link. The sound button then goes through
 * playWotdSound to a SoundCallback that hands the stream to AudioPlayer. The fields dateMillis,
 * wotdUrl, soundUrl and adUnitId are shared by these steps and survive recreation through the
 * saved state. onCreateView must run before onResume and updateCardVisibility, which use the card
 * fields it sets.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.fenlerel.CommercialPopupManager;
import com.fenlerel.config.AppConfig;
import com.fenlerel.document.ContentNode;
import com.fenlerel.monetization.PromoCardManager;
import com.fenlerel.monetization.PromoCardView;
import com.fenlerel.msdict.link.ArticleLink;
import com.fenlerel.msdict.engine.index.query.UrlParser;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.license.OfferStore;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.viewer.dialogs.ShareDialogFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorAwareEngine;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;
import com.fenlerel.msdict.viewer.html.HtmlText;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.article.ArticleIndex;
import com.fenlerel.msdict.viewer.article.ArticleItem;
import com.fenlerel.msdict.viewer.article.ArticleListener;
import com.fenlerel.msdict.viewer.article.ArticleLoader;
import com.fenlerel.msdict.viewer.article.WordDayLoader;
import com.fenlerel.sound.player.AudioPlayer;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

public class HomeFragment extends BaseListFragment
        implements View.OnClickListener, CardBinder.Listener, DictionaryManager.Callback
{
    /**
     * Dictionary task for one sound URL: the resolved stream goes to AudioPlayer together with the
     * article link, and a failed play shows the unsupported-format message.
     */
    private class SoundCallback extends ErrorAwareEngine
    {
        /**
         * Built in onClick from the sound button and its progress bar, and passed unchanged to
         * AudioPlayer.play.
         */
        private ArticleLink article;

        SoundCallback(String url, ArticleLink article)
        {
            super(url);
            this.article = article;
        }

        @Override
        public void onStream(String a_url, int a_mime_type, InputStream a_stream)
        {
            // Once the fragment is detached there is no context to show the message in.
            if (!AudioPlayer.play(getTaskContext(), a_mime_type, a_stream, article) && getTaskContext() != null)
            {
                String message =
                        getTaskContext().getString(R.string.
                                        msg_unsupported_file_format);

                MessageDialog.show(getActivity(), message, null);
            }
        }

        /**
         * Returns the host activity, which is null once the fragment is detached; onStream checks
         * for that before building the message.
         */
        @Override
        protected Context getTaskContext()
        {
            return getActivity();
        }
    }

	/**
	 * Picked up in onCreate when the host activity implements it, and called from both the no-ads
	 * card and the no-ads menu item.
	 */
	public interface NoAdsListener
    {
	    void onNoAdsClicked();
    }

	/**
	 * Banner key read from DictionaryManager on first creation and restored from the saved state
	 * after that.
	 */
	private String adUnitId;
	/**
	 * Link found by findDataLink in the latest word-of-the-day article; when it is empty the sound
	 * button is hidden.
	 */
	private String soundUrl;
	/**
	 * URL of the word now shown. loadWotd clears it and loadWotdUrl sets it. playWotdSound uses it
	 * as the base for resolving the sound link.
	 */
	private String wotdUrl;
	/**
	 * Time of the shown word of the day, moved in whole 24-hour steps by shiftDate.
	 */
	private long dateMillis;
    /**
     * Last sound task queued from here. It is removed from the queue before a new one is added, so
     * taps don't pile up audio requests from this fragment.
     */
    private ErrorAwareEngine audioCallback;

	//card references
	private CardView wotdCard;
	private CardView recentCard;
	private CardView lookupCard;
	private CardView translatorCard;
	private CardView hindiCard;
	private PromoCardView promoCard;
	private CardView inviteCard;
	private CardView rateCard;
	private CardView noAdsCard;

	//Wotd card references
	private ImageView wotdIcon;
	private ImageView wotdInfoButton;
	private ImageView wotdSoundButton;
	private ProgressBar wotdSoundProgress;
	private TextView wotdLabel;
	private TextView wotdTitle;
	private TextView wotdSubtitle;
	private TextView wotdDate;
	private ImageView wotdLeftButton;
	private ImageView wotdRightButton;

	//recent card references
	private ImageView recentIcon;
	private TextView recentLabel;
	private TextView recentSeeAll;
	private LinearLayout recentWordsLayout;
	private ProgressBar recentProgress;

	private TextView noAdsSubtitle;

	/**
	 * Reset to false on each resume and set on the first promo card selection after that, so later
	 * selections skip that block.
	 */
	private boolean monetizationReady;
	private CardBinder cardBinder;
	private NoAdsListener listener;
    private PromoCardManager promoCardManager;

	/**
	 * Moves the slot cursor frame4 to frame5 to frame6 to frame7 to frame8. frame8, or any layout
	 * not listed, comes back unchanged, so any further cards also go into frame8. Example:
	 * translator and Hindi both shown move the cursor frame4, then frame5, then frame6.
	 */
	private FrameLayout nextFrameLayout(FrameLayout currLayout,
	                                    FrameLayout frame4,
	                                    FrameLayout frame5,
	                                    FrameLayout frame6,
	                                    FrameLayout frame7,
	                                    FrameLayout frame8)
	{
		if (currLayout == frame4)
			currLayout = frame5;
		else if (currLayout == frame5)
			currLayout = frame6;
		else if (currLayout == frame6)
			currLayout = frame7;
		else if (currLayout == frame7)
			currLayout = frame8;
		return currLayout;
	}

	/**
	 * Uses the card found in the layout unless the layout has the frameCard8 slot. In that case a
	 * fresh card is inflated into the slot and replaces the reference.
	 */
	private CardView inflateInviteCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardInviteFriends);
		FrameLayout group = v.findViewById(R.id.frameCard8);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_invite_friends, group, false);
			group.addView(card);
		}
		
		// Looked up after addView, so the search from the root also reaches the card just added to
		// the slot.
		LinearLayout main = v.findViewById(R.id.linearInviteFriendsMain);
		main.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		
		return card;
	}

	/**
	 * Steps the shown date by dayOffset days and reloads the word. loadWotd recomputes the
	 * next-button state for the new date after the check made here.
	 */
	private void shiftDate(int dayOffset)
    {
    	Calendar now = Calendar.getInstance();
    	Calendar then = Calendar.getInstance();
    	then.setTimeInMillis(dateMillis);
    	then.add(Calendar.DAY_OF_MONTH, 1);
    	if (then.after(now))
    		wotdRightButton.setEnabled(false);
    	else
    		wotdRightButton.setEnabled(true);
    	
    	// Cleared before every date change so the loader starts its count afresh for the new day.
    	ArticleLoader.skipCount = 0;
    	// 86,400,000 ms is 24 hours. The long casts keep the product from overflowing int, for
    	// example at dayOffset -1 or on larger steps.
    	dateMillis += ((long) 86400000) * ((long) dayOffset);
    	loadWotd(dateMillis);
    }

	/**
	 * Disables the forward arrow when the day after newDateMillis would be later than now, so the
	 * user can't step past today. Example: for today the next day is after now, so the arrow is
	 * disabled; for yesterday at an earlier clock time it is not, so the arrow is enabled.
	 */
	private void updateNextButton(long newDateMillis)
	{
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(newDateMillis);
		then.add(Calendar.DAY_OF_MONTH, 1);
		if (then.after(now))
			wotdRightButton.setEnabled(false);
		else
			wotdRightButton.setEnabled(true);
	}

	/**
	 * Opens the store page for the given package id with a campaign referrer. If a store activity
	 * can't be started, the exception is only printed.
	 */
	private void openMarketPage(String url)
    {
    	String referrer = MSDictApp.getReferrer(getActivity());
    	
    	try
    	{
    		// The referrer becomes the URL-encoded app name. If encoding throws, the value from
    		// MSDictApp.getReferrer is kept.
    		referrer = URLEncoder.encode(getString(R.string.app_name), "utf-8");
    	}
    	catch (Exception e)
    	{
    	}
		
		// The separators inside the referrer are already percent-encoded (%3D, %26), so the whole
		// campaign string reaches the store as one referrer parameter.
		Uri uri = Uri.parse("market://details?id=" + url + "&referrer=utm_source%3D" +
				referrer +
		    	"%26utm_medium%3DDictInstallApps%26utm_campaign%3DHomeScreenCard");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		try
		{
			startActivity(intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
    }

	/**
	 * Same slot pattern as inflateInviteCard, using frameCard5.
	 */
	private CardView inflateLookupCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardLookup);
		FrameLayout group = v.findViewById(R.id.frameCard5);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_lookup, group, false);
			group.addView(card);
		}
		
		LinearLayout main = v.findViewById(R.id.linearLookupMain);
		main.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		
		return card;
	}

	/**
	 * Clears wotdUrl, shows the date, blanks the title and subtitle and sets the next button
	 * before asking WordDayLoader for the word of that date. onItemChosen fills the title and
	 * subtitle. onUrlReady may replace the title with the dictionary headword and then always
	 * starts the article lookup.
	 */
	private void loadWotd(long dateMillis)
    {
    	wotdUrl = null;
        showDate(dateMillis);
        updateNextButton(dateMillis);
    	
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMillis);

        WordDayLoader.load(new ArticleListener()
		{
			@Override
			public void onItemChosen(ArticleItem item)
			{
				wotdTitle.setText(item.title);
				wotdSubtitle.setText(item.subtitle);
			}

			@Override
			public void onUrlReady(final String wotd)
			{
				DictionaryManager.getInstance(getActivity());
				int index = DictionaryManager.parseIndex(wotd);
				// findDictionaryIndex returns -1 when the word is absent. In that case the title
				// is left to onItemChosen or onContent.
				if (index != -1)
				{
					final String splitWord = DictionaryManager.getInstance(getActivity()).getHeadwordAt(index);
					// Posted to the main looper so the TextView update runs on the UI thread
					// whatever thread delivers onUrlReady.
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							if (splitWord != null)
							{
								wotdTitle.setText(splitWord);
							}
						}
					});

				}

                // Runs whether or not a headword index was found, so the article lookup always
                // follows.
                loadWotdUrl(wotd);

			}
		}, getActivity(), date);
    }

	/**
	 * Looks up the word-of-the-day article. Its onContent fills the title if still blank, sets the
	 * info subtitle, stores the sound link and places the info button around the sound button.
	 */
	private class WotdLookupCallback extends ErrorAwareEngine
	{
		/**
		 * Last headword delivered through onHeadword.
		 */
		String title;

		public WotdLookupCallback(String a_url)
		{
			super(a_url);
		}

		@Override
		public void onLoadStarted() {}

		/**
		 * Walks only the sibling chain from the given node through getNext, not into children. It
		 * returns the first LINK whose target matches the dictionary and whose query has a bare
		 * token equal to "data", ignoring case. Example: href "x?id=5&data" gives tokens "id=5"
		 * and "data", so it is returned, while "x?data=1" is not. A matching link with no '?' ends
		 * the search with null.
		 */
		private String findDataLink(ContentNode included)
		{
			while (included != null)
			{
				if (included.getType() == ContentNode.LINK)
				{
					boolean matches = isDictionaryMatch(included);
					String href = included.getAttribute(1);
					if (href != null && matches)
					{
						int q = href.indexOf("?");
						if (q < 0)
							return null;
						String args = href.substring(q + 1);
						StringTokenizer tokenizer = new StringTokenizer(args, "&");
						while (tokenizer.hasMoreTokens())
						{
							String token = tokenizer.nextToken();
							if ("data".equalsIgnoreCase(token))
								return href;
						}
					}
				}
				included = included.getNext();
			}
			return null;
		}

		/**
		 * A link with no target attribute matches any dictionary. Otherwise its target must equal,
		 * ignoring case, the name of the dictionary whose key is the current key. If no dictionary
		 * has that key, no non-empty target matches.
		 */
		private boolean isDictionaryMatch(ContentNode link)
		{
			boolean matches = true;
			String target = link.getAttribute(3);
			String key = DictionaryManager.getInstance(getTaskContext()).getCurrentDictionaryKey();
			String defaultName = "";
			Dictionary[] dictionaries = DictionaryManager.getInstance(getTaskContext()).getDictionaries();
			for(Dictionary rec : dictionaries)
			{
				if(rec.getKey().equals(key))
				{
					defaultName = rec.name;
					break;
				}
			}

			if (!TextUtils.isEmpty(target))
				matches = target.equalsIgnoreCase(defaultName);

			return matches;
		}

		/**
		 * Fills the card from the article. The title is set here only if it is still blank, so a
		 * title already set by onItemChosen or onUrlReady stays.
		 */
		@Override
		public void onContent(String a_headword, ContentNode a_article,
		                            String a_dictionary)
		{
			if (TextUtils.isEmpty(wotdTitle.getText()))
			{
				// Headword may consist of too many words
				if (a_headword.length() > 20)
				{
					a_headword = a_headword.substring(0, 20 - 2);
					a_headword += "...";
				}
				wotdTitle.setText(a_headword);
			}

			String info = "";
			ContentNode dict = a_article.getHeadNode();

			// The subtitle is only touched when the article has a head node and ArticleIndex isn't
			// hiding info. Otherwise it keeps what onItemChosen set, or the blank from showDate.
			if (dict != null && !ArticleIndex.getInstance(getActivity()).isInfoHidden())
			{
				ContentNode message = dict.getInfoNode();
				if (message != null)
				{
					info = message.toString();
					//remove possible <img> tag
					info = info.replace("<img></img>", "");
				}

				// The test runs on the plain text of the HTML, so markup before the words doesn't
				// hide a leading "Table of contents:". Such info is not shown.
				Spanned toTest = Html.fromHtml(info);
				String toTestStr = toTest.toString();
				String end = "Table of contents:";
				boolean dontAddInfo = toTestStr.startsWith(end);
				if (!dontAddInfo)
					wotdSubtitle.setText(Html.fromHtml(info));
			}

			//update sound link
			soundUrl = findDataLink(a_article);

			//If sound url is present, then make the audio button visible
			if (!TextUtils.isEmpty(soundUrl))
			{
				// With the sound button shown, the info button drops its align-right rule (addRule
				// with 0) and keeps 4dp from its neighbour. Without it, the info button takes the
				// right edge with no margin.
				wotdSoundButton.setVisibility(View.VISIBLE);
				((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).
						addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).
						rightMargin = (int)DisplayUtils.dpToPx(4);

			}
			else
			{
				wotdSoundButton.setVisibility(View.GONE);
				((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).
						addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				((RelativeLayout.LayoutParams)wotdInfoButton.getLayoutParams()).
						rightMargin = (int)DisplayUtils.dpToPx(0);
			}
		}

		@Override
		protected android.content.Context getTaskContext()
		{
			return getActivity();
		}

		@Override
		public void handleError(java.lang.Throwable th)
		{
			super.handleError(th);
		}

		@Override
		public void onHeadword(String value)
		{
			this.title = value;
		}
	}

	/**
	 * Records the URL first so playWotdSound can resolve relative sound links against it, then
	 * queues the lookup.
	 */
	private void loadWotdUrl(String wotd)
    {
    	wotdUrl = wotd;
        DictionaryManager.getInstance(getActivity()).enqueueTask(new WotdLookupCallback(wotdUrl));
    }

	/**
	 * Same slot pattern, using frameCard6.
	 */
	private CardView inflateNoAdsCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardNoAds);
		FrameLayout group = v.findViewById(R.id.frameCard6);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_no_ads, group, false);
			group.addView(card);
		}
		
		LinearLayout main = v.findViewById(R.id.linearNoAdsMain);
		main.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		
		return card;
	}

    /**
     * Uses the default locale date format. Blanking the title here lets onContent's empty-title
     * check apply to the new day.
     */
    private void showDate(long dateMillis)
    {
    	Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMillis);
        String sDate = SimpleDateFormat.getDateInstance().format(date.getTime());
        wotdDate.setText(sDate);
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

	/**
	 * Same slot pattern, using frameCard7.
	 */
	private CardView inflateRateCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardRate);
		FrameLayout group = v.findViewById(R.id.frameCard7);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_rate, group, false);
			group.addView(card);
		}
		
		LinearLayout main = v.findViewById(R.id.linearRateMain);
		main.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		
		return card;
	}

	/**
	 * Uses the frameCard2 slot when present. The backgrounds of this card's views are set in
	 * onCreateView.
	 */
	private CardView inflateRecentCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardRecent);
		
		FrameLayout group = v.findViewById(R.id.frameCard2);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_recent, group, false);
			group.addView(card);
		}

		return card;
	}

    /**
     * True only if the config enables the card and the device is either compatible with the
     * translator or allowed its promo. inflateTranslatorCard and updateCardVisibility both use it.
     */
    private boolean isTranslatorEnabled()
    {
        return AppConfig.isTranslatorCardEnabled() &&
                (MSDictApp.isTranslatorCompatible(getActivity()) || MSDictApp.isTranslatorPromoAllowed(getActivity()));
    }

	/**
	 * Uses the frameCard4 slot and only ever sets the card visible here. updateCardVisibility
	 * decides its final placement and visibility.
	 */
	private CardView inflateTranslatorCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardTranslator);
		FrameLayout group = v.findViewById(R.id.frameCard4);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_translator, group, false);
			group.addView(card);
		}

		boolean enabled = isTranslatorEnabled();
		if (enabled)
			card.setVisibility(View.VISIBLE);

		return card;
	}

    /**
     * All four must hold: the promo is allowed, the user hasn't dismissed it through the
     * "hindi_closed" preference, the config enables it, and the current app is not the Hindi
     * dictionary.
     */
    private boolean isHindiCardVisible()
    {
        boolean hindiCardClosed =
                PreferenceManager.getDefaultSharedPreferences(getActivity()).
                        getBoolean("hindi_closed", false);

        return MSDictApp.isHindiPromoAllowed(getActivity()) &&
                !hindiCardClosed && AppConfig.isHindiCardEnabled() &&
                !MSDictApp.isHindiDictionary(getActivity());
    }

	/**
	 * Also targets frameCard4, the translator's slot. updateCardVisibility later clears the slots
	 * and reassigns them.
	 */
	private CardView inflateHindiCard(final View root, LayoutInflater inflater)
	{
		CardView card = root.findViewById(R.id.cardHindi);
		FrameLayout group = root.findViewById(R.id.frameCard4);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_hindi, group, false);
			group.addView(card);
		}
        
        boolean visible = isHindiCardVisible();
        if (visible)
			card.setVisibility(View.VISIBLE);
		// Closing stores "hindi_closed" (apply writes in the background), hides the card and
		// re-slots the cards. isHindiCardVisible now returns false, so the cards after it move up
		// a frame.
		ImageView closeButton = root.findViewById(R.id.imageClose);
		if (closeButton != null)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    
                    SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(
                                    getActivity());

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("hindi_closed", true);
                    editor.apply();
                    CardView card = root.findViewById(R.id.cardHindi);
                    card.setVisibility(View.GONE);
                    updateCardVisibility();
                }
            });
        }
		RelativeLayout main = root.findViewById(R.id.relativeHindi);
		main.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		return card;
	}

	/**
	 * Same slot pattern, using frameCard1.
	 */
	private CardView inflateWotdCard(View v, LayoutInflater inflater)
	{
		CardView card = v.findViewById(R.id.cardWotd);
		FrameLayout group = v.findViewById(R.id.frameCard1);
		if (group != null)
		{
			card = (CardView)inflater.inflate(R.layout.card_wotd, group, false);
			group.addView(card);
		}
		return card;
	}

	/**
	 * Rebuilds the recent-words row with at most 10 entries. Each entry is a TextView tagged with
	 * its index, which a tap passes to showRecentFragment. A comma goes after every entry but the
	 * last.
	 */
	private void fillRecentWords()
    {
		recentProgress.setVisibility(View.VISIBLE);
    	WordListProvider recentHistory = WordListProvider.load(getActivity());
        int count = recentHistory.size();

        final int MAX_COUNT = 10;

        int actual = Math.min(count, MAX_COUNT);
        
        // Cleared first because onResume calls this each time and would otherwise append
        // duplicates.
        recentWordsLayout.removeAllViews();
        if (count > 0)
        {
        	String recentWords = "";
        	
        	for (int n = 0; n < actual; n++)
        	{
        		String word = recentHistory.get(n).getDisplayText();
        		
                TextView textView = new TextView(getActivity());
                textView.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
                textView.setTextSize(22.0f);
                textView.setTextColor(ThemeDrawables.getWordsTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);

                if (n < actual - 1)
        			word += ", ";
        			
	        	recentWords = recentWords + word;
                
                HtmlText.setHtmlText(textView, word, HtmlText.SizeMode.Smaller);
                
                textView.setTag(Integer.valueOf(n));
                
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
		            public void onClick(View v)
		            {
		            	int pos = ((Integer)v.getTag()).intValue();
			        	
			    		((MainActivity) getActivity()).showRecentFragment(null, pos);
		            }
                    
                });
                
        		recentWordsLayout.addView(textView);
            	
            	// shorten the last visible word so the whole line fits
            	final int LEN = 35;
            	final String sep = "...";
            	if (recentWords.length() > LEN)
            	{
            		int removeLen = recentWords.length() - LEN + sep.length();
            		int newCount = word.length() - removeLen;
            		if (newCount >= 0)
            			HtmlText.setHtmlText(textView, word.substring(0, newCount) + sep, HtmlText.SizeMode.Smaller);
            		break;
            	}
        	}
        }
        else
        {
            TextView textView = new TextView(getActivity());
            textView.setText("No recent words.");
            textView.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
            recentWordsLayout.addView(textView);
		}
		
        recentProgress.setVisibility(View.GONE);
    }

	/**
	 * When the page is visible and has a view, empties frames 4 to 8 and re-adds the enabled cards
	 * in a fixed order: translator, Hindi, lookup, no-ads, rate, invite. Each card moves the
	 * cursor one slot on. Example: translator off, Hindi and lookup on puts Hindi in frame4 and
	 * lookup in frame5. The layout must supply frame4 whenever any of these cards is enabled,
	 * since addView is called on it directly.
	 */
	private void updateCardVisibility()
	{
		if(isPageVisible())
		{
			View v = getView();
			if(v != null)
			{
				FrameLayout frame4 = v.findViewById(R.id.frameCard4);
				FrameLayout frame5 = v.findViewById(R.id.frameCard5);
				FrameLayout frame6 = v.findViewById(R.id.frameCard6);
				FrameLayout frame7 = v.findViewById(R.id.frameCard7);
				FrameLayout frame8 = v.findViewById(R.id.frameCard8);

				// A view can have only one parent and addView throws otherwise, so every slot is
				// emptied before the cards are added back.
				if (frame4 != null)
					frame4.removeAllViews();
				if (frame5 != null)
					frame5.removeAllViews();
				if (frame6 != null)
					frame6.removeAllViews();
				if (frame7 != null)
					frame7.removeAllViews();
				if (frame8 != null)
					frame8.removeAllViews();

				//used to track current layout
				FrameLayout currLayout;
				currLayout = frame4;

				if (isTranslatorEnabled())
				{
					currLayout.addView(translatorCard);
					currLayout = nextFrameLayout(currLayout, frame4, frame5, frame6, frame7, frame8);
				}

                boolean hindiVisible = isHindiCardVisible();
				if (hindiVisible)
				{
					currLayout.addView(hindiCard);
					currLayout = nextFrameLayout(currLayout, frame4, frame5, frame6, frame7, frame8);
				}

				if (FeatureChecker.hasTapToTranslate(getActivity()))
				{
					currLayout.addView(lookupCard);
					currLayout = nextFrameLayout(currLayout, frame4, frame5, frame6, frame7, frame8);
				}
				
				if (OfferStore.isCurrentInstalled(getActivity()))
				{
					currLayout.addView(noAdsCard);
					currLayout = nextFrameLayout(currLayout, frame4, frame5, frame6, frame7, frame8);
				}

				if (AppConfig.isRateCardEnabled())
				{
					currLayout.addView(rateCard);
					currLayout = nextFrameLayout(currLayout, frame4, frame5, frame6, frame7, frame8);
				}
				if (AppConfig.getInviteLink() != null)
				{
					// Added last without moving the cursor, since nothing follows it.
					currLayout.addView(inviteCard);
				}
			}
		}

		//force update other cards
		translatorCard.setVisibility(isTranslatorEnabled() ? View.VISIBLE : View.INVISIBLE);
		hindiCard.setVisibility(isHindiCardVisible() ? View.VISIBLE : View.INVISIBLE);
		rateCard.setVisibility(AppConfig.isRateCardEnabled()? View.VISIBLE : View.INVISIBLE);
		inviteCard.setVisibility(View.INVISIBLE);

	}

	/**
	 * Null checks are needed because the layout may omit some of these views. promoCard is
	 * always created in onCreateView before this runs.
	 */
	private void bindClickListeners()
	{
		if (wotdIcon != null)
			wotdIcon.setOnClickListener(this);
		if (wotdInfoButton != null)
			wotdInfoButton.setOnClickListener(this);
		if (wotdSoundButton != null)
			wotdSoundButton.setOnClickListener(this);
		if (wotdLabel != null)
			wotdLabel.setOnClickListener(this);
		if (wotdTitle != null)
			wotdTitle.setOnClickListener(this);
		if (wotdSubtitle != null)
			wotdSubtitle.setOnClickListener(this);
		if (wotdLeftButton != null)
			wotdLeftButton.setOnClickListener(this);
		if (wotdRightButton != null)
			wotdRightButton.setOnClickListener(this);
		if (recentIcon != null)
			recentIcon.setOnClickListener(this);
		if (recentLabel != null)
			recentLabel.setOnClickListener(this);
		if (recentSeeAll != null)
			recentSeeAll.setOnClickListener(this);
		if (lookupCard != null)
			lookupCard.setOnClickListener(this);
		if (translatorCard != null)
			translatorCard.setOnClickListener(this);
		if (rateCard != null)
			rateCard.setOnClickListener(this);
		//hide these cards; the rate card shows when the settings turn it on
		if (hindiCard != null)
			hindiCard.setVisibility(View.INVISIBLE);
		promoCard.setOnClickListener(this);
		if (inviteCard != null)
			inviteCard.setVisibility(View.INVISIBLE);
		if (rateCard != null)
			rateCard.setVisibility(AppConfig.isRateCardEnabled() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows the promo card. The first selection after each resume flips monetizationReady, and
	 * later selections do nothing further.
	 */
	private void loadAds()
	{
		promoCardManager.showCardWithListener(getActivity(), promoCard, new PromoCardManager.PromoListener()
		{
			@Override
			public void onCardSelected(String adId)
			{
				if(!monetizationReady)
				{
					getActivity();
					monetizationReady = true;
				}
			}
		});
	}

	/**
	 * DictionaryManager callback registered by onViewCreated when the word couldn't load yet. It
	 * reloads the card order, the word for the stored date and the promo card. isAdded guards
	 * against calls that arrive after detach.
	 */
	@Override
	public void onChange()
	{
		if(isAdded())
		{
			promoCardManager.loadCardOrder();

			loadWotd(dateMillis);
			loadAds();
		}
	}

	/**
	 * A fresh start uses the current time and the dictionary's banner key. A restore reads each
	 * key only if present, so a missing key leaves that field at its default.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
		{
			Calendar now = Calendar.getInstance();
			dateMillis = now.getTimeInMillis();
			adUnitId = DictionaryManager.getInstance(getActivity()).getBannerKey();
		}
		else
		{
			if (savedInstanceState.containsKey("date-millis"))
				dateMillis = savedInstanceState.getLong("date-millis");
			if (savedInstanceState.containsKey("ad-unit-id"))
				adUnitId = savedInstanceState.getString("ad-unit-id");
			if (savedInstanceState.containsKey("sound-url"))
				soundUrl = savedInstanceState.getString("sound-url");
			if (savedInstanceState.containsKey("wotd-url"))
				wotdUrl = savedInstanceState.getString("wotd-url");
		}

        promoCardManager = new PromoCardManager();

		if (getActivity() instanceof NoAdsListener)
			listener = ((NoAdsListener) getActivity());
	}

	/**
	 * Uses the same OfferStore condition as the no-ads card. onShown and onVisibilityChanged call
	 * invalidateOptionsMenu so this runs again.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		if (!OfferStore.isCurrentInstalled(getActivity()))
			menu.removeItem(R.id.menuNoAds);
	}

	/**
	 * Casts the host to MainActivity without a check, so this needs a MainActivity host. On phones
	 * the inset is 16dp when the home menu exists and 64dp otherwise. Tablets keep their inset.
	 */
	@Override
	protected void configureToolbar()
    {
    	((MainActivity) getActivity()).resetActionBar();
    	((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
    	((MainActivity) getActivity()).showToolbar();
    	((MainActivity) getActivity()).setSearchEnabled(true);

    	getActivity().setTitle(MSDictApp.getDisplayTitle((getActivity())));

    	SearchView searchView = ((MainActivity) getActivity()).getSearchView();
    	
		((MainActivity) getActivity()).setupSearchView(searchView);
		((MainActivity) getActivity()).getToolbarLayout().setVisibility(View.VISIBLE);
		((MainActivity)getActivity()).getToolbarShadowView().
			setVisibility(View.VISIBLE);

		if (!DisplayUtils.isTablet(getActivity()))
		{
			if(AppConfig.hasHomeToolbarMenu())
				((MainActivity)getActivity()).setToolbarInset((int)DisplayUtils.dpToPx(16));
			else
			    ((MainActivity)getActivity()).setToolbarInset((int)DisplayUtils.dpToPx(64));
		}
    }

	/**
	 * Reloads the promo card and rebuilds the menu each time the page is shown, as long as the
	 * fragment is attached.
	 */
	@Override
	public void onShown()
    {
		super.onShown();

		if(isAdded())
		{
			loadAds();
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Fully skipped, including super, when not attached. The no-ads card is GONE when the offer
	 * condition fails, and the cards are then re-slotted.
	 */
	@Override
	public void onVisibilityChanged(boolean show)
	{
		if(isAdded())
		{
			super.onVisibilityChanged(show);
			getActivity().invalidateOptionsMenu();
			if (noAdsCard != null)
			{
				if (OfferStore.isCurrentInstalled(getActivity()))
					noAdsCard.setVisibility(View.VISIBLE);
				else
					noAdsCard.setVisibility(View.GONE);
			}
			updateCardVisibility();
		}

	}

	@Override
	public void onHomeSelected()
    {
		if (getActivity() instanceof MainActivity)
	    	((MainActivity) getActivity()).openHome();
    }

    /**
     * Keys must match the ones read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	outState.putLong("date-millis", dateMillis);
    	outState.putString("ad-unit-id", adUnitId);
    	outState.putString("sound-url", soundUrl);
    	outState.putString("wotd-url", wotdUrl);
    	super.onSaveInstanceState(outState);
    }

    /**
     * If the dictionary isn't loaded or there is no network, loading waits for onChange. That
     * callback is only registered when the host is a MainActivity. Otherwise the word loads at
     * once for the stored date.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        //wait for the dictionary before loading the word of the day
        if(!DictionaryManager.getInstance(getActivity()).isLoaded() ||
                !DeviceInfo.isNetworkAvailable(getActivity()))
        {
            if(getActivity() instanceof MainActivity)
                ((MainActivity)getActivity()).setDictionaryListener((DictionaryManager.Callback)this);
        }
        else
        {
            //otherwise load the word of the day now
            loadWotd(dateMillis);
        }

    }

    /**
     * Inflates the home layout and each card, caches their views and sets the themed backgrounds.
     * All card fields must be set before bindClickListeners runs, since promoCard is used there
     * without a null check.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
		View v = inflater.inflate(R.layout.home, container, false);
		
		wotdCard = inflateWotdCard(v, inflater);

		//wotdCard cards init
		wotdIcon = wotdCard.findViewById(R.id.imageWotdIcon);
		wotdInfoButton = wotdCard.findViewById(R.id.imageWotdInfo);
		wotdSoundButton = wotdCard.findViewById(R.id.imageWotdSound);
		wotdSoundProgress = wotdCard.findViewById(R.id.imageWotdSoundProgress);
		wotdLabel = wotdCard.findViewById(R.id.textWotdLabel);
		wotdTitle = wotdCard.findViewById(R.id.textWotdTitle);
		wotdSubtitle = wotdCard.findViewById(R.id.textWotdSubtitle);
		wotdDate = wotdCard.findViewById(R.id.textWotdDate);
		wotdLeftButton = wotdCard.findViewById(R.id.imageWotdLeft);
		wotdRightButton = wotdCard.findViewById(R.id.imageWotdRight);

		//wotdCard set images of the navigation buttons
		wotdLeftButton.setImageDrawable(ThemeDrawables.getLeftTabBackground(getActivity()));
		wotdRightButton.setImageDrawable(ThemeDrawables.getRightTabBackground(getActivity()));

		//wotdCard Set background to ripple effect
		wotdIcon.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdInfoButton.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdSoundButton.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdLabel.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdTitle.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdSubtitle.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdDate.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdLeftButton.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		wotdRightButton.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));

		//recentCard
		recentCard = inflateRecentCard(v, inflater);

		//recentCard cards init
		recentProgress = recentCard.findViewById(R.id.progressRecent);
		recentIcon = recentCard.findViewById(R.id.imageRecentIcon);
		recentLabel = recentCard.findViewById(R.id.textRecentLabel);
		recentSeeAll = recentCard.findViewById(R.id.textRecentSeeAll);
		recentWordsLayout = recentCard.findViewById(R.id.linearRecentWords);

		//recentCard Set background to ripple effect
		recentIcon.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		recentLabel.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		recentSeeAll.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));
		recentWordsLayout.setBackground(ThemeDrawables.getRippleButton(getActivity(), R.attr.color_background_recent));

		lookupCard = inflateLookupCard(v, inflater);

		translatorCard = inflateTranslatorCard(v, inflater);

        hindiCard = inflateHindiCard(v, inflater);

        promoCard = new PromoCardView(getActivity(), v, true);

		inviteCard = inflateInviteCard(v, inflater);

		rateCard = inflateRateCard(v, inflater);

		noAdsCard = inflateNoAdsCard(v, inflater);

		noAdsSubtitle = noAdsCard.findViewById(R.id.textNoAdsSubtitle);
		// Fills the subtitle template with the configured count. Example: a count of 3 puts 3 in
		// the template's placeholder.
		int count = AppConfig.getNoAdsCount();

		String tmpl = getString(R.string.card_no_ads_subtitle);
		String noAdsMsg =
				String.format(tmpl, Integer.valueOf(count));

		noAdsSubtitle.setText(noAdsMsg);

		noAdsCard.setOnClickListener(this);

		if (!AppConfig.isRateCardEnabled())
			rateCard.setVisibility(View.GONE);

		cardBinder = new CardBinder(this, v);

		setHasOptionsMenu(true);

		((MainActivity) getActivity()).refreshToolbar();

		bindClickListeners();

		return v;
    }

    /**
     * Reconfigures the toolbar, rebuilds recent words and refreshes the binder on every resume.
     * monetizationReady is reset before loadAds so the next promo selection counts again.
     */
    @Override
	public void onResume()
	{
		super.onResume();

		configureToolbar();
		fillRecentWords();
        cardBinder.refresh();
		monetizationReady = false;

		loadAds();

		if(!FeatureChecker.hasTapToTranslate(getActivity()))
			lookupCard.setVisibility(View.GONE);
	}

	private void showWordDayNoteDialog()
    {
    	new AlertDialog.Builder(getActivity())
    		.setTitle(R.string.word_day_note_dialog_title)
    		.setMessage(R.string.word_day_note_dialog_text)
			.setPositiveButton(R.string.btn_ok,
    		                   new DialogInterface.OnClickListener()
			{
			    @Override
			    public void onClick(DialogInterface dialog, int which)
			    {
			        dialog.dismiss();
			    }
			})
    		.show();
    }

	/**
	 * Opens the word for the shown date, not for today.
	 */
	private void openWotdInDictionary()
    {
    	if (getActivity() instanceof MainActivity)
    		((MainActivity) getActivity()).showWordOfDay(dateMillis);
    }

    /**
     * An empty link does nothing. Otherwise the link is resolved against wotdUrl, which may give a
     * null base when no word is loaded. Premium-only audio needs premium or a subscription, or the
     * premium screen is shown. Otherwise the previous sound task is removed before the new one is
     * queued.
     */
    public void playWotdSound(String a_url, ArticleLink article)
    {
	    if (!TextUtils.isEmpty(a_url))
	    {
	        UrlParser parser = null;
	        if (wotdUrl != null)
	            parser = UrlParser.parse(wotdUrl);
	        parser = UrlParser.resolve(parser, a_url);

		    DictionaryManager manager = DictionaryManager.getInstance(getActivity());

		    boolean premium = MSDictApp.isPremium(getActivity());
		    boolean subscribed = MSDictApp.isSubscribed(getActivity());
            if (manager.isAudioPremiumOnly() && !premium && !subscribed)
            {
	            if (getActivity() instanceof MainActivity)
		            ((MainActivity)getActivity()).showGoPremium("Article_Audio");
            }
            else
            {
                manager.removeTask(audioCallback);

                audioCallback = new SoundCallback(parser.toString(), article);

                manager.enqueueTask(audioCallback);
            }
	    }
    }

	/**
	 * The more-dictionaries item is consumed even when the binder has no such dialog. The no-ads
	 * item is handled here only with a listener, otherwise it falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menuMoreDictionaries)
		{
			if(cardBinder != null && cardBinder.getMoreDictionaries() != null)
			{
                cardBinder.getMoreDictionaries().show();
				getActivity();
			}
			return true;
		}
		if (item.getItemId() == R.id.menuNoAds && listener != null)
		{
			listener.onNoAdsClicked();
			getActivity();
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * The home toolbar menu is inflated only when the config has one, and onPrepareOptionsMenu
	 * then may remove its no-ads item.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		if (AppConfig.hasHomeToolbarMenu())
			inflater.inflate(R.menu.toolbar_home, menu);
	}

	/**
	 * Re-slots the cards whenever the base class reports a layout change.
	 */
	@Override
	public void onLayoutChanged()
	{
		super.onLayoutChanged();
		updateCardVisibility();
	}

	/**
	 * Dispatches by view identity. Null views are ignored.
	 */
	@Override
	public void onClick(View v)
	{

		if(v == null)
			return;

		if (v == wotdTitle ||
				v == wotdSubtitle ||
				v == wotdIcon ||
				v == wotdLabel)
		{
			openWotdInDictionary();
			getActivity();
		}
		else if (v == wotdInfoButton)
		{
			showWordDayNoteDialog();
		}
		else if (v == wotdSoundButton)
		{
			// Without the full version or audio access, a fallback popup is shown instead of
			// playing. playWotdSound still applies its own premium check.
			if(!AppStates.isFullVersion(getActivity()) && !MainActivity.hasAudioAccess(getActivity())
					&& getActivity() instanceof MainActivity)
			{
				CommercialPopupManager.PopupType popupType = CommercialPopupManager.
						getFallbackPopup(getActivity());
				((MainActivity) getActivity()).handlePopup(popupType, "Article_Audio");
			}
			else
			{
				playWotdSound(soundUrl, ArticleLink.create(getActivity(), v, wotdSoundProgress));
				getActivity();
			}

		}
		else if (v == wotdLeftButton)
		{
			shiftDate(-1);
			getActivity();
		}
		else if (v == wotdRightButton)
		{
			shiftDate(1);
			getActivity();
		}
		else if (v == recentIcon ||
				v == recentLabel ||
				v == recentSeeAll)
		{
			((MainActivity) getActivity()).showDetailFragment((Fragment) this);
			getActivity();
		}
		else if (promoCard.containsView(v))
		{
			getActivity();
			if (getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).showGoPremium("Home_Card");
		}
		else if (v == lookupCard)
		{
			if (getActivity() instanceof MainActivity)
				((MainActivity)getActivity()).showLookupDialog();
			getActivity();
		}
		else if (v == translatorCard)
		{
			// Launches the translator app if installed and it has a launch intent, otherwise opens
			// its store page.
			boolean translatorFullInstalled =
					DeviceInfo.isPackageInstalled(getActivity(),
							"com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
			if (translatorFullInstalled)
			{
				PackageManager manager = getActivity().getPackageManager();
				Intent intent = manager.getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
				if (intent != null)
					startActivity(intent);
			}
			else
				openMarketPage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
			getActivity();
		}
		else if (v == hindiCard)
		{
			// Same launch-or-store choice for the Hindi dictionary package.
			boolean hindiInstalled =
					DeviceInfo.isPackageInstalled(getActivity(),
							"com.fenlerel.msdict.embedded.wireless.oxford.hindi");
			if (hindiInstalled)
			{
				PackageManager manager = getActivity().getPackageManager();
				Intent intent = manager.getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
				if (intent != null)
					startActivity(intent);
			}
			else
				openMarketPage("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
			getActivity();
		}
		else if (v == noAdsCard && listener != null)
		{
			listener.onNoAdsClicked();
			getActivity();
		}
		else if (v == rateCard)
		{
			((MainActivity)getActivity()).showRateDialog();
			getActivity();
		}
		else if (v == inviteCard)
		{
			ShareDialogFragment.shareApp(getActivity());
			getActivity();
		}
	}
}
