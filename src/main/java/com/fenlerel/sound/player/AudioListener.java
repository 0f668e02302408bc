package com.fenlerel.sound.player;

/** Told when a sound has been played to its end, or why it could not be. */
public interface AudioListener {
	/**
	 * text is the word that was given to play.
	 */
	void onPlayed(String text);

	/**
	 * error is whatever stopped the attempt, including an AudioException.
	 */
	void onFailed(String text, Throwable error);
}
