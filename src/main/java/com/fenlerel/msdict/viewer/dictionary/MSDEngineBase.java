/*
 * Drives a dictionary reader for a viewer. openQuery resolves an msdict URL against the current
 * one, opens the named dictionary's page source and DictionaryReader on demand, and loads
 * suggestions and audio. executeQuery then dispatches on query type and view, pushing positions,
 * headwords, content trees, streams or progress to the EngineListener. currentQuery, dataSource
 * and msdEngine are replaced together when the dictionary changes, and closeDictionary clears them
 * along with the suggestions. A NotLoadedException marks the index stale, and onLoadDone later
 * replays currentQuery. Subclasses supply styles, search options, audio setup, the data source and
 * error handling.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.util.Log;

import com.fenlerel.LongHolder;
import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.EngineException;
import com.fenlerel.msdict.index.CorruptDataException;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.KeyComparator;
import com.fenlerel.msdict.index.NotLoadedException;
import com.fenlerel.msdict.index.PageSource;
import com.fenlerel.msdict.index.RecordNavigator;
import com.fenlerel.msdict.format.index.load.LoadListener;
import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.engine.index.query.LocatorWriter;
import com.fenlerel.msdict.engine.index.query.QueryParser;
import com.fenlerel.msdict.engine.index.query.UrlParser;
import com.fenlerel.msdict.index.DictReader.Block;
import com.fenlerel.msdict.style.SearchOptions;
import com.fenlerel.msdict.style.Style;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.sound.player.AudioConfig;
import com.fenlerel.sound.player.AudioException;
import com.fenlerel.sound.player.AudioListener;
import com.fenlerel.sound.player.AudioPlayer;
import com.fenlerel.sound.player.AudioSink;
import com.fenlerel.util.Analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class MSDEngineBase implements LoadListener, DictionaryReader.BlockSource {
	EngineListener listener;
	UrlParser currentQuery;
	PageSource dataSource;
	DictionaryReader msdEngine = null;
	AudioPlayer audioPlayer = null;
	String audioPath = null;
	Dictionary[] dictionaries = null;

	/**
	 * indexFailed records that a lookup hit an unloaded index, so a successful load sends
	 * onRefresh. indexStale is also set by openQuery; both are cleared when loading ends in
	 * onLoadDone.
	 */
	boolean indexFailed = false;
	boolean indexStale = false;
	/**
	 * Suggestion cache: null suggestions with noSuggestions false means the dictionary has not
	 * been checked yet.
	 */
	boolean noSuggestions = false;
	String[] suggestions = null;
	public boolean hasSuggestions() {
		return suggestions != null;
	}

	public int getSuggestionCount() {
		if (suggestions == null)
			return 0;
		else
			return suggestions.length;
	}

	/**
	 * There is no bounds check, so callers must stay below getSuggestionCount and must not call
	 * this before a list is loaded.
	 */
	public String getSuggestion(int position) {
		return suggestions[position];
	}

	/**
	 * Returns true when the suggestion state changed: either the list was filled or the dictionary
	 * was found to have none. Once the list is filled or noSuggestions is set, later calls return
	 * false until closeDictionary clears them.
	 */
	boolean loadSuggestions() throws DictionaryException, NotLoadedException, CorruptDataException, IOException {
		if (noSuggestions || suggestions != null)
			return false;
		
		LongHolder startOut = new LongHolder();
		LongHolder endOut = new LongHolder();
		
		if (!msdEngine.seekSuggestions(startOut, endOut)) {
			noSuggestions = true;
			return true;
		}
		
		ContentNode nodes = msdEngine.readEntry((int)startOut.value, 
				(int)endOut.value, 
				createTextStyle(msdEngine.getCharset()), 
				createSearchOptions());
		
		ContentNode node = nodes.getFirstChild();
		int count = 0;
		// Counts every child, the last one included.
		while (node != null) {
			node = node.getNextSibling();
			count++;
		}
		// Sized by the first pass and filled in order by the second; for example, three list items
		// give a length-3 array.
		suggestions = new String[count];
		
		/* Each suggestion is a list item (9) holding a text node (1) */
		node = nodes.getFirstChild();
		int i = 0;
		while (node != null) {
			// Any child that is not an item whose first child is text aborts the load with a
			// RuntimeException.
			if (node.getType() != ContentNode.ITEM
				|| node.getFirstChild() == null
				|| node.getFirstChild().getType() != ContentNode.TEXT)
				throw new RuntimeException("Expected list item");
			// Only the first text child of each item is kept.
			suggestions[i] = new String(node.getFirstChild().getText());			
			node = node.getNextSibling();
			i++;
		}
		
		return true;
	}
	
	/**
	 * Built by the subclass on first call and reused afterwards; nothing in this class resets it.
	 */
	public Dictionary[] getDictionaries() {
		if (dictionaries == null) {
			dictionaries = loadDictionaries();
		}
		return dictionaries;
	}

	public String getDictionaryName() {
		if (msdEngine != null) {
			return msdEngine.getName();
		} else {
			return null;
		}
	}

	public int getWordCount() {
		if (msdEngine == null)
			return 0;
		else
			return msdEngine.countEntries();
	}

	protected abstract SearchOptions createSearchOptions();

	protected abstract AudioConfig createAudioConfig();

	public abstract AudioListener createAudioListener();

	public abstract AudioSink createAudioSink();

	/**
	 * Hands the callback to the reader's prefetch; failures go to onError instead of propagating
	 * to the caller.
	 */
	public void prefetchWord(int wordNum, final Runnable callback) {
		if (msdEngine == null)
			return;
		
		try {
			msdEngine.prefetch(wordNum, callback);
		} catch (Exception e) {
			Log.w("MSDEngineBase", "Cannot check if word is cached: " + e.getMessage());
			onError(e);
		}
	}

	/**
	 * Adapts the block reader's chunked readInto calls to a byte-at-a-time InputStream for
	 * onStream consumers.
	 */
	static class DefinitionInputStream extends InputStream {
		DictionaryReader.BlockReader reader;

		/**
		 * Refill buffer: readInto fills it from offset 0 and returns how many bytes are valid.
		 */
		byte[] buffer = new byte[65535];
		int pos = 0;
		int limit = 0;

		public DefinitionInputStream(DictionaryReader.BlockReader reader) {
			this.reader = reader;
		}

		@Override
		public void close() throws IOException {
			reader.close();
			reader = null;
			super.close();
		}

		@Override
		public int read() throws IOException {
			// An EngineException during refill is passed on as an IOException, so callers can tell
			// a failed read from a clean end.
			if (pos == limit) {
				try {
					limit = reader.readInto(buffer, 0);
				} catch (EngineException e) {
					throw new IOException(e);
				}
				pos = 0;
			}
			// A refill that returns 0 leaves limit at 0 and pos at 0, so pos < limit fails and -1
			// reports end of data.
			if (pos < limit) {
				int res = buffer[pos] & 0xff;
				pos++;
				return res;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Load callback. It clears staleness on both paths. On failure it reports the error and ends
	 * the operation with onDone rather than retrying. On success it sends onRefresh if a lookup
	 * had failed, then replays the stored currentQuery through openQuery.
	 */
	@Override
	public void onLoadDone(PageSource source, Throwable ex) {
		indexStale = false;
		listener.onLoadFinished();
		if (ex != null) {
			indexFailed = false;
			onError(ex);
			listener.onDone();
		} else {
			if (indexFailed) {
				indexFailed = false;
				listener.onRefresh();
			}
			
			openQuery(currentQuery.toString());
		}
	}

	/**
	 * Parses the URL's query part and dispatches. Views 5 and 4 act on the whole index. Otherwise
	 * the query type chooses: headword lookup (0), the contents range (1), a record stream (2),
	 * audio playback (3), or a related entry (4). The parser is returned so that openQuery can
	 * read the query type.
	 */
	protected ArticleQuery executeQuery(UrlParser url) throws Exception {
		QueryParser qp = new QueryParser();
		if (!qp.parseQuery(url.getQuery()))
			throw new Exception("Invalid query");

		// View 5 only reports the block count and finishes, while view 4 also forces every block
		// to load with progress.
		if (qp.getView() == 5) {
			/* Send the index count information */
			sendIndexCounts();
			return qp;
		} else if (qp.getView() == 4) {
			cacheIndexBlocks();
			return qp;
		} else {
			switch (qp.getQueryType()) {

			case 0: {
				// View 0 only moves the list position, view 1 shows an entry, and views 2 and 3
				// list variants, scoped or not.
				if (qp.getView() == 0) {
					int index;
					// Content type 1 carries text to look up, and type 2 a numeric entry index.
					if (1 == qp.getContentType()) {
						LongHolder startOut = new LongHolder();
						
						msdEngine.matchesVariant(
								qp.getText().getBytes(msdEngine.getCharset()), 
								false, 
								startOut);
						
						// The match result is ignored because startOut still gives the nearest
						// position. For example, with 500 entries and text sorting after all of
						// them, 500 comes back and is clamped to 499.
						index = (int)startOut.value;
						
						/* Clamp to the last entry */
						if (index == this.getWordCount() && index > 0) {
							index -= 1;
						}
					} else {
						Analytics.assertTrue(2 == qp.getContentType());
						index = qp.getEntry();
					}
					listener.onPosition(index);
					return qp;
				} else if (qp.getView() == 1) {
					if (qp.getContentType() == 2) {
						// With no fragment in the URL, a '#' in the entry's text supplies one; for
						// example, text "run#verb" resolves the URL with "#verb".
						if (url.getFragment() == null) {
							String wordText = msdEngine.readText(qp.getEntry());
							int i = wordText.indexOf('#');
							if (i >= 0) {
								url = UrlParser.resolve(url,
										wordText.substring(i));
							}
						}

						showWordEntry(qp.getEntry(), url.toString());

						return qp;
					} else if (qp.getContentType() == 1) {
						LongHolder startOut = new LongHolder();
						if (msdEngine.matchesVariant(qp.getText().getBytes(msdEngine
								.getCharset()), true, startOut)) {
							int index = (int)startOut.value;
							/* Clamp to the last entry */
							if (index == this.getWordCount() && index > 0) {
								index -= 1;
							}

							// The headword and content use the unclamped match position; only the
							// reported list position is clamped.
							listener.onHeadword(msdEngine.readHeadword((int)startOut.value));
							listener.onPosition(index);
							showWordEntry((int)startOut.value, url.toString());
						} else {
							/* Go somewhere else */
							listener.onNotFound(url.toString());
						}
						return qp;
					} else {
						throw new Exception("Not Implemented");
					}
				} else if (qp.getView() == 2) {
					showQueryResult(qp.getText(), url, /*scoped*/true);
					return qp;
				} else if (qp.getView() == 3) {
					showQueryResult(qp.getText(), url, /*scoped*/false);
					return qp;
				} else {
					throw new Exception("MSDict Query: Invalid operation");
				}
			}

			// Reads the dictionary's contents range. View 1 finds a referenced subrange by text,
			// and view 0 sends the whole tree after applyFormatting.
			case 1: {
				LongHolder startOut = new LongHolder();
				LongHolder endOut = new LongHolder();
				if (msdEngine.seekContents(startOut, endOut) == false) {
					listener.onNotFound(url.toString());
				} else {
					ContentNode nodes = msdEngine.readEntry((int)startOut.value,
							(int)endOut.value, this.createTextStyle(msdEngine
									.getCharset()), this.createSearchOptions());

					if (qp.getView() == 1) {
						if (qp.getContentType() == 1) {
							RecordNavigator nav = new RecordNavigator(nodes);
							if (nav.findRef(qp.getText(), startOut, endOut)) {
								String word = nav.findText(qp.getText());
								showDefinitionRange(word, (int)startOut.value,
										(int)endOut.value, url.toString());
							} else {
								listener.onNotFound(url.toString());
								return qp;
							}
						} else
							throw new Exception("Not Implemented");
					} else if (qp.getView() == 0) {
						nodes = applyFormatting(nodes);
						
						listener.onContent(null, nodes, url
									.toString());

					} else {
						throw new Exception(
								"MSDict Query: Invalid operation");
					}
				}
				return qp;
			}

			case 2: {
				// For a non-local source the record is drained once and closed, and a fresh reader
				// from readRecord then backs the stream handed to the listener.
				if (qp.getContentType() == 2) {
					/* Open the stream */
					DictionaryReader.BlockReader reader = msdEngine.readRecord(qp.getEntry());

					/* Read through the record once before opening the stream */
					if (!dataSource.isLocal()) {
						byte[] readBuffer = new byte[1000];

						while (reader.readInto(readBuffer,
								0) > 0)
							;
						reader.close();
					}

					reader = msdEngine.readRecord(qp.getEntry());

					DefinitionInputStream stream = new DefinitionInputStream(
							reader);

					// The stream URL carries only the query part, prefixed with '?'.
					String absUrl = "?" + url.getQuery();
					listener.onStream(absUrl, reader.size(),
							stream);

					return qp;
				} else {
					throw new Exception("Not Implemented");
				}
			}

			case 3: {
				if (qp.getContentType() != 1) {
					throw new Exception("Not Implemented");
				}

				// With a dictionary named in the query, audio comes from the matching dictionary's
				// audio path, otherwise from the current one. A null or empty path leaves
				// audioPlayer null, which triggers the AudioException.
				if (qp.getDictionary() != null) {
					Dictionary dict = this.findDictionary(url.getDictionaryName(),
							qp.getDictionary());
					if (dict == null || dict.getAudioPath() == null)
						throw new Exception("Missing dictionary");
					this.loadAudio(dict.getAudioPath(), true);
				} else
					this.loadAudio(audioPath, true);

				if (audioPlayer == null)
					throw new AudioException(2);

				// openQuery returns without onDone for query type 3, so on this path the listener
				// only sees onLoadStarted.
				listener.onLoadStarted();
				audioPlayer.play(this, qp.getText());

				return qp;
			}
			
			case 4: {
				// Query type 4 shows the range that seekBlock finds for a position, given either
				// directly or through matchesAny on the text.
				if (qp.getView() == 1) {
					if (qp.getContentType() == 2) {
						showRelatedEntry(qp.getEntry(), url.toString());
						return qp;
					} else if (qp.getContentType() == 1) {
						LongHolder startOut = new LongHolder();
						if (msdEngine.matchesAny(qp.getText().getBytes(msdEngine
								.getCharset()), startOut)) {
							showRelatedEntry((int)startOut.value, 
									url.toString());
						} else {
							/* Go somewhere else */
							listener.onNotFound(url.toString());
						}
						return qp;
					} else {
						throw new Exception("Invalid query");
					}
				} else {
					throw new Exception("Invalid operation");
				}
			}
			
			}
		}
		
		// Reached when the query type is none of 0 to 4.
		throw new Exception("Unexpected");
	}

	public abstract Dictionary[] loadDictionaries();

	protected abstract Style createTextStyle(String charset);

	/**
	 * Resolves a locale tag in four passes. First it tries basePath's similar dictionary, if its
	 * locale matches fully or by its part before '-'. Then it takes any exact locale match, then
	 * any locale whose part before '-' equals dictName. Last, it retries with dictName cut at its
	 * first '-'. For example, "en-GB" with no match retries as "en", which matches a locale
	 * "en-US" in the third pass. The retried name has no '-', so the recursion stops.
	 */
	public Dictionary findDictionary(String basePath, String dictName) {
		Dictionary dict = findSimilarDictionary(basePath);
		if (dict != null) {
			String dictNameTest = dict.getLocale();
			if (dictNameTest != null) {
				if (dictNameTest.equalsIgnoreCase(dictName)
						|| ((dictNameTest.indexOf('-') >= 0) && (dictName
								.equalsIgnoreCase(dictNameTest.substring(0,
										dictNameTest.indexOf('-'))))))
					return dict;
			}
		}

		// Reads the cached array directly; findSimilarDictionary has already called
		// getDictionaries through findDictionaryByName.
		for (int i = 0; i < dictionaries.length; i++) {
			dict = dictionaries[i];
			String dictNameTest = dict.getLocale();
			if ((dictNameTest != null)
					&& (dictNameTest.equalsIgnoreCase(dictName)))
				return dict;
		}

		for (int i = 0; i < dictionaries.length; i++) {
			dict = dictionaries[i];
			String dictNameTest = dict.getLocale();
			if (dictNameTest != null) {
				int sep = dictNameTest.indexOf('-');
				if (sep < 0)
					;
				else if (dictName.equalsIgnoreCase(dictNameTest.substring(0,
						sep)))
					return dict;
			}
		}

		/* Retry without the part after '-' */
		int sep = dictName.indexOf('-');
		if (sep >= 0)
			return findDictionary(basePath, dictName.substring(0, sep));

		return null;
	}

	void showDefinitionRange(String headWord, int start, int end,
			String baseURL) throws Exception {
		ContentNode nodes = msdEngine.readEntry(start, end, this
				.createTextStyle(msdEngine.getCharset()), this
				.createSearchOptions());

		listener.onContent(headWord, nodes, baseURL);
	}

	/**
	 * The word number comes from the nearest match, clamped to the last entry. readVariants can
	 * override it through startCorrected, where -1 means no correction.
	 */
	void showQueryResult(String query, UrlParser url, boolean scoped)
			throws Exception {
		byte[] entryText = query.getBytes(msdEngine.getCharset());
		
		LongHolder startOut = new LongHolder();
		msdEngine.matchesVariant(entryText, true,
				startOut);

		final int initialWordNumber;
		int index = (int)startOut.value;
		if (index == this.getWordCount() && index > 0)
			initialWordNumber = index - 1;
		else
			initialWordNumber = index;

		final LongHolder startCorrected = new LongHolder(-1);
		
		final ContentNode nodes = msdEngine.readVariants(entryText, scoped, this
				.createTextStyle(msdEngine.getCharset()), this
				.createSearchOptions(), listener, startCorrected);

		if (startCorrected.value != -1)
			index = (int)startCorrected.value;
		else
			index = initialWordNumber;

		listener.onHeadword(query);
		listener.onPosition(index);

		// A null tree means no variants were found; the headword and position were still sent
		// first.
		if (nodes == null) {
			listener.onNotFound(url.toString());
		} else {
			String absUrl = url.toString();
			listener.onContent(query, nodes,
					absUrl);
		}
	}

	/**
	 * A null or empty path clears the player. engOnly chooses openEnglish; otherwise the sound
	 * type comes from the dictionary description: oxford 0, cambridge 3, collins 4, anything else
	 * 0.
	 */
	public void loadAudio(String path, boolean engOnly)
			throws Exception {
		if (path == null || path.length() <= 0) {
			audioPlayer = null;
		} else {
			audioPlayer = new AudioPlayer();

			if (engOnly) {
				audioPlayer.openEnglish(this, path);
			} else {
				short soundType = 0;
				if (msdEngine.getDescription().equalsIgnoreCase("oxford"))
					soundType = 0;
				else if (msdEngine.getDescription().equalsIgnoreCase(
						"cambridge"))
					soundType = 3;
				else if (msdEngine.getDescription().equalsIgnoreCase("collins"))
					soundType = 4;

				audioPlayer.open(this, path, soundType, msdEngine.getVersion(),
						msdEngine.getFormat(), msdEngine.getFlags(), msdEngine
								.findIndex(null), msdEngine.getLanguage());
			}

			audioPlayer.setConfig(this.createAudioConfig());
		}
	}

	/**
	 * Unlike handleFailure, this asks the listener to refresh rather than ending the operation.
	 */
	public void reportError(Throwable error) {
		if (error != null)
			onError(error);
		if (listener != null)
			listener.onRefresh();
	}

	public String getEntryText(int pos) {
		if (msdEngine == null)
			return null;

		try {
			return msdEngine.readPrefix(pos);
		} catch (NotLoadedException e) {
			// An unloaded index is not reported as an error. The flags make the finished load send
			// onRefresh, and null is returned meanwhile.
			indexFailed = true;
			indexStale = true;
			listener.onLoadStarted();
		} catch (Exception e) {
			onError(e);
		}

		return null;
	}

	public String getEntryWord(int pos) {
		if (msdEngine == null)
			return null;

		try {
			return msdEngine.readHeadword(pos);
		} catch (NotLoadedException e) {
			indexFailed = true;
			indexStale = true;
			listener.onLoadStarted();
		} catch (Exception e) {
			onError(e);
		}

		return null;
	}

	public String getEncoding() {
		if (msdEngine == null)
			return null;
		else
			return msdEngine.getCharset();
	}

	/**
	 * hasBlock(1) is checked first as a quick reject, then every block in the table index. Failing
	 * to read the index counts as not cached. Unlike its neighbours, this needs an open reader.
	 */
	public boolean isFullyCached() {
		if (!msdEngine.hasBlock(1))
			return false;

		Block[] index = null;
		try {
			index = msdEngine.getTableIndex();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (index != null) {
			for (Block block : index) {
				if (!msdEngine.hasBlock(block.offset))
					return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * True for six version and format pairs; applyFormatting uses it to drop deeply nested lists.
	 */
	protected boolean isSpecialDictionary() {
		if ((msdEngine.getVersion() == 0x1a)
				&& (msdEngine.getFormat() == 0x01))
			return true;
		else if ((msdEngine.getVersion() == 0x3b)
				&& (msdEngine.getFormat() == 0x04))
			return true;
		else if ((msdEngine.getVersion() == 0x3b)
				&& (msdEngine.getFormat() == 0x05))
			return true;
		else if ((msdEngine.getVersion() == 0x38)
				&& (msdEngine.getFormat() == 0x03))
			return true;
		else if ((msdEngine.getVersion() == 0x38)
				&& (msdEngine.getFormat() == 0x04))
			return true;
		else if ((msdEngine.getVersion() == 0x38)
				&& (msdEngine.getFormat() == 0x05))
			return true;
		else
			return false;
	}

	public boolean isCompressed() {
		if (msdEngine == null)
			return false;

		return msdEngine.isCompressed();
	}

	public boolean isEngineOpen() {
		return msdEngine != null;
	}

	/**
	 * Walks the whole tree in document order through getNext. Items get an indented margin. Links
	 * that carry attribute 1 are rewritten as internal query links (query type 1, view 1) whose
	 * text is the link's flattened text. For the special formats, a list nested inside two or more
	 * lists is removed.
	 */
	ContentNode applyFormatting(ContentNode nodes) {
		NodeProperties subEntryStyle = new NodeProperties();
		subEntryStyle.color = 0xff;
		subEntryStyle.bold = 1;
		subEntryStyle.mask = 0x2200;
		
		NodeProperties exampleStyle = new NodeProperties();
		exampleStyle.indent = 2;
		exampleStyle.margin = 2;
		exampleStyle.mask = NodeProperties.MARGIN;

		boolean isSpecialDictionary = isSpecialDictionary();

		ContentNode node = nodes;
		while (node != null) {
			if ((node.getType() == ContentNode.LIST)
					&& isSpecialDictionary) {
				/* Count enclosing elements of the same type */
				ContentNode child = node.getParent();
				int rowCount = 0;
				while (child != null) {
					if (child.getType() == ContentNode.LIST)
						rowCount++;
					child = child.getParent();
				}
				
				if (rowCount >= 2) {
					ContentNode oldNode = node;
					
					// Stepping back before detaching keeps the walk anchored, so getNext continues
					// from the node before the removed list.
					node = node.getPrevious();
					oldNode.remove();
				}
			}
			
			if (node.getType() == ContentNode.ITEM) {
				node.setProperties(exampleStyle);
			} else if (node.getType() == ContentNode.LINK) {
				if (node.getAttribute(1) != null) {
					node.setProperties(subEntryStyle);

					LocatorWriter w = new LocatorWriter();
					w.setQueryType((byte) 1);
					w.setView((byte) 1);

					if (node.getAttribute(2) == null) {
						if ((node.getFirstChild() != null)
								&& node.getFirstChild().getType() == ContentNode.TEXT
								&& node.getFirstChild() == node.getLastChild()) {
							Analytics.assertTrue(true);
						} else {
							Analytics.assertTrue(false);
						}
						
						if (node.getFirstChild().getText() != null)
							new String(node.getFirstChild().getText());
					}

					w.setText(flattenNodes(node));

					// The rewritten link is a relative '?' query, so it resolves against the
					// current URL when it reaches openQuery.
					node.setAttribute(1, "?" + w.toString());
				}
			}
			node = node.getNext();
		}
		return nodes;
	}

	/**
	 * Descends through list, item and link wrappers in that order, then joins the text of the
	 * remaining siblings. A node without its own text contributes its first child's text; for
	 * example, a text "go" followed by an element holding "on" yields "goon".
	 */
	public static String flattenNodes(ContentNode node) {
		String text = "";

		if (node.getType() == ContentNode.LIST)
			node = node.getFirstChild();
		if (node.getType() == ContentNode.ITEM)
			node = node.getFirstChild();
		if (node.getType() == ContentNode.LINK)
			node = node.getFirstChild();

		while (node != null) {
			if (node.getText() != null)
				text += new String(node.getText());
			else if (node.getFirstChild().getText() != null)
				text += new String(node.getFirstChild().getText());
			node = node.getNextSibling();
		}

		return text;
	}

	private void sendIndexCounts() throws Exception {
		Block[] index = msdEngine.getTableIndex();

		listener.onProgress(index.length, 0);
		listener.onDone();
	}

	/**
	 * Loads each block listed in the table index and reports progress as (total, done), for
	 * example (10, 0), then (10, 1), up to (10, 10).
	 */
	private void cacheIndexBlocks() throws Exception {
		Block[] index = msdEngine.getTableIndex();
		if (index != null) {
			listener.onProgress(index.length, 0);

			for (int i = 0; i < index.length; i++) {
				int pos = index[i].offset;
				msdEngine.ensureBlock(pos);
				listener.onProgress(index.length, i + 1);
			}
		}
		listener.onDone();
	}

	/**
	 * Ends an operation after an error: both onLoadFinished and onDone are sent, so any loading
	 * state closes.
	 */
	public void handleFailure(Throwable error) {
		if (error != null)
			onError(error);
		if (listener != null) {
			listener.onLoadFinished();
			listener.onDone();
		}
	}

	/**
	 * Maps the entry to its definition's start position and asks whether that block is loaded.
	 */
	public boolean isDefinitionCached(int pos) {
		if (msdEngine != null) {
			LongHolder start = new LongHolder(),
				end = new LongHolder();
			try {
				msdEngine.locate(pos, start, end);
				int startPos = (int)start.value;
				return msdEngine.isBlockLoaded(startPos);
			} catch (Exception e) {
				Log.w("MSDEngineBase", "Cannot check if word definition is cached: " + e.getMessage());
				onError(e);
			}
		}
		return false;
	}

	public boolean isWordCached(int pos) {
		if (msdEngine != null) {
			try {
				return msdEngine.isEntryLoaded(pos);
			} catch (Exception e) {
				Log.w("MSDEngineBase", "Cannot check if word is cached: " + e.getMessage());
				onError(e);
			}
		}
		return false;
	}

	protected abstract void onError(Throwable ex);
	protected abstract PageSource openDataSource(Dictionary dict) throws Exception;
	
	/**
	 * With a callback, the listener is replaced by one that only runs the callback on onDone, and
	 * the original listener is not restored.
	 */
	public void openDictionary(Dictionary dict, final Runnable callback) {
		if (callback != null) {
			/* Substitute the event listener and pass control to it */
			listener = new EngineListener() {
				@Override
				public void onLoadFinished() {}
				@Override
				public void onLoadStarted() {}
				@Override
				public void onHeadword(String text) {}
				@Override
				public void onNotFound(String text) {}
				@Override
				public void onPosition(int pos) {}
				@Override
				public void onDone() { callback.run(); }
				@Override
				public void onDictionaryChanged() {}
				@Override
				public void onRefresh() {}
				@Override
				public void onStream(String absURL, int length, InputStream stream) {}
				@Override
				public void onContent(String headWord, ContentNode nodes, String baseURL) {}
				@Override
				public void onProgress(long totalBytes, long readBytes) {}
				@Override
				public void onVariantsFound(long looseCount, long containCount) {}
			};
		}
		
		// When the name resolves to a URL with no query part, openQuery opens the dictionary and
		// sends onDone without running a query.
		openQuery(dict.getName());
	}
	
	public void openQuery(String url) {
		UrlParser newUrl = UrlParser.resolve(currentQuery, url);
		String protocol = newUrl.getScheme();
		Analytics.assertTrue(protocol == null || protocol.equalsIgnoreCase("msdict"));
		
		String dictName = newUrl.getDictionaryName();
		Analytics.assertTrue(dictName != null || msdEngine != null);
		try {
			// A new source is opened only when none exists or the URL names a different
			// dictionary; closeDictionary clears msdEngine, so the block below builds a new
			// reader.
			if (dataSource == null
					|| (dictName != null && !dictName.equals(currentQuery
							.getDictionaryName()))) {
				Dictionary dict = this.findDictionaryByName(dictName);
				if (dict == null)
					throw new Exception("Dictionary not found");

				this.closeDictionary();

				dataSource = openDataSource(dict);

				audioPath = dict.getAudioPath();
			}
			// Stored before the reader opens, so onLoadDone can replay it if loading is still
			// pending.
			currentQuery = newUrl;

			if (msdEngine == null) {
				DictionaryReader newEngine = new DictionaryReader(this);
				
				newEngine.open(dataSource);
				
				msdEngine = newEngine;
				this.loadAudio(audioPath, true);
			}

			if (loadSuggestions()) {
				listener.onDictionaryChanged();
			}

			if (newUrl.getQuery() != null) {
				ArticleQuery articleQuery = this.executeQuery(newUrl);
				// Audio queries (type 3) return here without sending onDone.
				if (articleQuery.getQueryType() == 3) {
					/* Done for now */
					return;
				}
			}
			listener.onDone();

		} catch (NotLoadedException ex) {
			// The query is kept so that onLoadDone can rerun it once the index has loaded.
			indexStale = true;
			listener.onLoadStarted();

			/* Will reload when it's done loading */
			currentQuery = newUrl;
		} catch (Exception e) {
			onError(e);
			listener.onDone();
		}
	}

	Dictionary findDictionaryByName(String dictName) {
		Dictionary[] dicts = this.getDictionaries();
		for (int i = 0; i < dicts.length; i++) {
			if (dicts[i].getName().equalsIgnoreCase(dictName))
				return dicts[i];
		}
		return null;
	}

	/**
	 * Returns another dictionary with the same source and target languages as the named one, or
	 * null when the name is unknown or no other dictionary matches.
	 */
	public Dictionary findSimilarDictionary(String baseDictionary) {
		Dictionary dict = findDictionaryByName(baseDictionary);
		if (dict == null)
			return null;

		for (int i = 0; i < dictionaries.length; i++) {
			Dictionary otherDict = dictionaries[i];
			if (dict.getFromLanguage() == otherDict.getFromLanguage()
					&& dict.getToLanguage() == otherDict.getToLanguage()
					&& !baseDictionary.equals(otherDict.getName()))
				return otherDict;
		}

		return null;
	}

	/**
	 * Source close errors go to onError, and the field is cleared anyway. Every call resets the
	 * suggestion state and sends onDictionaryChanged.
	 */
	public void closeDictionary() {
		if (msdEngine != null)
			msdEngine.close();
		msdEngine = null;

		if (dataSource != null) {
			try {
				dataSource.close();
			} catch (IOException e) {
				onError(e);
			}
			dataSource = null;
		}
		noSuggestions = false;
		suggestions = null;
		listener.onDictionaryChanged();
	}

	/**
	 * seekBlock fills the range for startPos, and the shown word comes from readSuffix rather than
	 * readHeadword as in showWordEntry.
	 */
	protected void showRelatedEntry(int startPos, String baseURL)
			throws Exception {
		LongHolder idx = new LongHolder(), record = new LongHolder();
		
		msdEngine.seekBlock(startPos, idx, record);
		
		String word = msdEngine.readSuffix(startPos);
		
		showDefinitionRange(word, (int)idx.value, (int)record.value, baseURL);
	}

	protected void showWordEntry(int index, String baseURL) throws Exception {
		LongHolder startOut = new LongHolder();
		LongHolder endOut = new LongHolder();
		msdEngine.locate(index, startOut, endOut);

		String word = msdEngine.readHeadword(index);
		showDefinitionRange(word, (int)startOut.value, (int)endOut.value,
				baseURL);
	}
	
	/**
	 * Uses the same exact-match flag as headword lookups; encoding or lookup errors are printed
	 * and return false. It needs an open reader.
	 */
	public boolean checkWordExists(String query) {
		try {
			byte[] entryText = query.getBytes(msdEngine.getCharset());
			
			LongHolder startPos = new LongHolder();
			return msdEngine.matchesVariant(entryText, true, startPos);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (EngineException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public KeyComparator getKeyComparator() {
		if (msdEngine == null)
			return null;
		else
			return msdEngine.getKeyComparator();
	}

	/**
	 * The listener must be set here, because closeDictionary and the load callbacks call it
	 * without a null check.
	 */
	public MSDEngineBase(EngineListener listener) {
		this.listener = listener;
	}
}
