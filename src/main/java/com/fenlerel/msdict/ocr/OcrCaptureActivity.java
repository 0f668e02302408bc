package com.fenlerel.msdict.ocr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenlerel.msdict.viewer.MainActivity;

import java.util.List;

/**
 * Camera search: takes a picture through the camera's text recogniser and hands the word under
 * the middle of the frame to the search. The extra "width" is the width of the screen, which the
 * frame fills.
 */
public class OcrCaptureActivity extends Activity implements CameraTextRecognizer.Callback {
	private CameraTextRecognizer recognizer;
	private int width;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra, the screen's own width is used.
		width = getIntent().getIntExtra("width", getResources().getDisplayMetrics().widthPixels);
		recognizer = new CameraTextRecognizer(this, width);
		recognizer.capture(this);
	}

	@Override
	protected void onDestroy() {
		recognizer.release();
		super.onDestroy();
	}

	/** With no word read, nothing is searched for. */
	@Override
	public void onWords(List<CameraTextRecognizer.Word> words) {
		// The middle of the frame is half the width it fills.
		String word = pickWord(words, width / 2);
		if (word != null) {
			Intent search = new Intent(this, MainActivity.class);
			search.setAction(Intent.ACTION_SEARCH);
			search.putExtra("query", word);
			// An existing MainActivity is reused and brought to the front instead of stacking a
			// new one.
			search.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(search);
		}
		// Finishes in any case, whether or not a word was found.
		finish();
	}

	/**
	 * The word whose box holds x, else the nearest one, without the punctuation around it; null
	 * when no word has a letter or digit.
	 */
	static String pickWord(List<CameraTextRecognizer.Word> words, int x) {
		String best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (CameraTextRecognizer.Word word : words) {
			int start = 0, end = word.text.length();
			// Strips non-letters and non-digits at both ends: "(word)," gives "word".
			while (start < end && !Character.isLetterOrDigit(word.text.charAt(start)))
				start++;
			while (end > start && !Character.isLetterOrDigit(word.text.charAt(end - 1)))
				end--;
			// A word with no letter or digit is never picked.
			if (start == end)
				continue;
			// 0 inside the box; x = 500 and a box from 520 to 600 give 20.
			int distance = x < word.left ? word.left - x : (x > word.right ? x - word.right : 0);
			// Strictly less, so on a tie the earlier word is kept.
			if (distance < bestDistance) {
				bestDistance = distance;
				best = word.text.substring(start, end);
			}
		}
		return best;
	}
}
