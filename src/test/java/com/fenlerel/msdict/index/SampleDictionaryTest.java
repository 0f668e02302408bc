/*
 * Before each test, copies the sample dictionary asset into the cache directory and opens it with
 * a PageSource and a DictionaryReader; after each test it closes both. The tests look up headwords
 * by prefix, by exact match and through the forms index. They decode articles into ContentNode
 * trees and check their links, styles and list items, walk the table of contents through its
 * record links, and read a sound record. The last test flips one byte in an article block and
 * expects CorruptDataException. The expected words and texts come from SampleDictionaryWriter,
 * which can rewrite the asset before the class runs.
 */
package com.fenlerel.msdict.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.fenlerel.LongHolder;
import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.msdict.style.TextStyle;
import com.fenlerel.msdict.style.WriterFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Opens the shipped sample dictionary (asset "sample") through the readers: search, articles, the
 * table of contents, and a damaged block.
 */
@RunWith(RobolectricTestRunner.class)
public class SampleDictionaryTest {
	/**
	 * The copied asset; reportsADamagedBlock alters it in place, and the next test's setup
	 * overwrites it with a fresh copy.
	 */
	private File file;
	private PageSource pages;
	private DictionaryReader reader;

	@BeforeClass
	public static void regenerateIfAsked() throws Exception {
		// With -Dsample.regenerate=true the asset is rebuilt once, before any test copies it.
		SampleDictionaryWriter.regenerateIfAsked();
	}

	@Before
	public void openSample() throws Exception {
		file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sample");
				FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// Copies chunk by chunk until read signals the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		pages = new PageSource(file);
		// The reader takes a factory for its decompressors, and it must be opened on the page
		// source before any lookup.
		reader = new DictionaryReader(Decompressor::new);
		reader.open(pages);
	}

	@After
	public void close() throws Exception {
		// The reader is closed before the page source it reads from.
		reader.close();
		pages.close();
	}

	private byte[] key(String text) throws Exception {
		// Keys are encoded in the dictionary's own charset, Cp1252 for the sample, which is the
		// encoding the writer used for the index keys.
		return text.getBytes(reader.getCharset());
	}

	private ContentNode article(int index) throws Exception {
		LongHolder block = new LongHolder(), offset = new LongHolder();
		// locate turns an entry number into the block and byte offset of its article, and
		// readEntry decodes the article found there.
		reader.locate(index, block, offset);
		return reader.readEntry((int) block.value, (int) offset.value,
				new TextStyle(reader.getCharset()), new WriterFactory());
	}

	/**
	 * Follows getNext from root and returns the first node of the given type, or null when none
	 * matches.
	 */
	private static ContentNode find(ContentNode root, int type) {
		for (ContentNode node = root; node != null; node = node.getNext()) {
			if (node.getType() == type)
				return node;
		}
		return null;
	}

	@Test
	public void findsHeadwordsByPrefixAndExactMatchInAnyCase() throws Exception {
		assertEquals("Sample English Dictionary", reader.getName());
		assertEquals("Cp1252", reader.getCharset());

		LongHolder start = new LongHolder(), count = new LongHolder();
		// The prefix CA matches café and cat regardless of case; they are two adjacent headwords
		// starting at start.value.
		reader.decodeVariants(key("CA"), false, start, count);
		assertEquals(2, count.value);
		assertEquals("café", reader.readHeadword((int) start.value));
		assertEquals("cat", reader.readHeadword((int) start.value + 1));

		// the second index page holds the later words
		reader.decodeVariants(key("wi"), false, start, count);
		assertEquals(1, count.value);
		assertEquals("window", reader.readHeadword((int) start.value));

		LongHolder index = new LongHolder();
		// Exact matching treats CAFÉ as café and Cat as cat, while the bare prefix ca and the
		// absent zebra match nothing.
		assertTrue(reader.matchesVariant(key("CAFÉ"), true, index));
		assertEquals("café", reader.readHeadword((int) index.value));
		assertTrue(reader.matchesVariant(key("Cat"), true, index));
		assertEquals("cat", reader.readHeadword((int) index.value));
		assertFalse(reader.matchesVariant(key("ca"), true, index));
		assertFalse(reader.matchesVariant(key("zebra"), true, index));

		// another form of a word, through the exact-match index
		reader.findVariantRange(key("mice"), start, count);
		assertEquals(1, count.value);
		// The forms index yields a position that lookupOffset turns into a headword number, so
		// mice leads to mouse.
		assertEquals("mouse", reader.readHeadword(reader.lookupOffset((int) start.value)));
	}

