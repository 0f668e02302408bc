package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fenlerel.LongHolder;
import com.fenlerel.document.ContentNode;
import com.fenlerel.msdict.core.index.data.RecentDictionaries;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.CorruptDataException;
import com.fenlerel.msdict.index.Decompressor;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.PageSource;
import com.fenlerel.msdict.style.SearchOptions;
import com.fenlerel.msdict.style.Style;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.sound.player.AudioConfig;
import com.fenlerel.sound.player.AudioListener;
import com.fenlerel.sound.player.AudioSink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's engine: lists the sample dictionary that ships as an asset and the dictionary files
 * in the storage folder (where downloads land), opens them, and holds the product's values
 * (trial days, product and platform ids, store SKUs, ad keys) from the product settings.
 */
public class ProductInfoHolder extends MSDEngineBase {
	/** The name of the dictionary that ships as an asset. */
	public static final String SAMPLE_ASSET = "sample";

	/** Told of every error the engine meets. */
	public interface Listener {
		void onError(Throwable error);
	}

	/** The product and platform the trial is kept for. */
	public static class Dimensions {
		/**
		 * getState builds this from the product_id and product_platform_id settings.
		 */
		private final int productId;
		private final int platformId;

		public Dimensions(int productId, int platformId) {
			this.productId = productId;
			this.platformId = platformId;
		}

		public int getProductId() {
			return productId;
		}

		public int getPlatformId() {
			return platformId;
		}
	}

	final Context context;
	private final Listener errorListener;
	private String storageDirectory;
	/**
	 * -1 until setStorageMode is called; only mode 0 selects the external files folder.
	 */
	private int storageMode = -1;
	/**
	 * Set once a data source opens and cleared by clearSearchState; getSelectedIndex looks for
	 * this very object in the list.
	 */
	private Dictionary currentDictionary;
	/**
	 * The last word that lookup found; cleared along with the search state.
	 */
	private String lastWord;

	public ProductInfoHolder(Context context, EngineListener listener, Listener errorListener) {
		super(listener);
		this.context = context;
		this.errorListener = errorListener;
	}

	public Context getContext() {
		return context;
	}

	/* Where dictionaries come from */

