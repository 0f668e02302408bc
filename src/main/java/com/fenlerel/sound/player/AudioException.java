package com.fenlerel.sound.player;

/** An audio query that cannot be played; the code tells why (2: no audio file for the dictionary, 3: no sound for the word). */
public class AudioException extends Exception {
	private final int code;

	public AudioException(int code) {
		// The message carries only the code; callers tell the cases apart with getCode.
		super("Audio error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
