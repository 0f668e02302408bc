/*
 * Checks the microphone and camera buttons beside the search field. setUp registers a speech
 * recogniser and a back camera with Robolectric so MainActivity can show both buttons, then starts
 * it. Each test taps one button, builds the activity it started, and feeds that activity either a
 * recognition result or a scene for CameraTextRecognizer. assertSearched then delivers the
 * resulting ACTION_SEARCH intent to the running MainActivity and checks both the search field and
 * the first result row.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenlerel.msdict.ocr.CameraTextRecognizer;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;

/** The search field's microphone and camera buttons: the word heard or seen is searched. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCameraSearchTest {
	/**
	 * Kept as a controller so that newIntent reaches the same running activity.
	 */
	private ActivityController<MainActivity> main;

	/** A device with a speech recogniser and a back camera. */
	static void addRecogniserAndCamera() {
		// Registered for ACTION_RECOGNIZE_SPEECH, so a query for a recogniser finds this one; the
		// camera at index 0 is made back-facing.
		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "speech.recogniser";
		recogniser.activityInfo.name = "Recognise";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
	}

	@Before
	public void setUp() {
		addRecogniserAndCamera();
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
	}

	@After
	public void tearDown() {
		// The scene is static, so it is cleared to keep its text out of later tests.
		CameraTextRecognizer.setScene(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the search field; returns the activity it starts. */
	private Intent tap(int button) {
		View view = main.get().findViewById(button);
		// Checked first, since performClick would still work on a hidden button.
		assertEquals(View.VISIBLE, view.getVisibility());
		view.performClick();
		// Null if the tap started nothing.
		return shadowOf(main.get()).getNextStartedActivity();
	}

	/** The search intent goes to the running main screen: its field holds the word, listed first. */
	private void assertSearched(Intent search, String word) {
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(MainActivity.class.getName(), search.getComponent().getClassName());
		main.newIntent(search);
		idle();
		// search_src_text is the search view's text field.
		assertEquals(word, ((EditText) main.get().findViewById(R.id.search_src_text)).getText().toString());
		SearchResultsFragment results = (SearchResultsFragment) main.get().getSupportFragmentManager()
				.findFragmentById(R.id.details_pane);
		ListAdapter rows = results.getListAdapter();
		// A FrameLayout serves only as the parent the row is built for.
		View first = rows.getView(0, null, new FrameLayout(main.get()));
		assertEquals(word, ((TextView) first.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void theMicrophonesWordIsSearched() {
		Intent start = tap(R.id.search_voice_btn);
		assertEquals(SpeechSearchActivity.class.getName(), start.getComponent().getClassName());
		SpeechSearchActivity speech = Robolectric.buildActivity(SpeechSearchActivity.class, start).setup().get();
		ShadowActivity shadow = shadowOf(speech);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
		// The recogniser is asked for English.
		assertEquals("en", asked.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

		// Results come in order of preference: "hello" comes first and must be the one searched,
		// and "yellow" is ignored.
		Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("hello", "yellow")));
		// Delivers the result to the speech activity as if the recogniser had returned.
		shadow.receiveResult(asked.intent, Activity.RESULT_OK, said);

		assertSearched(shadow.getNextStartedActivity(), "hello");
	}

	@Test
	public void theWordInTheMiddleOfThePictureIsSearched() {
		// Of the three words in this text, the middle one, "hello", must be searched, without its
		// trailing comma.
		CameraTextRecognizer.setScene("Say hello, please");
		Intent start = tap(R.id.camera_btn);
		assertEquals(OcrCaptureActivity.class.getName(), start.getComponent().getClassName());
		OcrCaptureActivity camera = Robolectric.buildActivity(OcrCaptureActivity.class, start).setup().get();
		// Lets the recognition posted by the camera activity run and start the search.
		idle();

		assertSearched(shadowOf(camera).getNextStartedActivity(), "hello");
	}
}
