/*
 * Builds the sample dictionary file in memory. write assembles twelve blocks (header, two
 * collation tables, styles, index pages, two deflated article blocks and a sound record), then
 * prefixes them with a table that gives each block's start, length and CRC-32. Markup and Tokens
 * are small byte builders for the article markup and for the header's tagged values. IndexEntry
 * and indexPage lay out index pages whose keys are sorted by the weights KeyComparator.fold gives.
 * The article offsets found while filling the article blocks feed the group index, the table of
 * contents links and the forms index, so those blocks are built after the articles.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.markup.MarkupParser;
import com.fenlerel.markup.TokenParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Test helper: writes the sample dictionary the app ships as the asset "sample", in the format
 * PageSource, DictReader, IndexReader, KeyComparator, Decompressor, MarkupParser and RecordReader
 * read. Run the tests with -Dsample.regenerate=true to write src/main/assets/sample again.
 */
public class SampleDictionaryWriter {
	/**
	 * Every string in the file uses this charset except the dictionary name, which is UTF-8, and
	 * the language codes, which are US-ASCII.
	 */
	static final Charset CHARSET = Charset.forName("Cp1252");

	/**
	 * Block numbers are positions in the file's block table; the header and the index entries
	 * refer to blocks by these numbers.
	 */
	static final int HEADER = 0, COLLATION = 1, SECONDARY = 2, STYLES = 3, GROUP_1 = 4,
			GROUP_2 = 5, TAIL = 6, HEAD = 7, MAIN = 8, ARTICLES_1 = 9, ARTICLES_2 = 10, SOUND = 11;

	/** Headword, then its article: senses as "1|2" give a list, "@word" a cross-reference. */
	static final String[][] WORDS = {
			{"animal", "A living being that can move and feel."},
			{"apple", "A round fruit with red or green skin."},
			{"banana", "A long curved fruit with a yellow skin."},
			{"bat", "A small flying animal that is active at night.|A piece of wood for hitting the ball in games."},
			{"bird", "An animal with feathers and wings."},
			{"book", "Printed pages fastened together inside a cover."},
			{"bread", "A food made of flour, water and yeast, baked."},
			{"café", "A small restaurant that serves drinks and light meals."},
			{"cat", "A small animal with soft fur, kept as a pet.@kitten"},
			{"cheese", "A food made from milk."},
			{"dog", "An animal kept as a pet or for guarding."},
			{"egg", "The round object a bird lays, eaten as food."},
			{"fish", "An animal that lives in water and breathes through gills."},
			{"garden", "A piece of land where flowers or vegetables grow."},
			{"go", "To move from one place to another."},
			{"hello", "A word said when meeting someone."},
			{"horse", "A large animal that people ride."},
			{"house", "A building where people live."},
			{"kitten", "A young cat.@cat"},
			{"lemon", "A yellow fruit with sour juice."},
			{"milk", "The white liquid that cows produce."},
			{"mouse", "A small animal with a long tail."},
			{"music", "Sounds arranged in a pleasing way."},
			{"night", "The time when it is dark."},
			{"orange", "A round fruit with a thick orange skin."},
			{"rain", "Water that falls from the clouds."},
			{"river", "A large natural stream of water."},
			{"school", "A place where children learn."},
			{"sun", "The star that gives the earth light and heat."},
			{"tea", "A hot drink made from dried leaves."},
			{"tree", "A tall plant with a trunk and branches."},
			{"water", "The clear liquid in rivers, lakes and the sea."},
			{"window", "An opening in a wall that lets in light."},
	};

	/** Table of contents: sections and their headwords. */
	static final String[][] SECTIONS = {
			{"Animals", "animal", "bat", "bird", "cat", "dog", "fish", "horse", "kitten", "mouse"},
			{"Food", "apple", "banana", "bread", "café", "cheese", "egg", "lemon", "milk", "orange", "tea"},
			{"Everyday words", "book", "garden", "go", "hello", "house", "music", "night", "rain",
					"river", "school", "sun", "tree", "water", "window"},
	};

	/** Other forms (exact-match index) and related words (main index). */
	static final String[][] FORMS = {{"mice", "mouse"}, {"went", "go"}};
	/**
	 * Each related word points straight at its target's article block and offset in the main
	 * index.
	 */
	static final String[][] RELATED = {{"feline", "cat"}, {"puppy", "dog"}};

