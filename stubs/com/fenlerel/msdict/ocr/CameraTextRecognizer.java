package com.fenlerel.msdict.ocr;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's camera together with its text recogniser (a device and an engine
 * that can't be had here). Its "camera" looks at one printed line, empty until a test's own call
 * to setScene puts one in front of it; a capture "recognises" that line's words and lays them out
 * across the frame by their length, each with its left and right edge in pixels. The words are
 * handed to the callback on the main thread, as a recogniser does once a picture is read.
 */
public class CameraTextRecognizer {
	public interface Callback {
		void onWords(List<Word> words);
	}

	/** A recognised word and where it stands in the frame, in pixels from the left. */
	public static class Word {
		public final String text;
		public final int left;
		public final int right;

		Word(String text, int left, int right) {
			this.text = text;
			this.left = left;
			this.right = right;
		}
	}

	private static String scene = "";

	private final Handler handler;
	private final int frameWidth;
	private boolean released;

	public static void setScene(String line) {
		scene = line == null ? "" : line;
	}

	public CameraTextRecognizer(Context context, int frameWidth) {
		this.handler = new Handler(context.getMainLooper());
		this.frameWidth = frameWidth;
	}

	/** Takes a picture and reads the words in it. */
	public void capture(final Callback callback) {
		String line = scene;
		final List<Word> words = new ArrayList<>();
		if (line.length() > 0 && frameWidth > 0) {
			int x = 0;
			for (String text : line.split(" ", -1)) {
				int right = x + text.length() * frameWidth / line.length();
				if (text.length() > 0)
					words.add(new Word(text, x, right));
				x = right + frameWidth / line.length();
			}
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!released)
					callback.onWords(words);
			}
		});
	}

	public void release() {
		released = true;
	}
}
