package com.fenlerel.sound.player;

/** How the engine wants audio played: the size of the chunks handed to the sink. */
public class AudioConfig {
	/**
	 * A record is copied to the sink in pieces of at most this many bytes.
	 */
	public int bufferSize = 4096;
}
