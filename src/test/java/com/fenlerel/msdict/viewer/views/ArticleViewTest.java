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

import com.fenlerel.document.ContentNode;
import com.fenlerel.document.NodeProperties;
import com.fenlerel.msdict.link.ArticleLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticleViewTest {

	private static ContentNode article() {
		ContentNode body = ContentNode.create(ContentNode.BODY);
		NodeProperties bodyStyle = new NodeProperties();
		bodyStyle.marginTop = 8;
		bodyStyle.marginLeft = 8;
		bodyStyle.marginRight = 8;
		bodyStyle.marginBottom = 8;
		bodyStyle.mask = NodeProperties.MARGIN;
		body.setProperties(bodyStyle);

		ContentNode head = body.addChild(12);
		NodeProperties headStyle = new NodeProperties();
		headStyle.fontSize = 3;
		headStyle.fontStyle = 2;
		headStyle.color = 0x802020;
		headStyle.mask = NodeProperties.FONT_SIZE | NodeProperties.FONT | NodeProperties.COLOR;
		head.setProperties(headStyle);
		head.addChild(ContentNode.TEXT).setText("house");

		ContentNode sense = body.addChild(12);
		sense.addChild(ContentNode.TEXT).setText("A building for people to live in, usually for one family; "
				+ "a place where a household keeps its things and where guests are received; the people who "
				+ "live together in such a building, as in the whole house was woken by the noise. See ");
		ContentNode link = sense.addChild(ContentNode.LINK);
		link.setAttribute(1, "?idx=42");
		link.addChild(ContentNode.TEXT).setText("home");
		sense.addChild(ContentNode.TEXT).setText(". Hebrew: \u05d1\u05d9\u05ea \u05d2\u05d3\u05d5\u05dc, Arabic: \u0628\u064a\u062a.");
		return body;
	}

	private static ArticleView laidOut(ContentNode doc, int width, String textSize) {
		ArticleView view = new ArticleView(RuntimeEnvironment.getApplication());
		view.setTextSize(textSize);
		view.setDocument(doc);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, width, 600);
		return view;
	}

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
		event.recycle();
	}

	@Test
	public void laysOutDrawsAndAnswersTapsAndSelection() throws Exception {
		ArticleView wide = laidOut(article(), 800, "normal");
		ArticleView narrow = laidOut(article(), 300, "normal");
		ArticleView large = laidOut(article(), 800, "6");
		int wideLines = wide.getDocView().getLineCount();
		assertTrue(wideLines >= 3);
		assertTrue(narrow.getDocView().getLineCount() > wideLines);
		assertTrue(large.getDocView().getLineCount() > wideLines);
		assertTrue(large.getDocumentHeightInPixels() > wide.getDocumentHeightInPixels());
		assertEquals(0, wide.getText().indexOf("house"));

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
		ArticleView.Run home = runOf(wide, "home");
		assertNotNull(home);
		float x = home.left + home.width / 2f + wide.getPaddingLeft();
		float y = home.top + home.height / 2f;
		touch(wide, MotionEvent.ACTION_DOWN, x, y);
		touch(wide, MotionEvent.ACTION_UP, x, y);
		assertEquals(1, opened.size());
		assertEquals("?idx=42", opened.get(0));

		// a tap beside the link opens nothing
		ArticleView.Run building = runOf(wide, "building");
		touch(wide, MotionEvent.ACTION_DOWN, building.left + 2, building.top + 2);
		touch(wide, MotionEvent.ACTION_UP, building.left + 2, building.top + 2);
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
		wide.performLongClick();
		touch(wide, MotionEvent.ACTION_UP, x, y);
		assertEquals("home", selected.get(0));
		assertEquals("home", wide.getSelectedText());
		assertEquals("?idx=42", wide.getSelectedLink());
		assertEquals(1, opened.size());
		wide.clearSelection();
		assertNull(wide.getSelectedText());

		// the right-to-left words are a run of their own, placed after the left-to-right text
		ArticleView.Run hebrew = runOf(wide, "\u05d1\u05d9\u05ea \u05d2\u05d3\u05d5\u05dc");
		ArticleView.Run latin = runOf(wide, "Hebrew:");
		assertNotNull(hebrew);
		assertTrue(hebrew != latin);
		assertTrue(hebrew.left >= latin.left + latin.width);

		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xffffffff);
		wide.draw(new Canvas(bitmap));
		int ink = 0;
		for (int py = 0; py < 600; py += 2) {
			for (int px = 0; px < 800; px += 2) {
				if (bitmap.getPixel(px, py) != 0xffffffff)
					ink++;
			}
		}
		assertTrue(ink > 500);
		new File("target").mkdirs();
		FileOutputStream out = new FileOutputStream("target/article.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
