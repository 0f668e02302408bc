package com.fenlerel.sound.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import com.fenlerel.LongHolder;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.PageSource;
import com.fenlerel.msdict.link.ArticleLink;
import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Sounds of words. For the engine, an AudioPlayer reads the sound of a word from a dictionary
 * file's records (the head index files each record under its word): the record is written to the
 * engine's audio sink, and the engine's audio listener is told the outcome. The sound that then
 * arrives as a stream is played on the device's audio output by the static play().
 */
public class AudioPlayer {
	/**
	 * Of the open parameters, only the path is kept; each play opens the file again.
	 */
	private String path;
	private AudioConfig config = new AudioConfig();

	public void openEnglish(MSDEngineBase engine, String path) {
		this.path = path;
	}

	public void open(MSDEngineBase engine, String path, short soundType, short version,
			short format, short flags, int index, String language) {
		this.path = path;
	}

	/**
	 * A null config keeps the current one.
	 */
	public void setConfig(AudioConfig config) {
		if (config != null) {
			this.config = config;
		}
	}

	/** A word without a record fails with AudioException(3). */
	public void play(MSDEngineBase engine, String text) {
		// The listener is made first, so even a failure to open the file reaches onFailed.
		AudioListener listener = engine.createAudioListener();
		PageSource source = null;
		try {
			source = new PageSource(new File(path));
			DictionaryReader reader = new DictionaryReader(engine);
			reader.open(source);
			LongHolder idx = new LongHolder();
			// The word is encoded in the dictionary's charset, so its bytes match the index keys.
			if (!reader.findRecord(text.getBytes(reader.getCharset()), idx)) {
				throw new AudioException(3);
			}
			DictionaryReader.BlockReader record = reader.readRecord((int) idx.value);
			AudioSink sink = engine.createAudioSink();
			try {
				byte[] buffer = new byte[config.bufferSize];
				int n;
				// A count of 0 or less ends the copy.
				while ((n = record.readInto(buffer, 0)) > 0) {
					sink.write(buffer, 0, n);
				}
			} finally {
				// The record is closed even when a write throws; the exception then reaches
				// onFailed.
				record.close();
			}
			sink.close();
			listener.onPlayed(text);
		} catch (Exception e) {
			listener.onFailed(text, e);
		} finally {
			if (source != null) {
				try {
					// A close failure is dropped, so the listener hears only one outcome.
					source.close();
				} catch (IOException e) {
					// the record has been read or has failed already
				}
			}
		}
	}

	/**
	 * Plays a sound of length bytes from the stream on the device's audio output, in the
	 * background; the link's progress shows until it has played. False, and nothing plays, when
	 * the sound is not one this player reads (a PCM WAV of 8 or 16 bits, mono or stereo).
	 */
	public static boolean play(Context context, int length, InputStream stream, final ArticleLink link) {
		// A negative length gives an empty buffer, so nothing parses and false is returned.
		byte[] data = new byte[Math.max(length, 0)];
		int read = 0;
		try {
			int n;
			// read may return fewer bytes than asked for, so the loop goes on until the buffer is
			// full or the stream ends.
			while (read < data.length && (n = stream.read(data, read, data.length - read)) > 0) {
				read += n;
			}
			stream.close();
		} catch (IOException e) {
			// A read error counts as no data, so the sound is refused.
			read = 0;
		}

		// RIFF chunks: "fmt " gives the sample format, "data" the samples
		int channels = 0, rate = 0, bits = 0, start = -1, size = 0;
		if (read >= 12 && tag(data, 0, "RIFF") && tag(data, 8, "WAVE")) {
			int pos = 12;
			while (pos + 8 <= read) {
				// A size of 2^31 or more reads as negative and ends the walk.
				int chunk = le32(data, pos + 4);
				if (chunk < 0) {
					break;
				}
				// The fmt chunk needs 16 bytes and format tag 1 (PCM). pos + 24 <= read keeps the
				// bits field at pos + 22 inside the data read.
				if (tag(data, pos, "fmt ") && chunk >= 16 && pos + 24 <= read && le16(data, pos + 8) == 1) {
					channels = le16(data, pos + 10);
					rate = le32(data, pos + 12);
					bits = le16(data, pos + 22);
				} else if (tag(data, pos, "data")) {
					start = pos + 8;
					// The size is clipped to the bytes actually read, so a short stream plays what
					// arrived.
					size = Math.min(chunk, read - start);
					break;
				}
				// Chunks are padded to an even length: a 17-byte chunk moves pos by 8 + 17 + 1 =
				// 26.
				pos += 8 + chunk + (chunk & 1);
			}
		}
		// The walk stops at "data", so a fmt chunk placed after it is never seen; rate stays 0 and
		// the sound is refused.
		if (start < 0 || rate <= 0 || (channels != 1 && channels != 2) || (bits != 8 && bits != 16)) {
			if (link != null) {
				// The progress is cleared even when nothing plays.
				link.reset();
			}
			return false;
		}

		int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		// getMinBufferSize returns a negative code on error; the max turns that into 4096.
		int buffer = Math.max(AudioTrack.getMinBufferSize(rate, channelConfig, encoding), 4096);
		final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig,
				encoding, buffer, AudioTrack.MODE_STREAM);
		final byte[] samples = data;
		final int offset = start;
		// Trimmed to whole frames: 16-bit stereo frames are 4 bytes, so 1001 bytes give count 1000
		// and frames 250.
		final int count = size - size % (channels * bits / 8);
		final int frames = count / (channels * bits / 8);
		// link.reset must run on the main thread, so the thread posts it through this handler.
		final Handler main = new Handler(context.getMainLooper());
		new Thread("AudioPlayer") {
			@Override
			public void run() {
				try {
					track.play();
					int written = 0;
					while (written < count) {
						int n = track.write(samples, offset + written, count - written);
						// A negative error code or 0 stops the writing.
						if (n <= 0) {
							break;
						}
						written += n;
					}
					// the samples written are all played when the head reaches the last frame
					while (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
							&& track.getPlaybackHeadPosition() < frames) {
						Thread.sleep(10);
					}
					track.stop();
				} catch (IllegalStateException | InterruptedException e) {
					// the track was taken away: the sound ends here
				} finally {
					// The track is released on every path, and the link is reset afterwards.
					track.release();
					if (link != null) {
						main.post(new Runnable() {
							@Override
							public void run() {
								link.reset();
							}
						});
					}
				}
			}
		}.start();
		return true;
	}

	/**
	 * Compares each byte with a char; the caller must have 4 bytes from pos.
	 */
	private static boolean tag(byte[] data, int pos, String tag) {
		for (int i = 0; i < 4; i++) {
			if (data[pos + i] != tag.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static int le16(byte[] data, int pos) {
		return (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
	}

	private static int le32(byte[] data, int pos) {
		// With the top bit set, the result is a negative int.
		return le16(data, pos) | le16(data, pos + 2) << 16;
	}
}
