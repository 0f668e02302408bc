/*
 * Tests ArticleView layout, drawing, taps, long-press selection and bidirectional placement. Views
 * are laid out at fixed sizes, and then the text runs they produce are inspected through
 * getDocView().runs. The main test decodes the sample dictionary's "cat" article with the real
 * readers, then adds a paragraph of right-to-left text. The other tests build small ContentNode
 * trees by hand to check centring, superscript raising and right-to-left alignment.
 */
package com.fenlerel.msdict.viewer.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.fenlerel.LongHolder;
import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.msdict.index.Decompressor;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.PageSource;
import com.fenlerel.msdict.style.TextStyle;
import com.fenlerel.msdict.style.WriterFactory;
import com.fenlerel.msdict.link.ArticleLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Native graphics mode gives real text measurement and drawing, which the line counts, run
 * positions and pixel checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {

	/**
	 * The sample dictionary's article "cat", decoded by the readers, with a paragraph of
	 * right-to-left text added to it.
	 */
	private static ContentNode article() throws Exception {
		// The asset is copied to a cache file because PageSource reads from a File.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample");
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sample");
				FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		}
		PageSource pages = new PageSource(file);
		DictionaryReader reader = new DictionaryReader(Decompressor::new);
		try {
			reader.open(pages);
			LongHolder index = new LongHolder(), block = new LongHolder(), offset = new LongHolder();
			// Looks up "cat" in the dictionary's own charset; index receives the entry number.
			assertTrue(reader.matchesVariant("cat".getBytes(reader.getCharset()), true, index));
			// Turns the entry number into the block and offset where readEntry starts decoding.
			reader.locate((int) index.value, block, offset);
			ContentNode body = reader.readEntry((int) block.value, (int) offset.value,
					new TextStyle(reader.getCharset()), new WriterFactory());
			// Adds a paragraph node, type 12, holding Latin labels with Hebrew and Arabic words
			// between them.
			body.addChild(12).addChild(ContentNode.TEXT)
					.setText("Hebrew: \u05d7\u05ea\u05d5\u05dc \u05e7\u05d8\u05df, Arabic: \u0642\u0637");
			return body;
		} finally {
			reader.close();
			pages.close();
		}
	}

	/**
	 * Lays the view out at exactly width by 600 pixels, so runs have final positions without a
	 * window.
	 */
	private static ArticleView laidOut(ContentNode doc, int width, String textSize) {
		ArticleView view = new ArticleView(RuntimeEnvironment.getApplication());
		view.setTextSize(textSize);
		view.setDocument(doc);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, 600);
		return view;
	}

	/**
	 * Returns the first run whose visible characters contain text, or null if none does.
	 */
	private static ArticleView.Run runOf(ArticleView view, String text) {
		for (Object o : view.getDocView().runs) {
			ArticleView.Run run = (ArticleView.Run) o;
			if (run.text != null && new String(run.text, run.start, run.length).contains(text))
				return run;
		}
		return null;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// The event is recycled after dispatch, which returns it to MotionEvent's pool.
		event.recycle();
	}

	@Test
	public void laysOutDrawsAndAnswersTapsAndSelection() throws Exception {
		// Same article at different widths and text-size settings. Narrower or larger text must
		// wrap into more lines, and larger text must give a taller document.
		ArticleView wide = laidOut(article(), 800, "normal");
		ArticleView narrow = laidOut(article(), 200, "normal");
		ArticleView small = laidOut(article(), 320, "0");
		ArticleView large = laidOut(article(), 320, "6");
		int wideLines = wide.getDocView().getLineCount();
		assertEquals(4, wideLines);
		assertTrue(narrow.getDocView().getLineCount() > wideLines);
		assertTrue(large.getDocView().getLineCount() > small.getDocView().getLineCount());
		assertTrue(large.getDocumentHeightInPixels() > small.getDocumentHeightInPixels());
		assertTrue(wide.getText().startsWith("cat\nA small animal with soft fur"));

		// a tap on the link reaches the listener with its target
		final List<String> opened = new ArrayList<String>();
		wide.setOnLinkListener(new ArticleView.OnLinkListener() {
			@Override
			public void openLink(String link, String dest) {
				opened.add("word:" + link);
			}

			@Override
			public void openLinkWithHandler(String link, String language, ArticleLink linkObj) {
				opened.add(link);
			}
		});
		ArticleView.Run kitten = runOf(wide, "kitten");
		assertNotNull(kitten);
		// Tap point is the centre of the "kitten" run. Padding is added to x because run positions
		// are measured inside the padding.
		float x = kitten.left + kitten.width / 2f + wide.getPaddingLeft();
		float y = kitten.top + kitten.height / 2f;
		touch(wide, MotionEvent.ACTION_DOWN, x, y);
		touch(wide, MotionEvent.ACTION_UP, x, y);
		assertEquals(1, opened.size());
		// The tap was delivered through openLinkWithHandler, since openLink would have added the
		// "word:" prefix.
		assertEquals("?txt=kitten", opened.get(0));

		// a tap beside the link opens nothing
		ArticleView.Run animal = runOf(wide, "animal");
		// Two pixels inside the top-left corner of the "animal" run is plain text, so no link
		// opens.
		touch(wide, MotionEvent.ACTION_DOWN, animal.left + 2, animal.top + 2);
		touch(wide, MotionEvent.ACTION_UP, animal.left + 2, animal.top + 2);
		assertEquals(1, opened.size());

		// a long press selects the word under it before the long-click listener asks for it
		final List<String> selected = new ArrayList<String>();
		wide.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				selected.add(((ArticleView) v).getSelectedText());
				return true;
			}
		});
		touch(wide, MotionEvent.ACTION_DOWN, x, y);
		// The long click fires between down and up, so the selection must already exist when the
		// listener reads it.
		wide.performLongClick();
		touch(wide, MotionEvent.ACTION_UP, x, y);
		assertEquals("kitten", selected.get(0));
		assertEquals("kitten", wide.getSelectedText());
		assertEquals("?txt=kitten", wide.getSelectedLink());
		// The long press selects the link's word, but the up that follows does not open the link.
		assertEquals(1, opened.size());
		wide.clearSelection();
		assertNull(wide.getSelectedText());

		// the right-to-left words are a run of their own, placed after the left-to-right text
		ArticleView.Run hebrew = runOf(wide, "\u05d7\u05ea\u05d5\u05dc \u05e7\u05d8\u05df");
		ArticleView.Run latin = runOf(wide, "Hebrew:");
		assertNotNull(hebrew);
		assertTrue(hebrew != latin);
		// The Hebrew words form a separate run whose left edge is at or after the right edge of
		// the "Hebrew:" run.
		assertTrue(hebrew.left >= latin.left + latin.width);

		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		wide.draw(new Canvas(bitmap));
		int ink = 0;
		// Samples every second pixel in both axes, 400 by 300 points, and counts any that are not
		// white as ink.
		for (int py = 0; py < 600; py += 2) {
			for (int px = 0; px < 800; px += 2) {
				if (bitmap.getPixel(px, py) != 0xffffffff)
					ink++;
			}
		}
		assertTrue(ink > 500);
		// Writes the rendered page to target/article.png.
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/article.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The paragraph mask BidiLayout resolves takes justification; a superscript is raised. */
	@Test
	public void centresAParagraphAndRaisesASuperscript() {
		ContentNode body = ContentNode.create(0);
		ContentNode paragraph = body.addChild(12);
		NodeProperties centred = new NodeProperties();
		// Justification 2 is the centred setting, and the mask marks that field as set.
		centred.justification = 2;
		centred.mask = NodeProperties.JUSTIFICATION;
		paragraph.setProperties(centred);
		paragraph.addChild(ContentNode.TEXT).setText("x");
		ContentNode sup = paragraph.addChild(6);
		NodeProperties raised = new NodeProperties();
		// Script 2 on the inline node, type 6, is what makes "2" a superscript here.
		raised.script = 2;
		raised.mask = NodeProperties.SCRIPT;
		sup.setProperties(raised);
		sup.addChild(ContentNode.TEXT).setText("2");

		ArticleView view = laidOut(body, 400, "normal");
		ArticleView.Run x = runOf(view, "x");
		ArticleView.Run two = runOf(view, "2");
		// Centred means the gap left of "x" equals the gap right of "2" within one pixel. For
		// example, with x.left 190 and "2" ending at 210, both gaps are 190 in the 400-pixel view.
		assertTrue(Math.abs(x.left - (400 - two.left - two.width)) <= 1);
		// A smaller baseline y means the superscript sits higher than the "x".
		assertTrue(two.baseline < x.baseline);
	}

	/** A right-to-left paragraph lies inside the view: on the left for justification 0, else flush right. */
	@Test
	public void placesARightToLeftParagraphInsideTheView() {
		// Checks justification 0 and 1 for a paragraph marked right-to-left.
		for (int justification = 0; justification < 2; justification++) {
			ContentNode body = ContentNode.create(0);
			ContentNode paragraph = body.addChild(12);
			NodeProperties rtl = new NodeProperties();
			rtl.direction = 1;
			rtl.justification = justification;
			rtl.mask = NodeProperties.DIRECTION | NodeProperties.JUSTIFICATION;
			paragraph.setProperties(rtl);
			paragraph.addChild(ContentNode.TEXT).setText("\u05d7\u05ea\u05d5\u05dc");

			ArticleView view = laidOut(body, 400, "normal");
			ArticleView.Run run = runOf(view, "\u05d7");
			// Width available to text: the 400-pixel view minus both paddings.
			int right = 400 - view.getPaddingLeft() - view.getPaddingRight();
			// Justification 0 puts the run at x 0, and justification 1 puts its right edge at the
			// right limit, each within one pixel.
			assertEquals(justification == 0 ? 0 : right - run.width, run.left, 1);
		}
	}
}