	@Test
	public void decodesArticlesIntoStyledNodeTrees() throws Exception {
		LongHolder index = new LongHolder();
		assertTrue(reader.matchesVariant(key("cat"), true, index));
		ContentNode cat = article((int) index.value);
		// Type 0 is the root that SampleDictionaryWriter.article opens every article with; type 7
		// is its link, whose attribute 1 holds the target.
		assertEquals(0, cat.getType());
		assertTrue(cat.toString().contains("A small animal with soft fur, kept as a pet."));
		ContentNode link = find(cat, 7);
		assertNotNull(link);
		assertEquals("?txt=kitten", link.getAttribute(1));
		assertEquals("kitten", link.getFirstChild().toString());
		NodeProperties style = new NodeProperties();
		// The color and decoration match the first style rule the writer stores,
		// color:#1A0DAB;decoration:1.
		link.getFirstChild().collectProperties(style, NodeProperties.COLOR | NodeProperties.DECORATION);
		assertEquals(0x1A0DABL, style.color);
		assertEquals(1, style.decoration);

		assertTrue(reader.matchesVariant(key("bat"), true, index));
		// bat has two senses, so its article holds a type 8 list whose first and last type 9 items
		// carry the two meanings.
		ContentNode senses = find(article((int) index.value), 8);
		assertEquals("A small flying animal that is active at night.",
				senses.getFirstChild().getFirstChild().toString());
		assertEquals("A piece of wood for hitting the ball in games.",
				senses.getLastChild().getFirstChild().toString());

		// Record 0 yields the WAV bytes the writer stores for hello; readInto must fill the whole
		// array, and the data starts with the RIFF tag.
		DictionaryReader.BlockReader sound = reader.readRecord(0);
		byte[] wav = new byte[sound.size()];
		assertEquals(wav.length, sound.readInto(wav, 0));
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
	}

	@Test
	public void walksTheTableOfContents() throws Exception {
		LongHolder block = new LongHolder(), offset = new LongHolder();
		// The table of contents sits in the second article block, where the writer records its
		// offset under header tag 17.
		assertTrue(reader.seekContents(block, offset));
		ContentNode sections = reader.readEntry((int) block.value, (int) offset.value,
				new TextStyle(reader.getCharset()), new WriterFactory()).getFirstChild();
		assertEquals(8, sections.getType());
		// Sections are list items whose first child is the title text, so the second item reads
		// Food.
		ContentNode food = sections.getFirstChild().getNextSibling();
		assertEquals("Food", food.getFirstChild().toString());
		// In the Food list, apple, banana and bread come before café, hence the three
		// getNextSibling steps; the item's first child is the link node.
		ContentNode cafe = food.getLastChild().getFirstChild().getNextSibling().getNextSibling()
				.getNextSibling().getFirstChild();
		assertEquals("café", cafe.getFirstChild().toString());

		// a record link is rec://block.offset of the entry's article
		String ref = cafe.getAttribute(1);
		int dot = ref.indexOf('.');
		ContentNode article = reader.readEntry(Integer.parseInt(ref.substring(6, dot)),
				Integer.parseInt(ref.substring(dot + 1)), new TextStyle(reader.getCharset()),
				new WriterFactory());
		assertTrue(article.toString().contains("A small restaurant"));
	}

	@Test
	public void reportsADamagedBlock() throws Exception {
		LongHolder index = new LongHolder(), block = new LongHolder(), offset = new LongHolder();
		assertTrue(reader.matchesVariant(key("tree"), true, index));
		reader.locate((int) index.value, block, offset);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// The block table follows the u16 block count, with 10 bytes per block that start with
			// the u32 start, so block N's start is read at 2 + 10 * N.
			raf.seek(2 + 10 * block.value);
			long start = raf.readInt() & 0xFFFFFFFFL;
			// The entry starts with its u16 length, so +3 is the second byte of the compressed
			// data; XOR with 0x55 always changes that byte.
			raf.seek(start + offset.value + 3);
			int b = raf.read();
			raf.seek(start + offset.value + 3);
			raf.write(b ^ 0x55);
		}
		PageSource damaged = new PageSource(file);
		// A new page source and a new reader open the altered file.
		DictionaryReader other = new DictionaryReader(Decompressor::new);
		other.open(damaged);
		try {
			// readEntry must throw CorruptDataException; if it returns normally, the test reaches
			// fail.
			other.readEntry((int) block.value, (int) offset.value, new TextStyle(null),
					new WriterFactory());
			fail("a damaged block was read");
		} catch (CorruptDataException expected) {
		} finally {
			damaged.close();
		}
	}
}
