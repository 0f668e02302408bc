/*
 * Watches the clipboard and, when text is copied while the app is not visible, offers a lookup of
 * it. onPrimaryClipChanged drops clips that come too close together and checks that the feature is
 * enabled with this package selected. It then stores the text in selectedText, and handleClipText
 * either looks it up at once or shows a prompt: a pulsing circle in a system window before Android
 * 8, or TTTCircleActivity from 8 on. onStartCommand handles start, stop, show and hide actions;
 * the show action places an idle circle that can be tapped or dragged vertically on Android 10 and
 * later. The window manager, layout params, circle view and delayed-hide runnable are created
 * lazily and shared by these paths.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.license.DeviceInfo;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.List;

public class TTTService
		extends Service
		implements ClipboardManager.OnPrimaryClipChangedListener, View.OnClickListener, View.OnTouchListener {
	/**
	 * Time of the last accepted clip in milliseconds, or -1 before the first one.
	 */
	private long lastClipTime;
	private ForegroundCheckTask checkTask;
	private String selectedText;

	private View circleView;
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Gap kept between the circle and the top and bottom screen edges while dragging; it is also
	 * the initial y offset on Android 10 and later.
	 */
	private float edgeMarginPx = DisplayUtils.dpToPx(42);

	private GestureDetector gestureDetector;

	/**
	 * Window y and finger raw y captured on ACTION_DOWN. Each move sets y to the start y plus the
	 * distance the finger has travelled since then.
	 */
	private int dragStartY;
	private float dragStartRawY;

	private Handler handler;
	private Runnable hideRunnable;

	/**
	 * Consumes single taps so gestureDetector.onTouchEvent returns true for them, which lets
	 * onTouch tell a tap from a drag.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private View createCircleView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		return inflater.inflate(R.layout.ttt_circle, null);
	}

	/**
	 * Builds wrap-content window params for the given window type. The window is not focusable, so
	 * the app underneath keeps key input, and it has no layout limits, so it may sit partly off
	 * screen. Top-left gravity makes x and y offsets from the top-left corner: on Android 10+ that
	 * is 15dp past the left edge and edgeMarginPx down, otherwise the corner itself. On tablets
	 * the width is fixed at 400dp.
	 */
	private WindowManager.LayoutParams createLayoutParams(int type) {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				type,
				WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
						WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
				PixelFormat.TRANSLUCENT);

		layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			layoutParams.x = (int)DisplayUtils.dpToPx(-15);
			layoutParams.y = (int)edgeMarginPx;
		} else {
			layoutParams.x = 0;
			layoutParams.y = 0;
		}

		if (DisplayUtils.isTablet(this)) {
			layoutParams.width = (int)DisplayUtils.dpToPx(400);
		}

		return layoutParams;
	}

	/**
	 * The channel id, title and importance all come from Notificator's TTT promo type.
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createNotificationChannel(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (null != notificationManager) {
			String id = Notificator.channelIdForPromo(Notificator.PromoType.TTT);
			String title = Notificator.titleForType(Notificator.PromoType.TTT);
			int importance = Notificator.channelImportance(Notificator.PromoType.TTT);

			NotificationChannel channel = new NotificationChannel(id, title, importance);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Starts the pulse animation and adds the view as a window; circleView and its click listener
	 * change only after addView succeeds. If anything in the block throws and startActivity is
	 * true, TTTCircleActivity opens instead, with the service's selectedText field as the ttt-text
	 * extra.
	 */
	private void showCircle(View view, final WindowManager.LayoutParams layoutParams, final String selectedText, boolean startActivity) {
		try {
			RelativeLayout circleLayout = view.findViewById(R.id.pulse_circle);
			AnimationDrawable circleAnim = (AnimationDrawable) circleLayout.getBackground();
			circleAnim.start();

			windowManager.addView(view, layoutParams);
			circleView = view;
			circleView.setOnClickListener(this);
		} catch (Exception e) {
			if (startActivity) {
				final Intent intent = new Intent(this, TTTCircleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("ttt-text", this.selectedText);
				startActivity(intent);
			}
		}
	}

	/**
	 * Before Android 8 it replaces any visible circle with a new TYPE_TOAST window that hides
	 * itself after 5000 ms. From Android 8 it always opens TTTCircleActivity.
	 */
	private void showCircleOrActivity(final String selectedText) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			hideCircle();

			if (windowManager == null)
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			if (layoutParams == null)
				layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST);

			View view = createCircleView();

			showCircle(view, layoutParams, selectedText, true);

			scheduleHide(5000);

		} else {
			final Intent intent = new Intent(this, TTTCircleActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ttt-text", this.selectedText);
			startActivity(intent);
		}
	}

	/**
	 * Reacts only to the current circle. From Android 10 it opens MainActivity with the clipboard
	 * action and leaves the circle up; earlier versions look up selectedText and remove the
	 * circle.
	 */
	@Override
	public void onClick(View view) {
		if (view == circleView) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Intent i = new Intent(this, MainActivity.class);
				i.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			} else {
				lookUpSelected();
				hideCircle();
			}
		}
	}

	@Override
	public void onCreate() {
		// Registering the clipboard listener here pairs with its removal in onDestroy.
		lastClipTime = -1;

		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.addPrimaryClipChangedListener(this);

		gestureDetector = new GestureDetector(this, new TapGestureListener());
	}

	@Override
	public void onDestroy() {
		// Pending hides and the foreground task are cancelled before teardown; a cancelled
		// AsyncTask does not run onPostExecute, so no prompt appears afterwards. hideCircle runs
		// last to remove the window.
		try {
			if (handler != null && hideRunnable != null) {
				handler.removeCallbacks(hideRunnable);
			}
		} catch (Exception e) { }

		if (checkTask != null && !checkTask.isCancelled()) {
			checkTask.cancel(true);
		}

		ClipboardManager clipboardManager = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		clipboardManager.removePrimaryClipChangedListener(this);

		hideCircle();
		super.onDestroy();
	}

	@Override
	public void onPrimaryClipChanged() {
		// Nothing happens while the app is visible, and isAppVisible also answers true when the
		// provider query returns nothing.
		if (TTTProvider.isAppVisible(getApplication())) {
			return;
		}

		// Clips arriving less than 1000 ms after the last accepted clip are dropped without moving
		// lastClipTime. For example, with a clip accepted at 10000, one at 10600 gives 600 and is
		// dropped, while one at 11200 gives 1200, is handled and becomes the new lastClipTime.
		if (lastClipTime != -1) {
			long now = System.currentTimeMillis();
			long msDelta = now - lastClipTime;

			if (msDelta < 1000) return;

			lastClipTime = now;
		} else {
			lastClipTime = System.currentTimeMillis();
		}

		TapToTranslateSettings.initialize(this);
		if (TapToTranslateSettings.getInstance() != null) {

			TapToTranslateSettings.getInstance().readAllData(this);

			boolean enabled = TapToTranslateSettings.getInstance().isLegacyEnabled();
			String packageName = TapToTranslateSettings.getInstance().getPackageName();

			// The service stops itself when the feature is off or another package is the selected
			// dictionary.
			if (!enabled || !getPackageName().equals(packageName)) {
				stopSelf();
				return;
			}

			selectedText = DeviceInfo.getClipboardText(this);

			if (!TextUtils.isEmpty(selectedText)) {
				// From Android 7 the text is handled directly. On 5 and 6
				// MSDictApp.isAppInForeground is asked first. Below 5, ForegroundCheckTask scans
				// the running processes off the main thread and replaces any task still pending.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					handleClipText(selectedText);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (!MSDictApp.isAppInForeground()) {
						handleClipText(selectedText);
					}
				} else {
					if (checkTask != null && !checkTask.isCancelled()) {
						checkTask.cancel(true);
					}

					checkTask = new ForegroundCheckTask();
					checkTask.execute(this);
				}
			}
		}
	}

	/**
	 * Its PendingIntent restarts this service with TTT_STOP, which onStartCommand handles.
	 * FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent for request code 0.
	 */
	private NotificationCompat.Action createStopAction() {
		Intent i = new Intent(this, TTTService.class);
		i.setAction("com.fenlerel.msdict.intent.action.TTT_STOP");
		PendingIntent stopPi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		return new NotificationCompat.Action.Builder(0,
				getString(R.string.stop), stopPi).build();
	}

	/**
	 * Opens MainActivity with the clipboard action, the same action the circle click uses on
	 * Android 10 and later.
	 */
	private NotificationCompat.Action createTranslateAction() {
		Intent i = new Intent(this, MainActivity.class);
		i.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
		PendingIntent translatePi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Action.Builder(0,
				getString(R.string.translate), translatePi).build();
	}

	private void shutdown() {
		stopForeground(true);
		stopSelf();
	}

	/**
	 * Restarts the auto-hide timer. One Handler on the calling thread and one runnable are created
	 * lazily and reused, and earlier posts are removed first, so only the latest delay is pending.
	 * For example, a second scheduleHide(5000) 3 s after the first moves the hide to 5 s after the
	 * second call.
	 */
	private void scheduleHide(int ms) {
		if (handler == null) {
			handler = new Handler();
		}

		if (hideRunnable == null) {
			hideRunnable = new Runnable() {
				@Override
				public void run() {
					hideCircle();
				}
			};
		}

		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, ms);
	}

	/**
	 * Removes the circle window only while it is shown and then cancels any pending auto-hide.
	 * When nothing is shown it only clears the timer; exceptions from removeView are printed
	 * rather than thrown.
	 */
	private void hideCircle() {
		if (circleView != null && circleView.isShown()) {
			try {
				windowManager.removeView(circleView);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (handler != null && hideRunnable != null) {
			try {
				handler.removeCallbacks(hideRunnable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The prompt type from TapToTranslateSettings is compared with two resource strings. The icon
	 * value shows a prompt, the immediate value looks the text up at once, and any other value
	 * does nothing.
	 */
	private void handleClipText(final String selectedText) {
		String pickerValueCircle = getString(R.string.settings_ttt_prompt_icon);
		String pickerValueImmediate = getString(R.string.settings_ttt_prompt_immediate);

		TapToTranslateSettings.initialize(this);
		if (TapToTranslateSettings.getInstance() != null) {
			String entryType = TapToTranslateSettings.getInstance().getEntryType();
			if (entryType.equals(pickerValueCircle)) {
				showCircleOrActivity(selectedText);
			} else if (entryType.equals(pickerValueImmediate)) {
				lookUpSelected();
			}
		}
	}

	/**
	 * Uses the selectedText field rather than a parameter, so it looks up the text stored by the
	 * latest accepted clip.
	 */
	private void lookUpSelected() {
		DictionaryManager dm = DictionaryManager.getInstance(this);
		dm.lookupWord(this, selectedText);
	}

	/**
	 * Used only below Android 5; the Context is passed as the first execute argument.
	 */
	private class ForegroundCheckTask extends AsyncTask<Object, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Object... objects) {
			return isAppInForeground(((Context) objects[0]).getApplicationContext());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// Runs on the main thread after the scan, and handles the text only when no matching
			// process is in the foreground.
			if (!result && !TextUtils.isEmpty(selectedText)) {
				handleClipText(selectedText);
			}
		}

		/**
		 * Returns true when any process with foreground importance has a name starting with the
		 * app_package_prefix string. A null process list counts as not in the foreground.
		 */
		private boolean isAppInForeground(Context context) {
			ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
			if (procInfos != null) {
				String baseName = context.getString(R.string.app_package_prefix);
				for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
					if (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						if (procInfo.processName.startsWith(baseName)) {
							return true;
						}
					}
				}
			}

			return false;
		}
	}

	/**
	 * Shows the ongoing notification with notification id 6 and the channel id for type 6. Tapping
	 * it opens MainActivity with the TTT action, and it offers Stop and Translate buttons. From
	 * Android 8 the channel is created first, because such a notification needs its channel to
	 * exist.
	 */
	private void startForegroundNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(this);
		}

		Intent i = new Intent(this, MainActivity.class);
		i.setAction("com.fenlerel.msdict.intent.action.TTT");
		PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		String channelId = Notificator.channelIdForType(6);
		NotificationCompat.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder = new NotificationCompat.Builder(this, channelId);
		}
		else {
			builder = new NotificationCompat.Builder(this);
		}


		builder.setContentTitle(getString(R.string.tap_translate_is_on))
				.setSmallIcon(R.drawable.ic_status_wotd)
				.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
				.setContentIntent(pi)
				.addAction(this.createStopAction())
				.addAction(this.createTranslateAction())
				.setPriority(NotificationCompat.PRIORITY_LOW);

		startForeground(6, builder.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system passes a null intent when it recreates this sticky service, so the action
		// checks are skipped then.
		if (intent != null) {
			if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_START", intent.getAction())) {
				// TTT_START promotes the service to the foreground only from Android 8.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					startForegroundNotification();
			} else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_STOP", intent.getAction())) {
				// Stop tells this package's own provider to disable the feature, then stops the
				// service and removes the circle.
				TTTProvider.sendDisableIntent(this);
				shutdown();
				hideCircle();
			} else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_SHOW", intent.getAction())) {
				hideCircle();
				showIdleCircle();
			} else if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_HIDE", intent.getAction())) {
				hideCircle();
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Shows the circle with no text and no auto-hide, and routes touches to onTouch. These params
	 * would use TYPE_APPLICATION_OVERLAY, but once created they are reused, so the window type is
	 * whichever was set first. If adding the view fails, no activity opens.
	 */
	private void showIdleCircle() {
		if (windowManager == null)
			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		if (layoutParams == null)
			layoutParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

		View view = createCircleView();
		view.setOnTouchListener(this);

		showCircle(view, layoutParams, "", false);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// From Android 10 a tap counts as a click and any other touch is handled as a drag. Before
		// that, any touch hides the circle and detaches the listener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (gestureDetector.onTouchEvent(event)) {
				onClick(view);
				return true;
			}

			return onDrag(view, event);
		}
		else {
			hideCircle();
			circleView.setOnTouchListener(null);
		}

		return false;
	}

	/**
	 * Moves the circle vertically only. Example: a press at y 200 and raw y 500, then a move to
	 * raw y 350, gives y 50, which is raised to edgeMarginPx if smaller. With a 2000 px tall
	 * screen, a 126 px margin and a 150 px view, y is capped at 2000 - 126 - 150 = 1724. Returning
	 * true for down, move and up keeps the rest of the gesture coming here.
	 */
	private boolean onDrag(View view, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				dragStartY = layoutParams.y;
				dragStartRawY = event.getRawY();
				return true;
			}

			case MotionEvent.ACTION_MOVE: {
				int deltaY = (int) (event.getRawY() - dragStartRawY);
				layoutParams.y = dragStartY + deltaY;

				if (layoutParams.y < edgeMarginPx) {
					layoutParams.y = (int) edgeMarginPx;
				}

				DisplayMetrics metrics = new DisplayMetrics();
				windowManager.getDefaultDisplay().getMetrics(metrics);

				int maxY = metrics.heightPixels - ((int) edgeMarginPx) - view.getHeight();
				if (layoutParams.y > maxY) {
					layoutParams.y = maxY;
				}

				windowManager.updateViewLayout(circleView, layoutParams);
				return true;
			}

			case MotionEvent.ACTION_UP:
				return true;
		}

		return false;
	}

	/**
	 * Shuts this service down first, whichever service the intent names, and then passes the
	 * request to the framework.
	 */
	@Override
	public boolean stopService(Intent name) {
		shutdown();
		return super.stopService(name);
	}
}
