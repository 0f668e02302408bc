package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

/**
 * Voice search: asks the system's speech recognizer for the words said, in the language of the
 * extra "language" when there is one, and hands the best match to the search.
 */
public class SpeechSearchActivity extends Activity {
	private static final int REQUEST_SPEECH = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated after a configuration change: the recognizer was already started, and its
		// result still comes to onActivityResult.
		if (savedInstanceState != null)
			return;
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		String language = getIntent().getStringExtra("language");
		if (language != null)
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
		try {
			startActivityForResult(intent, REQUEST_SPEECH);
		} catch (ActivityNotFoundException e) {
			// No recognizer is installed, so close at once and leave the search untouched.
			finish();
		}
	}

	/** Nothing said, or the recognizer cancelled: the search is left as it was. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SPEECH && resultCode == RESULT_OK && data != null) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (results != null && !results.isEmpty()) {
				Intent search = new Intent(this, MainActivity.class);
				search.setAction(Intent.ACTION_SEARCH);
				// Only the first, best-ranked result is searched.
				search.putExtra("query", results.get(0));
				// Brings an existing MainActivity forward and drops the activities above it,
				// rather than stacking a new one.
				search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(search);
			}
		}
		// Finishes on every result, so this activity never stays open.
		finish();
	}
}
