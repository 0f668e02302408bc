/*
 * Drives the shared DictionaryManager with queries on its first dictionary, the same way the
 * screens send them. Each query is wrapped in a Task that records the callbacks it receives. The
 * main looper is then drained so the queued tasks run. The finished list is shared by all tasks,
 * so it shows the order in which they completed. The suggestions test instead goes through the
 * content resolver, using the system search URI.
 */
package com.fenlerel.msdict.viewer.dictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.document.ContentNode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

/** Queries of the sample dictionary through DictionaryManager's tasks, as the screens send them. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest {
	private Context context;
	private DictionaryManager manager;
	/**
	 * Task URLs in the order their onDone ran. Tasks append to it, and the ordering test reads it.
	 */
	private final List<String> finished = new ArrayList<>();

	/**
	 * Records the headword, reported positions, delivered content and event order for one query
	 * URL.
	 */
	class Task extends ErrorAwareEngine {
		final List<String> events = new ArrayList<>();
		final List<Integer> positions = new ArrayList<>();
		String headword;
		ContentNode content;

		Task(String url) {
			super(url);
		}

		@Override
		protected Context getTaskContext() {
			// Tasks run with the test application's context.
			return context;
		}

		@Override
		public void onHeadword(String text) {
			headword = text;
		}

		@Override
		public void onPosition(int pos) {
			positions.add(pos);
		}

		@Override
		public void onContent(String headWord, ContentNode nodes, String baseURL) {
			content = nodes;
			events.add("content");
		}

		@Override
		public void onNotFound(String text) {
			events.add("notFound");
		}

		@Override
		public void onDone() {
			events.add("done");
			finished.add(taskUrl);
		}
	}

	@Before
	public void setUp() {
		// Clears the static singleton so that a manager left over from an earlier test is not
		// reused.
		DictionaryManager.instance = null;
		context = RuntimeEnvironment.getApplication();
		manager = DictionaryManager.getInstance(context);
	}

	private Task enqueue(String query) {
		// The query URL is the first dictionary's engine string, then "?", then the command, as in
		// "list&txt=b".
		Task task = new Task(manager.getDictionaries()[0].getEngine() + "?" + query);
		manager.enqueueTask(task);
		return task;
	}

	private Task run(String query) {
		Task task = enqueue(query);
		// Tasks only complete while the main looper is drained, so the callbacks have all run once
		// idle returns.
		shadowOf(Looper.getMainLooper()).idle();
		return task;
	}

	/**
	 * Joins the text of TEXT nodes along the getNext chain from node; child nodes are not visited.
	 */
	private static String text(ContentNode node) {
		StringBuilder out = new StringBuilder();
		for (ContentNode n = node; n != null; n = n.getNext()) {
			if (n.getType() == ContentNode.TEXT)
				out.append(n.getText());
		}
		return out.toString();
	}

	@Test
	public void prefixSearchGivesTheHeadwordsInOrder() {
		Task task = run("list&txt=b");
		List<String> words = new ArrayList<>();
		// The first reported position is where the prefix starts. Walking on until a word no
		// longer starts with "b" yields that word block in index order.
		for (int i = task.positions.get(0); i < manager.getWordCount(); i++) {
			String word = manager.getHeadwordAt(i);
			if (!word.startsWith("b"))
				break;
			words.add(word);
		}
		assertEquals(Arrays.asList("banana", "bat", "bird", "book", "bread"), words);
	}

	@Test
	public void openedEntryArrivesThroughTheTaskCallbacks() {
		Task task = run("open&txt=cat");
		assertEquals("cat", task.headword);
		assertTrue(text(task.content).contains("A small animal with soft fur, kept as a pet."));
		// A found entry gives exactly content then done, with no notFound event.
		assertEquals("[content, done]", task.events.toString());
	}

	@Test
	public void missingWordTakesTheNotFoundPath() {
		Task task = run("open&txt=zzzqx");
		assertEquals("[notFound, done]", task.events.toString());
	}

	@Test
	public void tableOfContentsListsItsSections() {
		Task task = run("toc&list");
		String toc = text(task.content);
		assertTrue(toc, toc.contains("Animals") && toc.contains("Food") && toc.contains("Everyday words"));
	}

	@Test
	public void tasksRunOneAtATimeNewestFirst() {
		// Both tasks are queued before the looper runs. The assertions then show the later one
		// finishing first, and each task still receives its own headword.
		Task first = enqueue("open&txt=cat");
		Task second = enqueue("open&txt=dog");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(second.getTaskUrl(), first.getTaskUrl()), finished);
		assertEquals("cat", first.headword);
		assertEquals("dog", second.headword);
	}

	@Test
	public void suggestionsProviderAnswersTheSystemSearch() throws Exception {
		final Uri uri = Uri.parse("content://" + context.getPackageName() + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY + "/ca");
		// The query runs on a separate thread while this thread drains the main looper every 5 ms
		// until the future is done. Any work the provider posts to the main looper can therefore
		// run.
		FutureTask<Cursor> query = new FutureTask<>(
				() -> context.getContentResolver().query(uri, null, null, null, null));
		new Thread(query).start();
		while (!query.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		Cursor cursor = query.get();
		List<String> words = new ArrayList<>();
		// Moves the cursor before the first row so the moveToNext loop also reads row 0.
		cursor.moveToPosition(-1);
		while (cursor.moveToNext())
			words.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		assertEquals(Arrays.asList("café", "cat"), words);
		cursor.moveToFirst();
		// The first row, "café", carries intent data naming the dictionary and the entry's index.
		assertEquals("sample?idx=7",
				cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
	}
}