	/** The suggested words: list items after the table of contents. */
	static final String[] SUGGESTIONS = {"cat", "tree", "water"};

	/** Shared deflate dictionary of the article blocks; longer than 255 bytes on purpose. */
	static final String SHARED = "A small animal. A fruit with a skin. A food made from. That lives in. "
			+ "Where people. The water. A word. See also. Sound. An animal that. A round fruit. "
			+ "A place where. A piece of. The time when. A large. A long. A hot drink made from. "
			+ "A building where people live. A young. The clear liquid. An opening in a wall.";

	/**
	 * Writes markup as OPEN type, CLOSE type, TEXT with a u16 length, and ATTRIBUTE id with a u16
	 * length, each value encoded in Cp1252; callers must balance open and close themselves.
	 */
	static class Markup {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Markup open(int type) {
			out.write(MarkupParser.OPEN);
			out.write(type);
			return this;
		}

		Markup attribute(int id, String value) {
			byte[] bytes = value.getBytes(CHARSET);
			out.write(MarkupParser.ATTRIBUTE);
			out.write(id);
			// The length is the byte count after encoding, written big-endian in two bytes, so a
			// value must stay within 65535 bytes.
			u16(out, bytes.length);
			out.write(bytes, 0, bytes.length);
			return this;
		}

		Markup text(String value) {
			byte[] bytes = value.getBytes(CHARSET);
			out.write(MarkupParser.TEXT);
			u16(out, bytes.length);
			out.write(bytes, 0, bytes.length);
			return this;
		}

		Markup close(int type) {
			out.write(MarkupParser.CLOSE);
			out.write(type);
			return this;
		}

		byte[] bytes() {
			return out.toByteArray();
		}
	}

	/**
	 * Header tokens: an id byte opens a group that close ends with TokenParser.END, while value
	 * writes an id, a u16 length and the bytes.
	 */
	static class Tokens {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Tokens open(int id) {
			out.write(id);
			return this;
		}

		Tokens close() {
			out.write(TokenParser.END);
			return this;
		}

		Tokens value(int id, byte[] value) {
			out.write(id);
			u16(out, value.length);
			out.write(value, 0, value.length);
			return this;
		}

		Tokens number(int id, int value) {
			// Numbers take two big-endian bytes; e.g. 300 (0x12C) is written as 0x01 0x2C.
			return value(id, new byte[] {(byte) (value >> 8), (byte) value});
		}

		Tokens data(byte[] value) {
			return value(TokenParser.DATA, value);
		}
	}

	/**
	 * An index key in Cp1252 with two u16 fields: either the block and offset of an article, or
	 * the high and low halves of a headword position, depending on the index.
	 */
	static class IndexEntry {
		final byte[] key;
		final int a, b;

		IndexEntry(String key, int a, int b) {
			this.key = key.getBytes(CHARSET);
			this.a = a;
			this.b = b;
		}
	}

	static void u16(ByteArrayOutputStream out, int value) {
		// ByteArrayOutputStream.write keeps only the low 8 bits, so this emits the high byte and
		// then the low byte.
		out.write(value >> 8);
		out.write(value);
	}

	static void u32(ByteArrayOutputStream out, long value) {
		// Two big-endian halves; e.g. 0x00012345 is written as 00 01 23 45.
		u16(out, (int) (value >> 16) & 0xFFFF);
		u16(out, (int) value & 0xFFFF);
	}

	static int[] weights() {
		int[] weights = new int[256];
		for (int b = 0; b < 256; b++)
			weights[b] = KeyComparator.fold(b);
		return weights;
	}

	/**
	 * Compares the fold weights over the shared length, then puts the shorter key first, so cat
	 * sorts before cats; keys that differ only in bytes with equal weights compare as equal.
	 */
	static int compareKeys(byte[] x, byte[] y) {
		int[] weights = weights();
		for (int i = 0; i < Math.min(x.length, y.length); i++) {
			int diff = weights[x[i] & 0xFF] - weights[y[i] & 0xFF];
			if (diff != 0)
				return diff;
		}
		return x.length - y.length;
	}

	/** An index page: u16 count, 6-byte headers (a, b, data offset), the keys. */
	static byte[] indexPage(List<IndexEntry> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		u16(out, entries.size());
		// Offsets count from the start of the key area, not from the page start; e.g. the keys
		// apple and bat get offsets 0 and 5.
		int offset = 0;
		for (IndexEntry entry : entries) {
			u16(out, entry.a);
			u16(out, entry.b);
			u16(out, offset);
			offset += entry.key.length;
		}
		for (IndexEntry entry : entries)
			out.write(entry.key, 0, entry.key.length);
		return out.toByteArray();
	}

