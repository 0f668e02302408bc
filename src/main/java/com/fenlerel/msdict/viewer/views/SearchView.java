/*
 * A search field that switches between a collapsed state, with only a search button, and an
 * expanded state with an edit field plus close, voice and camera buttons. Which of these show
 * depends on the text, the iconified flags and what the device supports. The constructor inflates
 * the layout and routes every button click through one listener. Typed text goes from the
 * TextWatcher to onTextChanged, which refreshes button visibility and notifies the query listener.
 * Focus changes in the embedded edit text call back into the owning view, which re-applies
 * visibility and posts a refresh of drawable states. The keyboard is shown through a posted
 * runnable but hidden at once.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.CollapsibleActionView;

import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SpeechSearchActivity;
import com.fenlerel.msdict.viewer.ThemeActivity;
import com.fenlerel.msdict.viewer.drawables.ThemeDrawables;

public class SearchView 
		extends LinearLayout 
		implements CollapsibleActionView {
	
	/**
	 * Edit text that reports its own focus changes to the owning SearchView and re-shows the soft
	 * keyboard when window focus returns.
	 */
	public static class SearchAutoComplete extends EditText {

		/**
		 * Back-reference set through setSearchView; both overrides dereference it, so it must be
		 * set before any focus event arrives, as the SearchView constructor does right after
		 * inflating.
		 */
		private com.fenlerel.msdict.viewer.views.SearchView searchView;

		public SearchAutoComplete(Context context) {
			super(context, null);
		}
		
		public SearchAutoComplete(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void onFocusChanged(boolean focused, int direction,
				Rect previouslyFocusedRect) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			// Runs after super so that hasFocus already reflects the new state when the owner
			// re-reads it.
			searchView.onTextFocusChanged();
		}

		/**
		 * Shows the soft keyboard again when the window regains focus while
		 * the search view is focused and visible.
		 */
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
			if (hasWindowFocus && searchView.hasFocus() && getVisibility() == VISIBLE) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(this, 0);
			}
		}

		void setSearchView(com.fenlerel.msdict.viewer.views.SearchView searchView) {
			this.searchView = searchView;
		}

	}

	/**
	 * Returning true keeps the view expanded; returning false, or having no listener, lets
	 * onCloseClicked clear focus and collapse, which it does only when iconified by default.
	 */
	public static interface OnCloseListener {
		boolean onClose();
	}
	

	/**
	 * onQueryTextSubmit receives trimmed text when a newline is typed, or the untrimmed query from
	 * setQuery with submit true; onQueryTextChange receives trimmed text only when it differs from
	 * the previous value. This class ignores both return values.
	 */
	public static interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}
	
	private OnQueryTextListener mOnQueryChangeListener;
	private OnCloseListener mOnCloseListener;
	
	private boolean mIconifiedByDefault;
	private boolean mIconified;
	private SearchAutoComplete mQueryTextView;
	private View mSearchButton;
	private View mSearchEditFrame;
	private View mSearchPlate;
	private View mSubmitArea;
	private ImageView mCloseButton;
	private View mVoiceButton;
	private View mCameraButton;
	private ImageView mSearchHintIcon;
	private CharSequence mQueryHint;
	/**
	 * True only while clearFocus runs, so requestFocus rejects any focus request made while focus
	 * is being dropped.
	 */
	private boolean mClearingFocus = false;
	private String mLanguage;
	private boolean mVoiceButtonEnabled;
	private boolean mCameraButtonEnabled;
	/**
	 * Last trimmed text passed to onTextChanged, used to suppress repeat callbacks: typing "cat "
	 * after "cat" trims to "cat" again, so no change is reported.
	 */
	private CharSequence mOldQueryText;
	private OnFocusChangeListener mOnQueryTextFocusChangeListener;
	private OnClickListener mOnCameraClickListener;
	
	/**
	 * calculateMaxWidth returns 0, so onMeasure falls back to getPreferredWidth in place of a cap.
	 */
	private int mMaxWidth;
	/**
	 * Used only to test whether some activity handles speech recognition; the voice button itself
	 * launches SpeechSearchActivity.
	 */
	private final Intent mVoiceAppSearchIntent;
	@SuppressWarnings("deprecation")
	ComponentName mSearchActivity;
	
	/**
	 * Private IME option set on the edit text when this view's own voice button is enabled.
	 */
	private static final String IME_OPTION_NO_MICROPHONE = "nm";
	/**
	 * Saves the IME options when expanding so they can be restored
	 * when collapsing.
	 */
	private int mCollapsedImeOptions;
	/**
	 * Guards onActionViewExpanded against a second run, which would overwrite mCollapsedImeOptions
	 * with the already-modified flags.
	 */
	private boolean mExpandedInActionView;
	
	public SearchView(Context context) {
		this(context, null);
	}
	
	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.rounded_rectangle_white);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot true, so the layout's views become children of this
		// LinearLayout and the findViewById calls below resolve.
		inflater.inflate(R.layout.search_view, this, true);
	
		mSearchButton = findViewById(R.id.search_button);
		mQueryTextView = findViewById(R.id.search_src_text);
		mQueryTextView.setSearchView(this);

		mSearchEditFrame = findViewById(R.id.search_edit_frame);
		mSearchPlate = findViewById(R.id.search_plate);
		mSubmitArea = findViewById(R.id.submit_area);
		mCloseButton = findViewById(R.id.search_close_btn);
		mVoiceButton = findViewById(R.id.search_voice_btn);
		mCameraButton = findViewById(R.id.camera_btn);
		
		if (ThemeActivity.isDarkTheme(context)){
			mVoiceButton.setBackgroundColor(Color.BLACK);
			mCameraButton.setBackgroundColor(Color.BLACK);
		}
		mMaxWidth = calculateMaxWidth();
		mSearchHintIcon = findViewById(R.id.search_mag_icon);
		
		mSearchButton.setOnClickListener(mOnClickListener);
		mCloseButton.setOnClickListener(mOnClickListener);
		mVoiceButton.setOnClickListener(mOnClickListener);
		// The camera listener is attached only when a camera is found; otherwise the button is
		// hidden from the start.
		if (hasCamera()){
			mCameraButton.setOnClickListener(mOnClickListener);
		}
		else{
			mCameraButton.setVisibility(GONE);
		}
		mQueryTextView.setOnClickListener(mOnClickListener);
		mQueryTextView.addTextChangedListener(mTextWatcher);

		// Re-reports focus changes of the edit text to the external listener, with the SearchView
		// rather than the edit text as the source view.
		mQueryTextView.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (mOnQueryTextFocusChangeListener != null) {
					mOnQueryTextFocusChangeListener.onFocusChange(
							com.fenlerel.msdict.viewer.views.SearchView.this, hasFocus);
				}
			}
		});

		setFocusable(true);
	
		mVoiceAppSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		mVoiceAppSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	
		// mIconifiedByDefault is still false here, so the view starts expanded with a plain,
		// undecorated hint.
		updateViewsVisibility(mIconifiedByDefault);
		updateQueryHint();
	}
	
	/**
	 * Returns the maximum width of the SearchView; 0 means no maximum.
	 * 
	 * @return the maximum width in pixels
	 */
	private int calculateMaxWidth() {
		return 0;
	}
	
	/**
	 * When iconified by default, builds the hint as three spaces plus the text and puts the search
	 * icon over the middle space (span 1 to 2). The icon is a square 1.25 times the text size: for
	 * 40px text, 40 × 1.25 = 50, so it is 50×50.
	 */
	private CharSequence getDecoratedHint(CharSequence hintText) {
	    if (!mIconifiedByDefault) {
	      return hintText;
	    }
	
	    SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
	    ssb.append(hintText);
	    
	    // The cast requires the view's context to be an Activity.
	    Drawable searchIcon = ThemeDrawables.getSearchIcon((Activity) getContext()); 
	
	    double textSize = mQueryTextView.getTextSize() * 1.25;
	    int size = (int) (textSize);
	    searchIcon.setBounds(0, 0, size , size);
	    
	    ImageSpan span = new ImageSpan(searchIcon);
	    ssb.setSpan(span, 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	
	    return ssb;
	}
	
	/**
	 * 250dp converted to pixels; at density 2.0 this gives 500.
	 */
	private int getPreferredWidth() {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250.0f,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * Treats an index of -1 from DeviceInfo as no camera.
	 */
	private boolean hasCamera(){
		return (DeviceInfo.findCameraIndex(0) != -1);
	}
	
	/**
	 * Voice search counts as available only once a language is set and the package manager
	 * resolves a default activity for the recognize-speech intent.
	 */
	private boolean hasVoiceSearch() {
		boolean result = true;
		if (mLanguage == null || mVoiceAppSearchIntent == null) {
			result = false;
		} else {
			ResolveInfo ri = getContext().getPackageManager().resolveActivity(
					mVoiceAppSearchIntent, PackageManager.MATCH_DEFAULT_ONLY);
			result = ri != null;
		}
		return result;
	}
	
	static boolean isLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * The submit area holds the voice and camera buttons, so it shows only when expanded and at
	 * least one of them is enabled.
	 */
	private boolean isSubmitAreaEnabled() {
		return (mVoiceButtonEnabled || mCameraButtonEnabled)
				&& !isIconified();
	}
	
	/**
	 * Sets the flag on the first non-empty text of a search and resets it when the field is
	 * emptied, so each search flips it once.
	 */
	private void logTextChanged(String newText, boolean hasText) {
		if (!TextUtils.isEmpty(newText) && !_analyticsCountedThisSearch) {
			_analyticsCountedThisSearch = true;
		} else if (TextUtils.isEmpty(newText)) {
			_analyticsCountedThisSearch = false;
		}
	}
	
	/**
	 * With text present, the close button only clears it and keeps focus and keyboard. With an
	 * empty field it collapses, but only when iconified by default and the close listener does not
	 * consume the event.
	 */
	private void onCloseClicked() {
		if (TextUtils.isEmpty(mQueryTextView.getText())) {
			if (mIconifiedByDefault
					&& (mOnCloseListener == null || !mOnCloseListener.onClose())) {
				clearFocus();
				updateViewsVisibility(true);
			}
		} else {
			clearText();
		}
	}
	
	private void onSearchClicked() {
		// Expands first so the edit frame is visible before focus is requested; the keyboard is
		// then shown through a posted runnable.
		updateViewsVisibility(false);
		mQueryTextView.requestFocus();
		
		setImeVisibility(true);
	}
	
	private void onTextChanged(CharSequence newText) {
		// hasText reads the untrimmed field while newText is trimmed, so "  " keeps voice and
		// camera hidden but reports "" to the listener.
		boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());

		logTextChanged(newText.toString(), hasText);
		
		updateVoiceButton(!hasText);
		updateCameraButton(!hasText);
		updateCloseButton();
		updateSubmitArea();

		if (mOnQueryChangeListener != null
				&& !TextUtils.equals(newText, mOldQueryText)) {
			mOnQueryChangeListener.onQueryTextChange(newText.toString());
		}
		mOldQueryText = newText.toString();
	}
	
	private void onVoiceClicked() {	
		Intent speechSearchIntent = new Intent(getContext(), SpeechSearchActivity.class);
		// Passes the language under the "language" extra; the voice button shows only when
		// hasVoiceSearch found a language set.
		speechSearchIntent.putExtra("language", mLanguage);
		getContext().startActivity(speechSearchIntent);
	}
	
	private void postUpdateFocusedState() {
		post(mUpdateDrawableStateRunnable);
	}
	
	private void updateCameraButton(boolean empty) {	
		// Camera availability is re-checked on every call; the button shows only when a camera
		// exists, the view is expanded and the field is empty.
		mCameraButtonEnabled = hasCamera();
		int visibility = GONE;
		if (mCameraButtonEnabled && !isIconified() && empty) {
			visibility = VISIBLE;
		}
		
		mCameraButton.setVisibility(visibility);
	}
	
	private void updateCloseButton() {
		boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());

		// Shown when there is text, or when iconified by default outside an action view, where it
		// acts as the collapse control; the drawable takes the enabled state only with text.
		final boolean showClose = hasText
				|| (mIconifiedByDefault && !mExpandedInActionView);
		mCloseButton.setVisibility(showClose ? VISIBLE : GONE);
		final Drawable closeButtonImg = mCloseButton.getDrawable();
		
		closeButtonImg.setState(hasText ? ENABLED_STATE_SET : EMPTY_STATE_SET);
	}
	
	/**
	 * Switches the plate and submit-area backgrounds between focused and plain drawable states, so
	 * both layout backgrounds must exist.
	 */
	private void updateFocusedState() {
		boolean focused = mQueryTextView.hasFocus();
		Drawable searchPlateBackground = mSearchPlate.getBackground();
		searchPlateBackground.setState(focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
			
			
		Drawable submitAreaBackground = mSubmitArea.getBackground();
		submitAreaBackground.setState(focused ? FOCUSED_STATE_SET : EMPTY_STATE_SET);
		invalidate();
	}
	
	private void updateQueryHint() {
		if (mQueryHint != null) {
			mQueryTextView.setHint(getDecoratedHint(mQueryHint));
		} else {
			// A null hint still goes through decoration, so an iconified-by-default view shows the
			// bare icon.
			mQueryTextView.setHint(getDecoratedHint(""));
		}
	}
	
	private void updateSubmitArea() {
		int visibility = GONE;
		if (isSubmitAreaEnabled()) {
			visibility = VISIBLE;
		}
		mSubmitArea.setVisibility(visibility);
	}
	
	private void updateViewsVisibility(final boolean collapsedIn) {
		// mIconified is stored first because the helper methods below read it through isIconified.
		mIconified = collapsedIn;
		int visCollapsed = collapsedIn ? VISIBLE : GONE;
		boolean hasText = !TextUtils.isEmpty(mQueryTextView.getText());

		mSearchButton.setVisibility(visCollapsed);
		mSearchEditFrame.setVisibility(collapsedIn ? GONE : VISIBLE);
		mSearchHintIcon.setVisibility(mIconifiedByDefault ? GONE : VISIBLE);
		updateCloseButton();
		updateVoiceButton(!hasText);
		updateCameraButton(!hasText);
		updateSubmitArea();
	}
	
	private void updateVoiceButton(boolean empty) {
		int visibility = GONE;
		if (mVoiceButtonEnabled && !isIconified() && empty) {
			visibility = VISIBLE;
		}
		mVoiceButton.setVisibility(visibility);
	}

	@Override
	public void clearFocus() {
		// The flag makes requestFocus reject focus handed back during super.clearFocus; the
		// keyboard is hidden first, while the window token is still available.
		mClearingFocus = true;
		setImeVisibility(false);
		super.clearFocus();
		mQueryTextView.clearFocus();
		mClearingFocus = false;
	}

	public void clearText() {
		// Setting empty text fires the watcher, so the buttons and change listener update before
		// focus and keyboard return.
		mQueryTextView.setText("");
		mQueryTextView.requestFocus();
		setImeVisibility(true);
	}

	private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks on the query text view match no branch and do nothing.
			if (v == mSearchButton) {
				onSearchClicked();
			} else if (v == mCloseButton) {
				onCloseClicked();
			} else if (v == mVoiceButton) {
				onVoiceClicked();
			} else if (v == mCameraButton){
				if (mOnCameraClickListener != null){
					mOnCameraClickListener.onClick(mCameraButton);
				}
			}
			
		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Edits are ignored while the view is not visible. A trailing newline submits the
			// trimmed text instead of reporting a change, and the newline stays in the field.
			if (getVisibility() == VISIBLE) {
				// A trailing new line submits the query
				if (s.toString().endsWith("\n")) {
					if (mOnQueryChangeListener != null)
						mOnQueryChangeListener.onQueryTextSubmit(s.toString().trim());
				} else {
					SearchView.this.onTextChanged(s.toString().trim());
				}
			}
		}
	};

	public CharSequence getQuery() {
		// Returns the raw, untrimmed field contents, which may include a typed newline.
		return mQueryTextView.getText();
	}
	
	public boolean isIconified() {
		return mIconified;
	}
	
	@Override
	public void onActionViewCollapsed() {
		// Collapses before clearing focus, then restores the IME options saved on expand.
		updateViewsVisibility(true);
		clearFocus();

		mQueryTextView.setImeOptions(mCollapsedImeOptions);
		mExpandedInActionView = false;
	}
	
	@Override
	public void onActionViewExpanded() {
		if (mExpandedInActionView) {
			return;
		}

		mExpandedInActionView = true;

		// Saves the current options, then adds no-fullscreen and the search action for the
		// expanded state.
		mCollapsedImeOptions = mQueryTextView.getImeOptions();
		mQueryTextView.setImeOptions(mCollapsedImeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_SEARCH);
		
		// Package-private switch; when set, every expansion starts with an empty field, which
		// fires the watcher.
		if (_clearTextOnExpand) {
			mQueryTextView.setText("");
		}

		// setIconified(false) routes to onSearchClicked, which expands, focuses and shows the
		// keyboard.
		setIconified(false);
	}

	private Runnable mUpdateDrawableStateRunnable = new Runnable() {
		@Override
		public void run() {
			updateFocusedState();
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Drops a pending focused-state refresh so it does not run after detaching.
		removeCallbacks(mUpdateDrawableStateRunnable);
		super.onDetachedFromWindow();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Let the standard measurements take effect in iconified state.
		if (isIconified()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		
		// Only the width is constrained, and it becomes EXACTLY. With mMaxWidth 0 and a preferred
		// width of 500px, AT_MOST 800 gives 500, AT_MOST 300 gives 300, UNSPECIFIED gives 500, and
		// EXACTLY is left as given.
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		switch (widthMode) {
		case MeasureSpec.AT_MOST:
			// If there is an upper limit, don't exceed maximum width (explicit or implicit)
			if (mMaxWidth > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						Math.min(mMaxWidth, width), MeasureSpec.EXACTLY);
			} else {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						Math.min(getPreferredWidth(), width), MeasureSpec.EXACTLY);
			}
			break;
		case MeasureSpec.EXACTLY:
			// If an exact width is specified, still don't exceed any specified maximum width
			if (mMaxWidth > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(
						Math.min(mMaxWidth, width), MeasureSpec.EXACTLY);
			}
			break;
		case MeasureSpec.UNSPECIFIED:
			// If no upper bound, limit width to maximum width (explicit or implicit)
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					mMaxWidth > 0 ? mMaxWidth : getPreferredWidth(), MeasureSpec.EXACTLY);
			break;
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	void onTextFocusChanged() {
		// Keeps the current iconified state but refreshes the button visibility that depends on
		// it.
		updateViewsVisibility(isIconified());
		// Posted so the focused state is updated after this call returns
		postUpdateFocusedState();
	}

	/**
	 * Passes focus requests to the query text field unless focus is being
	 * cleared, the view is not focusable or it is iconified.
	 */
	@Override
	public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
		// Ignore focus requests while focus is being cleared
		if (mClearingFocus) {
			return false;
		}
		if (!isFocusable()) {
			return false;
		}
		// When expanded, focus goes to the edit text and a success re-applies the expanded layout;
		// when iconified, the focusable LinearLayout takes focus itself.
		if (!isIconified()) {
			boolean result = mQueryTextView.requestFocus(direction, previouslyFocusedRect);
			if (result) {
				updateViewsVisibility(false);
			}
			return result;
		} else {
			return super.requestFocus(direction, previouslyFocusedRect);
		}
	}

	public void setIconified(boolean iconify) {
		// Iconifying goes through the close logic, so a field with text is only cleared, not
		// collapsed.
		if (iconify) {
			onCloseClicked();
		} else {
			onSearchClicked();
		}
	}
	
	public void setIconifiedByDefault(boolean iconified) {
		// A repeated value is a no-op; otherwise the value also becomes the current collapsed
		// state, and the hint is rebuilt because its icon prefix depends on it.
		if (mIconifiedByDefault == iconified) {
			return;
		}
		mIconifiedByDefault = iconified;
		updateViewsVisibility(iconified);
		updateQueryHint();
	}
	
	public void setImeOptions(int imeOptions) {
		mQueryTextView.setImeOptions(imeOptions);
	}
	
	private Runnable mShowImeRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Posted so the show request runs after the focus request has taken effect.
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			if (imm != null) {
				imm.showSoftInput(mQueryTextView, 0);
			}
		}
	};
	
	void setImeVisibility(final boolean visible) {
		if (visible) {
			post(mShowImeRunnable);
		} else {
			// Cancels any queued show first, so a pending runnable cannot reopen the keyboard
			// after it is hidden.
			removeCallbacks(mShowImeRunnable);
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);

			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}
	
	public void setLanguage(String language) {
		mLanguage = language;
	
		// Voice availability is recomputed on each call; when it is available, the IME is asked to
		// omit its own microphone.
		mVoiceButtonEnabled = hasVoiceSearch();

		if (mVoiceButtonEnabled) {
			mQueryTextView.setPrivateImeOptions(IME_OPTION_NO_MICROPHONE);
		}
		updateViewsVisibility(isIconified());
	}
	
	public void setOnCameraClickListener(OnClickListener onCameraClickListener){
		mOnCameraClickListener = onCameraClickListener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mOnCloseListener = listener;
	}

	public void setOnQueryTextFocusChangeListener(
			OnFocusChangeListener onFocusChangeListener) {
		mOnQueryTextFocusChangeListener = onFocusChangeListener;
	}

	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mOnQueryChangeListener = listener;
	}
	
	public void setQuery(CharSequence query, boolean submit) {
		// setText fires the watcher, so a query ending in a newline is submitted there as well;
		// the cursor is then moved to the end.
		mQueryTextView.setText(query);
		if (query != null) {
			mQueryTextView.setSelection(query.length());
		}
		// Submits the untrimmed query only when it is non-empty and a listener is set.
		if (submit && !TextUtils.isEmpty(query) && mOnQueryChangeListener != null) {
			mOnQueryChangeListener.onQueryTextSubmit(query.toString());
		}
	}
	
	/**
	 * Per-search flag maintained by logTextChanged.
	 */
	private boolean _analyticsCountedThisSearch;
	boolean _clearTextOnExpand = false;
	
	public void setQueryHint(CharSequence hint) {
		mQueryHint = hint;
		updateQueryHint();
	}

	@SuppressWarnings("deprecation")
	public void setSearchActivity(Activity activity) {
		// Stores only the activity's component name, not the activity itself.
		mSearchActivity = activity.getComponentName();
	}
}