	@Override
	public Dictionary[] loadDictionaries() {
		List<Dictionary> list = new ArrayList<>();
		// The sample is always added first, and describe never gives null for it, so the list is
		// never empty.
		list.add(describe(SAMPLE_ASSET, null));

		List<String> paths = new ArrayList<>();
		String dir = getCacheDirectory();
		if (dir != null) {
			// listFiles gives null for a missing or unreadable folder, which then adds nothing.
			// Subfolders are not searched.
			File[] files = new File(dir).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile() && !file.getName().endsWith(".part")) {
						paths.add(file.getAbsolutePath());
					}
				}
			}
		}
		// Recent dictionaries stored elsewhere are added while their file still exists; paths
		// already found are compared by their text.
		for (String path : RecentDictionaries.getAll()) {
			if (!paths.contains(path) && new File(path).isFile()) {
				paths.add(path);
			}
		}
		// Sorted by full path, not by file name, so /a/z.dict comes before /b/a.dict; the sample
		// stays in front.
		java.util.Collections.sort(paths);
		for (String path : paths) {
			Dictionary dict = describe(new File(path).getName(), path);
			if (dict != null) {
				list.add(dict);
			}
		}
		return list.toArray(new Dictionary[0]);
	}

	/**
	 * Reads the header of a dictionary for its title and language; a file that is not a
	 * dictionary is left out (null).
	 */
	private Dictionary describe(String name, String path) {
		PageSource source = null;
		try {
			source = open(name, path);
			DictionaryReader reader = new DictionaryReader(this);
			reader.open(source);
			String language = reader.getDescription();
			// Split at the first '-' only when it is not the first character: "en-de" gives "en"
			// and "de", while "-de" or "en" fills both sides with the whole text.
			String from = language, to = language;
			if (language != null && language.indexOf('-') > 0) {
				from = language.substring(0, language.indexOf('-'));
				to = language.substring(language.indexOf('-') + 1);
			}
			// For the asset, the path of its cache copy is passed where a file dictionary passes
			// its own path.
			return new Dictionary(name, reader.getName(), language, from, to, path, path != null ? path : new File(context.getCacheDir(), "asset-" + name).getPath(), false, false);
		} catch (Exception e) {
			// Any failure, a failed asset copy included, still lists the sample under its asset
			// name with no languages.
			if (path == null) {
				return new Dictionary(name, name, null, null, null, null, null, false, false);
			}
			return null;
		} finally {
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
					// nothing read from it is kept
				}
			}
		}
	}

	@Override
	protected PageSource openDataSource(Dictionary dict) throws Exception {
		// currentDictionary changes only after open succeeds; a failed open keeps the previous
		// one.
		PageSource source = open(dict.getName(), dict.getPath());
		currentDictionary = dict;
		return source;
	}

	/**
	 * The file at path, or for the shipped asset (path null) its copy in the app's cache folder,
	 * made on first use.
	 */
	private PageSource open(String name, String path) throws IOException, CorruptDataException {
		if (path == null) {
			// The copy is made once and then reused; it is not refreshed while it exists.
			File copy = new File(context.getCacheDir(), "asset-" + name);
			if (!copy.isFile()) {
				// The copy is written under a .tmp name and renamed when complete, so a copy
				// broken off midway is not taken as finished; the next call writes it again.
				File part = new File(copy.getPath() + ".tmp");
				InputStream in = context.getAssets().open(name);
				try {
					OutputStream out = new FileOutputStream(part);
					try {
						byte[] buffer = new byte[8192];
						int n;
						// read gives -1 at the end of the asset, and with a non-empty buffer it
						// never gives 0.
						while ((n = in.read(buffer)) > 0) {
							out.write(buffer, 0, n);
						}
					} finally {
						// Both streams are closed in finally blocks, so they are released even
						// when the copy fails.
						out.close();
					}
				} finally {
					in.close();
				}
				part.renameTo(copy);
			}
			return new PageSource(copy);
		}
		return new PageSource(new File(path));
	}

	@Override
	public Decompressor newDecoder() {
		return new Decompressor();
	}

	@Override
	protected void onError(Throwable ex) {
		// Errors are dropped when no listener was given.
		if (errorListener != null) {
			errorListener.onError(ex);
		}
	}

	@Override
	protected SearchOptions createSearchOptions() {
		return new SearchOptions();
	}

	@Override
	protected Style createTextStyle(String charset) {
		return new Style(charset);
	}

	@Override
	protected AudioConfig createAudioConfig() {
		return new AudioConfig();
	}

	/** Playing a sound is reported like the end of a query. */
	@Override
	public AudioListener createAudioListener() {
		return new AudioListener() {
			@Override
			public void onPlayed(String text) {
				listener.onLoadFinished();
				listener.onDone();
			}

			@Override
			public void onFailed(String text, Throwable error) {
				// A failure is reported as an error and then ends the query as a played sound
				// does, so callers waiting for onDone still get it.
				onError(error);
				listener.onLoadFinished();
				listener.onDone();
			}
		};
	}

	/** Sounds are handed on as a stream once written in full. */
	@Override
	public AudioSink createAudioSink() {
		return new AudioSink() {
			// Each sink buffers its whole sound in memory; its size is not limited here.
			final ByteArrayOutputStream data = new ByteArrayOutputStream();

			@Override
			public void write(byte[] bytes, int offset, int length) {
				data.write(bytes, offset, length);
			}

			@Override
			public void close() {
				// Nothing reaches the listener until close; a sink that is never closed reports
				// nothing.
				byte[] bytes = data.toByteArray();
				// currentQuery is read when the sink closes, so the URL is that of the query
				// running at that moment.
				listener.onStream(currentQuery == null ? null : "?" + currentQuery.getQuery(), bytes.length,
						new java.io.ByteArrayInputStream(bytes));
			}
		};
	}

	/* Running queries */

	/** Runs one task's URL: opens its dictionary if needed and answers its query. */
	public void execute(String url) {
		openQuery(url);
	}

	/** Opens a dictionary; when it can't be opened, onFailure runs. */
	public void loadDictionary(Dictionary dict, Runnable onFailure) {
		// Failure is judged only by whether an engine is open afterwards.
		openQuery(dict.getName());
		if (!isEngineOpen() && onFailure != null) {
			onFailure.run();
		}
	}

	public void selectDictionary(int index, Runnable onSuccess) {
		Dictionary[] dicts = getDictionaries();
		// An index out of range is ignored, and onSuccess never runs.
		if (index >= 0 && index < dicts.length) {
			openDictionary(dicts[index], onSuccess);
		}
	}

	/**
	 * True while the dictionary with the given key still needs the network: it is listed, but no
	 * file of it has been downloaded into the storage folder (as DownloadService and
	 * MainActivity.isOfflineAvailable read it).
	 */
	public boolean activateDictionary(String key) {
		// Names are compared ignoring case. A match that has a file returns false at once, even
		// when another match has none.
		boolean listed = false;
		for (Dictionary dict : getDictionaries()) {
			if (dict.getName().equalsIgnoreCase(key)) {
				if (dict.getPath() != null) {
					return false;
				}
				listed = true;
			}
		}
		return listed;
	}

	/** True when the word is a headword of the open dictionary. */
	public boolean lookup(String word) {
		// With no dictionary open, nothing is looked up and lastWord stays as it was.
		if (!isEngineOpen()) {
			return false;
		}
		boolean found = checkWordExists(word);
		if (found) {
			lastWord = word;
		}
		return found;
	}

	/** Forgets the open dictionary and the list, so the next query lists the dictionaries anew. */
	public void clearSearchState() {
		// dataSource is checked as well, so a source that is open without an engine is also
		// closed.
		if (isEngineOpen() || dataSource != null) {
			closeDictionary();
		}
		currentQuery = null;
		currentDictionary = null;
		dictionaries = null;
		lastWord = null;
	}

	public void shutdown() {
		// Unlike clearSearchState, this keeps the list, the current dictionary and the last word.
		if (isEngineOpen() || dataSource != null) {
			closeDictionary();
		}
	}

	public boolean isLoaded() {
		return isEngineOpen();
	}

	/** Whether a word of the day can be offered: there is a dictionary to choose it from. */
	public boolean hasDictionaries() {
		return getDictionaries().length > 0;
	}

	/** Whether the open dictionary has a table of contents: the drawer offers Contents then. */
	public boolean hasTableOfContents() {
		// The values put into the two holders are not used; only whether contents exist matters.
		return isEngineOpen() && msdEngine.seekContents(new LongHolder(), new LongHolder());
	}

	public boolean isSyncing() {
		// Always false, as is isSyncEnabled below.
		return false;
	}

	public boolean isSyncEnabled() {
		return false;
	}

	/** Whether every index block of the open dictionary is at hand. */
	public boolean isIndexCached() {
		return isEngineOpen() && isFullyCached();
	}

	public int getProgress() {
		// Fixed values: no progress or status message is ever given.
		return 0;
	}

	public String getStatusMessage() {
		return null;
	}

	/* The open dictionary */

	public String getCurrentDictionaryKey() {
		return currentDictionary == null ? null : currentDictionary.getKey();
	}

	public String getCurrentDictionaryPath() {
		return currentDictionary == null ? null : currentDictionary.getPath();
	}

	public String getCurrentTitle() {
		return currentDictionary == null ? null : currentDictionary.title;
	}

	public String getDictionaryLabel() {
		// getDictionaryName comes first; the current title is used only when it gives null.
		String name = getDictionaryName();
		return name != null ? name : getCurrentTitle();
	}

	public String getLocale() {
		return currentDictionary == null ? null : currentDictionary.getLocale();
	}

	public String getLastWord() {
		return lastWord;
	}

	public String getBannerKey() {
		return setting(R.string.product_banner_key);
	}

	/** The headword at an index of the open dictionary. */
	public String getHeadwordAt(int i) {
		// Gives the same value as getWordAt.
		return getEntryWord(i);
	}

	/** The headword shown in the list at an index of the open dictionary. */
	public String getWordAt(int index) {
		return getEntryWord(index);
	}

	public int getSelectedIndex() {
		Dictionary[] dicts = getDictionaries();
		for (int i = 0; i < dicts.length; i++) {
			// Compared by identity. A reloaded list holds new objects, so the current dictionary
			// is not found in it and -1 is returned.
			if (dicts[i] == currentDictionary) {
				return i;
			}
		}
		return -1;
	}

	public String getDictionaryTitle(int i) {
		Dictionary[] dicts = getDictionaries();
		return i >= 0 && i < dicts.length ? dicts[i].title : null;
	}

	/**
	 * Whether the entry's definition is in the download cache (isDefinitionCached). A local file
	 * has no such cache: its blocks are read from the file as they are needed (MSDEngineBase treats
	 * a local source apart), so none of its definitions counts as cached.
	 */
	public boolean isSlotReady(int i) {
		return dataSource != null && !dataSource.isLocal() && isDefinitionCached(i);
	}

	public ContentNode getIndexFile() throws DictionaryException {
		return null;
	}

	public ContentNode getDataFile() throws DictionaryException {
		return null;
	}

	/* Storage */

	public void setStorageDirectory(String path) {
		// Clearing the list makes the next listing read the new folder.
		storageDirectory = path;
		dictionaries = null;
	}

	public void setStorageMode(Context context, int mode) {
		storageMode = mode;
		// A directory that was set would take precedence over the mode, so it is cleared.
		storageDirectory = null;
		dictionaries = null;
	}

	public int getStorageMode(Context context) {
		return storageMode;
	}

	/**
	 * The folder downloads land in and dictionaries are listed from: the storage directory when
	 * one is set, else the app's external files folder (mode 0) or its internal one.
	 */
	public String getCacheDirectory() {
		if (storageDirectory != null) {
			return storageDirectory;
		}
		// Only mode 0 tries external storage; when that is unavailable (null), the internal files
		// folder is used.
		File dir = storageMode == 0 ? context.getExternalFilesDir(null) : null;
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath();
	}

	/** True when a downloaded dictionary is in the storage folder. */
	public boolean hasOfflineData() {
		for (Dictionary dict : getDictionaries()) {
			// Any listed dictionary with a path counts, including one found only among the recent
			// dictionaries.
			if (dict.getPath() != null) {
				return true;
			}
		}
		return false;
	}

	/* Product settings */

	public String getEngineName() {
		return "msdict";
	}

	public int getMaxResults() {
		// The trial length in days, read from the product settings on every call.
		return context.getResources().getInteger(R.integer.product_trial_days);
	}

	public int getStatusCode() {
		// The product id; getState pairs it with the platform id.
		return context.getResources().getInteger(R.integer.product_id);
	}

	/** The number of dictionaries open to free use: those not locked. */
	public int getSelectedCount() {
		int count = 0;
		for (Dictionary dict : getDictionaries()) {
			// Counted afresh over the current list on every call.
			if (!dict.isLocked()) {
				count++;
			}
		}
		return count;
	}

	public Dimensions getState() {
		return new Dimensions(getStatusCode(), context.getResources().getInteger(R.integer.product_platform_id));
	}

	public String getPrimaryName() {
		return setting(R.string.product_sku_primary);
	}

	public String getVersionedName() {
		return setting(R.string.product_sku_versioned);
	}

	public String getInterstitialKey() {
		return setting(R.string.product_interstitial_key);
	}

	public String getSecondBannerKey() {
		return setting(R.string.product_second_banner_key);
	}

	public String getPremiumInterstitialKey() {
		return setting(R.string.product_interstitial_key_premium);
	}

	public String getNativeAdKey() {
		return setting(R.string.product_native_ad_key);
	}

	public String getSecondNativeAdKey() {
		return setting(R.string.product_second_native_ad_key);
	}

	public String getListAdKey() {
		return setting(R.string.product_list_ad_key);
	}

	public String getDownloadUrl() {
		return currentDictionary == null ? null : currentDictionary.getDownloadUrl();
	}

	public String getPublicKey() {
		return setting(R.string.product_public_key);
	}

	public String getDeviceCheckName() {
		return setting(R.string.product_device_check_name);
	}

	public String getDeviceCheckValue() {
		return setting(R.string.product_device_check_value);
	}

	public String getSlotK() {
		// Index 0 of product_sku_slots; getSlotL to getSlotU take indexes 1 to 10 in order.
		return slot(0);
	}

	public String getSlotL() {
		return slot(1);
	}

	public String getSlotM() {
		return slot(2);
	}

	public String getSlotN() {
		return slot(3);
	}

	public String getSlotO() {
		return slot(4);
	}

	public String getSlotP() {
		return slot(5);
	}

	public String getSlotQ() {
		return slot(6);
	}

	public String getSlotR() {
		return slot(7);
	}

	public String getSlotS() {
		return slot(8);
	}

	public String getSlotT() {
		return slot(9);
	}

	public String getSlotU() {
		return slot(10);
	}

	/** An empty setting means the product has no such value. */
	private String setting(int id) {
		// getString throws Resources.NotFoundException for an id that does not exist.
		String value = context.getString(id);
		return TextUtils.isEmpty(value) ? null : value;
	}

	private String slot(int i) {
		Resources res = context.getResources();
		String[] slots = res.getStringArray(R.array.product_sku_slots);
		// A slot past the end of the array or left empty gives null; for example getSlotU (index
		// 10) with a 6-entry array.
		return i < slots.length && !TextUtils.isEmpty(slots[i]) ? slots[i] : null;
	}
}
