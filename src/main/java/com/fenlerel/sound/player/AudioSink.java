package com.fenlerel.sound.player;

import java.io.IOException;

/** Where the audio player writes the bytes of a sound. */
public interface AudioSink {
	void write(byte[] data, int offset, int length) throws IOException;

	/**
	 * Called after the last write of a sound, before the listener hears onPlayed.
	 */
	void close() throws IOException;
}