	/** Article blocks: flags (bits 1 = deflate), u16 dictionary size, dictionary, entries. */
	static class ArticleBlock {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] shared = SHARED.getBytes(CHARSET);

		ArticleBlock() {
			// A flags byte of value 32, then the shared dictionary with its u16 length; every
			// entry added afterwards follows it.
			out.write(1 << 5);
			u16(out, shared.length);
			out.write(shared, 0, shared.length);
		}

		int add(byte[] markup) {
			// Raw deflate with no zlib header, primed with the shared dictionary, so inflating an
			// entry needs the same dictionary.
			Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
			deflater.setDictionary(shared);
			deflater.setInput(markup);
			deflater.finish();
			// The buffer allows 64 bytes beyond the input for deflate's overhead on poorly
			// compressible markup.
			byte[] buffer = new byte[markup.length + 64];
			int length = deflater.deflate(buffer);
			deflater.end();
			// The returned offset points at the entry's u16 length and is counted from the block
			// start, including the flags byte and the dictionary.
			int offset = out.size();
			u16(out, length);
			out.write(buffer, 0, length);
			return offset;
		}
	}

	/**
	 * Builds one article: a root of type 0 and the headword in a 12 holding a 3. Then comes either
	 * a single 12 paragraph, or a type 8 list of type 9 items when the body has several senses. An
	 * optional See also link of type 7 to ?txt=word follows, and hello alone gets a Sound link.
	 */
	static byte[] article(String word, String body) {
		Markup m = new Markup().open(0);
		m.open(12).open(3).text(word).close(3).close(12);
		String see = null;
		// The text after '@' is the cross-reference; e.g. "A young cat.@cat" gives the body "A
		// young cat." and the reference "cat".
		int at = body.indexOf('@');
		if (at >= 0) {
			see = body.substring(at + 1);
			body = body.substring(0, at);
		}
		// split takes a regular expression, so the bar is escaped; a body without '|' yields one
		// sense.
		String[] senses = body.split("\\|");
		if (senses.length > 1) {
			m.open(8);
			for (String sense : senses)
				m.open(9).text(sense).close(9);
			m.close(8);
		} else {
			m.open(12).text(body).close(12);
		}
		if (see != null)
			m.open(12).text("See also ").open(7).attribute(1, "?txt=" + see).text(see).close(7).close(12);
		if (word.equals("hello"))
			m.open(12).open(7).attribute(1, "?audio&txt=hello").text("Sound").close(7).close(12);
		return m.close(0).bytes();
	}

	/** A quarter second of a 440 Hz tone, 8 kHz 8-bit mono. */
	static byte[] wav() {
		// 2000 samples at 8000 per second make a quarter second; 36 + samples is the RIFF size:
		// the 4-byte WAVE tag, the 24-byte fmt chunk and the 8-byte data header, then the samples.
		int samples = 2000;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('R'); out.write('I'); out.write('F'); out.write('F');
		le32(out, 36 + samples);
		out.write('W'); out.write('A'); out.write('V'); out.write('E');
		out.write('f'); out.write('m'); out.write('t'); out.write(' ');
		le32(out, 16);
		// PCM format 1, one channel, 8000 samples per second, 8000 bytes per second, block align
		// 1, then 8 bits per sample.
		le16(out, 1);
		le16(out, 1);
		le32(out, 8000);
		le32(out, 8000);
		le16(out, 1);
		le16(out, 8);
		out.write('d'); out.write('a'); out.write('t'); out.write('a');
		le32(out, samples);
		// 8-bit samples are unsigned around 128, and an amplitude of 100 keeps them within
		// 28..228.
		for (int i = 0; i < samples; i++)
			out.write(128 + (int) Math.round(100 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
		return out.toByteArray();
	}

	static void le16(ByteArrayOutputStream out, int value) {
		// Little-endian, the reverse of u16: low byte first.
		out.write(value);
		out.write(value >> 8);
	}

	static void le32(ByteArrayOutputStream out, int value) {
		le16(out, value & 0xFFFF);
		// The unsigned shift takes the high half without sign extension.
		le16(out, value >>> 16);
	}

	/**
	 * Writes one index's page list under listId: tag 8 holds the page count, then each page gets a
	 * group 9 with its block number (10), its entry count (11) and its last key (12).
	 */
	static Tokens blockList(Tokens header, int listId, int[] blockIds, List<List<IndexEntry>> pages) {
		header.open(listId).number(8, pages.size());
		for (int i = 0; i < pages.size(); i++) {
			List<IndexEntry> page = pages.get(i);
			// Each page must be non-empty, since its last key is read with get(size - 1).
			header.open(9).number(10, blockIds[i]).number(11, page.size())
					.value(12, page.get(page.size() - 1).key).close();
		}
		return header.close();
	}

	static List<IndexEntry> sorted(List<IndexEntry> entries) {
		List<IndexEntry> result = new ArrayList<IndexEntry>(entries);
		// Sorts a copy and leaves the caller's list unchanged.
		result.sort((x, y) -> compareKeys(x.key, y.key));
		return result;
	}

	public static byte[] write() throws IOException {
		// Each of the twelve slots is filled below before the block table is written.
		byte[][] blocks = new byte[SOUND + 1][];

		// articles in two blocks, the table of contents in the second
		ArticleBlock first = new ArticleBlock(), second = new ArticleBlock();
		List<IndexEntry> group = new ArrayList<IndexEntry>();
		for (int i = 0; i < WORDS.length; i++) {
			// WORDS.length / 2 is 16 for 33 words, so words 0 to 15 go to the first block and the
			// other 17 to the second.
			ArticleBlock block = i < WORDS.length / 2 ? first : second;
			int offset = block.add(article(WORDS[i][0], WORDS[i][1]));
			group.add(new IndexEntry(WORDS[i][0], block == first ? ARTICLES_1 : ARTICLES_2, offset));
		}
		// The group index is put in fold order after the offsets are known, which gives the order
		// the index pages and the forms positions use.
		group = sorted(group);
		Markup toc = new Markup().open(0).open(8);
		for (String[] section : SECTIONS) {
			toc.open(9).text(section[0]).open(8);
			for (int i = 1; i < section.length; i++) {
				// find throws IllegalArgumentException if a section names a word that is not in
				// WORDS.
				IndexEntry entry = find(group, section[i]);
				toc.open(9).open(7).attribute(1, "rec://" + entry.a + "." + entry.b)
						.text(section[i]).close(7).close(9);
			}
			toc.close(8).close(9);
		}
		// The table of contents goes into the second block after all the articles; its offset
		// becomes header tag 17.
		int tocOffset = second.add(toc.close(8).close(0).bytes());
		Markup suggestions = new Markup().open(0);
		for (String word : SUGGESTIONS)
			suggestions.open(9).text(word).close(9);
		int suggestionsOffset = second.add(suggestions.close(0).bytes());
		blocks[ARTICLES_1] = first.out.toByteArray();
		blocks[ARTICLES_2] = second.out.toByteArray();

		int[] weights = weights();
		// The cast keeps the low 8 bits of each weight, giving a 256-byte table that maps each
		// byte to its weight.
		byte[] table = new byte[256];
		for (int b = 0; b < 256; b++)
			table[b] = (byte) weights[b];
		blocks[COLLATION] = table;
		// Both collation blocks hold the same table, in separate arrays.
		blocks[SECONDARY] = table.clone();

		Markup styles = new Markup().open(0);
		String[][] rules = {{"a", "color:#1A0DAB;decoration:1"}, {"b", "bold:1"},
				{"li", "marginLeft:8"}, {"p", "marginBottom:4"}};
		for (String[] rule : rules)
			styles.open(6).attribute(0, rule[0]).text(rule[1]).close(6);
		blocks[STYLES] = styles.close(0).bytes();

		// For 33 entries half is 16, so the first group page holds 16 keys and the second 17.
		int half = group.size() / 2;
		List<List<IndexEntry>> groupPages = Arrays.asList(group.subList(0, half),
				group.subList(half, group.size()));
		blocks[GROUP_1] = indexPage(groupPages.get(0));
		blocks[GROUP_2] = indexPage(groupPages.get(1));

		List<IndexEntry> tail = new ArrayList<IndexEntry>();
		for (String[] form : FORMS) {
			// The forms index stores the target's position in the sorted group list, split into a
			// high and a low u16; e.g. position 21 becomes 0 and 21.
			int number = group.indexOf(find(group, form[1]));
			tail.add(new IndexEntry(form[0], number >> 16, number & 0xFFFF));
		}
		tail = sorted(tail);
		blocks[TAIL] = indexPage(tail);

		List<IndexEntry> main = new ArrayList<IndexEntry>();
		for (String[] related : RELATED) {
			IndexEntry target = find(group, related[1]);
			// Related words copy the target's block and offset, so they lead straight to its
			// article.
			main.add(new IndexEntry(related[0], target.a, target.b));
		}
		main = sorted(main);
		blocks[MAIN] = indexPage(main);

		ByteArrayOutputStream sound = new ByteArrayOutputStream();
		byte[] wav = wav();
		// The sound block is a u32 length followed by the WAV bytes.
		u32(sound, wav.length);
		sound.write(wav, 0, wav.length);
		blocks[SOUND] = sound.toByteArray();
		// The head index maps hello to the sound block at offset 0.
		List<IndexEntry> head = Arrays.asList(new IndexEntry("hello", SOUND, 0));
		blocks[HEAD] = indexPage(head);

		// Tags 16 and 17 carry the block and offset of the table of contents, and tags 28 and 29
		// those of the suggestions list.
		Tokens header = new Tokens().open(0)
				.value(1, "Sample English Dictionary".getBytes("UTF-8"))
				.value(4, new byte[] {1}).value(5, new byte[] {1}).value(6, new byte[] {0})
				.number(13, COLLATION).number(23, SECONDARY).number(14, STYLES)
				.number(16, ARTICLES_2).number(17, tocOffset)
				.number(28, ARTICLES_2).number(29, suggestionsOffset)
				.value(18, "en".getBytes("US-ASCII")).value(19, "en-en".getBytes("US-ASCII"))
				.number(20, 1);
		// Groups 2 and 3 each wrap one DATA value of embedded markup: a description, and a link to
		// ?toc&list.
		header.open(2).data(new Markup().open(0).open(2).open(4)
				.text("A sample English dictionary of a few dozen words.").close(4).close(2)
				.close(0).bytes()).close();
		header.open(3).data(new Markup().open(0).open(12).open(7).attribute(1, "?toc&list")
				.text("Table of contents").close(7).close(12).close(0).bytes()).close();
		// One page list per index: 7 for the two group pages, 21 for the sound index, 22 for the
		// forms and 27 for the related words.
		blockList(header, 7, new int[] {GROUP_1, GROUP_2}, groupPages);
		blockList(header, 21, new int[] {HEAD}, Arrays.asList(head));
		blockList(header, 22, new int[] {TAIL}, Arrays.asList(tail));
		blockList(header, 27, new int[] {MAIN}, Arrays.asList(main));
		blocks[HEADER] = header.close().out.toByteArray();

		ByteArrayOutputStream file = new ByteArrayOutputStream();
		u16(file, blocks.length);
		// Block data starts after the u16 count and 10 table bytes per block, so the first block
		// starts at 2 + 10 * 12 = 122.
		long offset = 2 + 10L * blocks.length;
		for (byte[] block : blocks) {
			// A block's length is stored in a u16, so a block over 65535 bytes is refused with an
			// exception.
			if (block.length > 0xFFFF)
				throw new IllegalStateException("block too large");
			CRC32 crc = new CRC32();
			crc.update(block);
			u32(file, offset);
			u16(file, block.length);
			// The CRC-32 of the block's bytes follows its start and its length in the table.
			u32(file, crc.getValue());
			offset += block.length;
		}
		// Blocks are written in table order, so each one lands at the start recorded for it.
		for (byte[] block : blocks)
			file.write(block, 0, block.length);
		return file.toByteArray();
	}

	/**
	 * Matches exact bytes, unlike the fold order of the sort, and throws for a word that is not in
	 * the list.
	 */
	static IndexEntry find(List<IndexEntry> entries, String word) {
		byte[] key = word.getBytes(CHARSET);
		for (IndexEntry entry : entries) {
			if (Arrays.equals(entry.key, key))
				return entry;
		}
		throw new IllegalArgumentException(word);
	}

	/** Writes the asset when the system property sample.regenerate is set. */
	public static void regenerateIfAsked() throws IOException {
		// Boolean.getBoolean is true only when the property's value is "true", ignoring case.
		if (!Boolean.getBoolean("sample.regenerate"))
			return;
		// The relative path resolves against the directory the tests run in.
		try (FileOutputStream out = new FileOutputStream(new File("src/main/assets/sample"))) {
			out.write(write());
		}
	}
}
