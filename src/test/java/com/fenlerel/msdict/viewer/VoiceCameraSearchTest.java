package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;

import com.fenlerel.msdict.ocr.CameraTextRecognizer;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

/** Words said to the microphone or seen by the camera land in the search field. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCameraSearchTest {
	@After
	public void tearDown() {
		CameraTextRecognizer.setScene(null);
	}

	/** The search intent goes to the running main screen, as from its own search field. */
	private String searchFieldAfter(Intent search) {
		assertNotNull(search);
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		main.newIntent(search);
		shadowOf(Looper.getMainLooper()).idle();
		return main.get().getSearchView().getQuery().toString();
	}

	@Test
	public void theMicrophonesWordLandsInTheSearch() {
		Intent start = new Intent().putExtra("language", "en");
		SpeechSearchActivity speech = Robolectric.buildActivity(SpeechSearchActivity.class, start).setup().get();
		ShadowActivity shadow = shadowOf(speech);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		assertEquals("en", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("hello", "yellow")));
		shadow.receiveResult(asked.intent, Activity.RESULT_OK, said);

		assertEquals("hello", searchFieldAfter(shadow.getNextStartedActivity()));
	}

	@Test
	public void theWordInTheMiddleOfThePictureLandsInTheSearch() {
		CameraTextRecognizer.setScene("Say hello, please");
		Intent start = new Intent().putExtra("width", 1020);
		OcrCaptureActivity camera = Robolectric.buildActivity(OcrCaptureActivity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("hello", searchFieldAfter(shadowOf(camera).getNextStartedActivity()));
	}
}
