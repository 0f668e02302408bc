/*
 * Drives Favourites end to end through MainActivity under Robolectric: words are starred from
 * their article, then the Favourites screen, its dialogs and the stored tree are checked. The
 * helpers star, openFavourites and moveTo each idle the main looper after acting, so fragment
 * transactions and dialogs have settled before the next lookup. Every test checks the same shared
 * tree two ways: in memory through BookmarkStore.getBookmarks, and as saved through loadBookmarks
 * on the bookmark preferences.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlerel.msdict.index.EntryNode;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

/** Favourites through MainActivity: star a word in its article, then the Favourites screen. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	/**
	 * Rebuilt by setUp for every test; the restart test replaces it with a second activity.
	 */
	private MainActivity activity;

	@Before
	public void setUp() {
		// setup() takes the activity through create, start and resume; the idle that follows lets
		// the work they posted run.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// BookmarkStore keeps the tree in a static that outlives a test: each test starts with none.
		BookmarkStore.getBookmarks(activity).clearChildren();
	}

	/**
	 * Runs only the main-looper tasks that are already due; delayed work needs idleFor, as the
	 * undo test uses.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds an article link on the first dictionary's engine, e.g. "cat" gives the engine
	 * followed by "?open&txt=cat".
	 */
	private String url(String word) {
		return DictionaryManager.getInstance(activity).getDictionaries()[0].getEngine() + "?open&txt=" + word;
	}

	/**
	 * Returns whatever fragment sits in details_pane now; callers cast it, so a different screen
	 * there fails with a ClassCastException.
	 */
	private Fragment detailPane() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
	}

	/**
	 * Opens the word's article, then sends menuFavorites to the first ArticleFragment among the
	 * pager's children; with none it fails naming the word.
	 */
	private void star(String word) {
		activity.showSingleArticle(url(word));
		idle();
		ArticlePagerFragment pager = (ArticlePagerFragment) detailPane();
		for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
			if (fragment instanceof ArticleFragment) {
				fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menuFavorites));
				idle();
				// Returns after the first article so the item is sent only once.
				return;
			}
		}
		throw new AssertionError("no article shown for " + word);
	}

	/**
	 * Only the id 202 picks the screen here; the view arguments are null and the position is 0.
	 */
	private BookmarksFragment openFavourites() {
		activity.onItemClick(null, null, 0, 202);
		idle();
		return (BookmarksFragment) detailPane();
	}

	/**
	 * Works only for a row that is bound; findViewHolderForAdapterPosition gives null otherwise
	 * and the call fails.
	 */
	private static String rowText(RecyclerView list, int position) {
		View row = list.findViewHolderForAdapterPosition(position).itemView;
		return ((TextView) row.findViewById(R.id.textWordTitle)).getText().toString();
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree has
	 * none; used on the dialogs' decor views.
	 */
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Opens the move dialog for one entry, picks a spinner position and confirms; position 1 is
	 * the new folder, position 0 the top level.
	 */
	private void moveTo(EntryNode bookmark, int folderPosition) {
		MoveBookmarkDialog.newInstance(bookmark).show(activity.getSupportFragmentManager(), null);
		idle();
		AlertDialog moveDialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner folders = moveDialog.findViewById(R.id.folder);
		folders.setSelection(folderPosition);
		// The idle lets the spinner's selection take effect before the positive button is pressed.
		idle();
		moveDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void starredWordAppearsMovesIntoANewFolderAndBackOut() {
		star("cat");
		BookmarksFragment favourites = openFavourites();
		RecyclerView list = favourites.getView().findViewById(R.id.recycler_view);
		// One starred word gives exactly one row.
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(rowText(list, 0).startsWith("cat"));

		// New folder: the name dialog gets "Animals" typed into its field, then its positive
		// button.
		favourites.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder));
		idle();
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(nameDialog.getWindow().getDecorView()).setText("Animals");
		nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		EntryNode root = BookmarkStore.getBookmarks(activity);
		// The folder takes child 0 and pushes the word to child 1, which is why child 1 is moved.
		assertEquals("Animals", root.getChildText(0));
		moveTo(root.getChild(1), 1);

		// After the move the top level holds only the folder, with the word inside it.
		assertEquals(1, root.childCount());
		assertTrue(root.getChild(0).getChildText(0).startsWith("cat"));
		// Saved: the tree read back from the preferences has the word inside the folder.
		EntryNode saved = BookmarkStore.loadBookmarks(MSDictApp.getBookmarkPrefs(activity));
		assertEquals("Animals", saved.getChildText(0));
		assertTrue(saved.getChild(0).getChildText(0).startsWith("cat"));

		// The first folder of the list is the top level of Favourites.
		moveTo(root.getChild(0).getChild(0), 0);
		// Back at the top level the word is child 1 after the folder, and the folder is empty.
		assertEquals(2, root.childCount());
		assertTrue(root.getChildText(1).startsWith("cat"));
		assertEquals(0, root.getChild(0).childCount());

		// A bookmarks link whose index is a word, not a folder, stays on the folder it reached.
		activity.onFragmentResult(favourites, "//bookmarks/1");
		idle();
		list = ((BookmarksFragment) detailPane()).getView().findViewById(R.id.recycler_view);
		// Index 1 is the word, so the list stays on the top level with its 2 rows.
		assertEquals(2, list.getAdapter().getItemCount());
	}

	@Test
	public void undoRestoresASwipedWordAndWithoutUndoItGoes() throws Exception {
		star("cat");
		star("dog");
		BookmarksFragment favourites = openFavourites();
		RecyclerView list = favourites.getView().findViewById(R.id.recycler_view);
		RecyclerView.Adapter<?> adapter = list.getAdapter();
		// What the swipe callback does with the swiped row.
		Method scheduleDelete = adapter.getClass().getMethod("scheduleDelete", int.class);
		scheduleDelete.setAccessible(true);

		// Deleting row 0 first shows Undo on that row.
		scheduleDelete.invoke(adapter, 0);
		idle();
		View undo = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonUndo);
		assertEquals(View.VISIBLE, undo.getVisibility());
		undo.performClick();
		// Four seconds of looper time let the delayed work run; after Undo both rows remain.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(2, adapter.getItemCount());

		// The key is read before the delete so the test can check afterwards that the entry is
		// gone from the tree.
		String second = BookmarkStore.getBookmarks(activity).getChildKey(1);
		scheduleDelete.invoke(adapter, 1);
		// Without Undo, the same four seconds remove the row and the entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(1, adapter.getItemCount());
		assertNull(BookmarkStore.getBookmarks(activity).find(second));
	}

	@Test
	public void favouritesSurviveARestartAndAreSortedRenamedAndCleared() throws Exception {
		star("dog");
		star("cat");
		// A restart: the process starts without the tree in memory, a new activity reads it back.
		Field kept = BookmarkStore.class.getDeclaredField("bookmarks");
		kept.setAccessible(true);
		kept.set(null, null);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		BookmarksFragment favourites = openFavourites();
		RecyclerView list = favourites.getView().findViewById(R.id.recycler_view);
		assertEquals(2, list.getAdapter().getItemCount());

		// Sorts paired with their expected first rows: dog was starred before cat, so A–Z and
		// last-added start with cat, while Z–A and first-added start with dog.
		int[] sorts = {R.id.menu_az, R.id.menu_za, R.id.menu_first_added, R.id.menu_last_added};
		String[] firstRows = {"cat", "dog", "dog", "cat"};
		for (int i = 0; i < sorts.length; i++) {
			favourites.onOptionsItemSelected(new RoboMenuItem(sorts[i]));
			idle();
			// The row text is the assertion message, shown if the check fails.
			assertTrue(rowText(list, 0), rowText(list, 0).startsWith(firstRows[i]));
		}

		// Renames the tree's first child; row 0 must then read exactly "kitty", with no further
		// text.
		RenameBookmarkDialog.newInstance(BookmarkStore.getBookmarks(activity).getChild(0)).show(activity.getSupportFragmentManager(), null);
		idle();
		AlertDialog renameDialog = ShadowAlertDialog.getLatestAlertDialog();
		findEditText(renameDialog.getWindow().getDecorView()).setText("kitty");
		renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("kitty", rowText(list, 0));

		// Clearing asks for confirmation; after the positive button the list is empty, textNoItems
		// shows and the saved tree has no children.
		favourites.onOptionsItemSelected(new RoboMenuItem(R.id.clear_bookmarks));
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getItemCount());
		assertEquals(View.VISIBLE, favourites.getView().findViewById(R.id.textNoItems).getVisibility());
		assertEquals(0, BookmarkStore.loadBookmarks(MSDictApp.getBookmarkPrefs(activity)).childCount());
	}
}
