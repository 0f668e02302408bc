package com.fenlerel.sound.player;

import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the sound of a word from a dictionary's audio file: the file
 * "<audio path>/<word>" is written to the engine's audio sink, and the engine's audio listener
 * is told the outcome.
 */
public class AudioPlayer {
	private String path;
	private AudioConfig config = new AudioConfig();

	public void openEnglish(MSDEngineBase engine, String path) {
		this.path = path;
	}

	public void open(MSDEngineBase engine, String path, short soundType, short version,
			short format, short flags, int index, String language) {
		this.path = path;
	}

	public void setConfig(AudioConfig config) {
		if (config != null) {
			this.config = config;
		}
	}

	public void play(MSDEngineBase engine, String text) {
		AudioListener listener = engine.createAudioListener();
		File file = new File(path, text);
		try {
			if (!file.isFile()) {
				throw new AudioException(3);
			}
			AudioSink sink = engine.createAudioSink();
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[config.bufferSize];
				int n;
				while ((n = in.read(buffer)) > 0) {
					sink.write(buffer, 0, n);
				}
			} finally {
				in.close();
				sink.close();
			}
			listener.onPlayed(text);
		} catch (AudioException | IOException e) {
			listener.onFailed(text, e);
		}
	}
}
