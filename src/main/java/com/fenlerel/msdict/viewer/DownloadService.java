/*
 * Downloads dictionaries one at a time with DownloadManager while showing progress in a
 * notification under id 1001, which has a custom progress bar and a pause/resume button. Commands
 * arrive as intent actions: START measures the total size in the background, RESUME starts or
 * continues downloading, PAUSE cancels, and STOP halts and clears the notice. Downloader callbacks
 * are posted to the main thread through small runnables. Each finished ".part" file is renamed and
 * the next dictionary started, until none remain; then a completion notice and a local broadcast
 * are sent. The static running flag tracks whether a download is active.
 */
package com.fenlerel.msdict.viewer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.msdict.core.index.data.RecentDictionaries;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends Service {
	/**
	 * The one notification shown under id 1001. onStartCommand builds it with a custom progress
	 * layout; failure and completion replace it with a plain notice.
	 */
	Notification notification;
	/**
	 * totalCount and completedCount are recounted by each downloadNext call; updateProgress adds
	 * the current file's share to them.
	 */
	int totalCount;
	int completedCount;

	/**
	 * -1 matches no real progress value, so the first update always posts.
	 */
	long lastProgress = -1;

	DownloadManager downloader;

	/**
	 * True from the moment a download is started until it is paused, stopped, fails or completes;
	 * being static, it can be read through isRunning without a service instance.
	 */
	static boolean running = false;

	public static boolean isRunning() {
		return running;
	}

	/**
	 * These runnables carry a DownloadManager callback's arguments to the main thread, where the
	 * handler in downloadNext posts them.
	 */
	class PauseButtonRunnable implements Runnable {
		@Override
		public void run() {
			showPauseButton();
		}
	}

	class FileRunnable implements Runnable {
		File file;

		FileRunnable(File fl) {
			file = fl;
		}

		@Override
		public void run() {
			onFileDownloaded(file);
		}
	}

	class ErrorRunnable implements Runnable {
		Throwable error;

		ErrorRunnable(Throwable th) {
			error = th;
		}

		@Override
		public void run() {
			onDownloadFailed(error);
		}
	}

	class ProgressRunnable implements Runnable {
		long downloaded;
		long total;

		ProgressRunnable(long downloaded, long total) {
			this.downloaded = downloaded;
			this.total = total;
		}

		@Override
		public void run() {
			updateProgress(downloaded, total);
		}
	}

	PendingIntent createContentIntent() {
		// not used
		{
			Intent contentIntent = new Intent(this, MainActivity.class);
			contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		// Opens MainActivity when a notice is tapped; every notice this service builds uses this
		// immutable intent with request code 0.
		Intent contentIntent = new Intent(DownloadService.this, MainActivity.class);
		return PendingIntent.getActivity(DownloadService.this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Progress is counted in hundredths of a file across all files. With 3 files, 1 done and 50 of
	 * 200 bytes of the current one, the max is 300 and progress is 100 + 25 = 125. The
	 * notification is reposted only when this value changes, so at most once per percent of a
	 * file.
	 */
	void updateProgress(long downloaded, long total) {
		final int totalProgress = totalCount * 100;
		long progress = completedCount * 100 + (downloaded * 100 / total);
		if (lastProgress == progress)
			return;
		lastProgress = progress;

		RemoteViews contentView = notification.contentView;
		contentView.setProgressBar(R.id.progress, totalProgress, (int) progress, false);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1001, notification);
	}

	/**
	 * Runs on the main thread when a file finishes. It clears the search state, drops the download
	 * entry, strips the ".part" suffix (".../name.part" becomes ".../name"), records that final
	 * path in RecentDictionaries, renames the file and starts the next dictionary. An IOException
	 * from resolving the path or from starting the next download shows the failure notice.
	 */
	void onFileDownloaded(File file) {
		try {
			DictionaryManager d = DictionaryManager.getInstance(this);

			d.clearSearchState();
			downloader.removeDownload(file);
			String canonicalPath = file.getCanonicalPath();
			canonicalPath = canonicalPath.substring(0, canonicalPath.length() - ".part".length());
			RecentDictionaries.add(canonicalPath);
			file.renameTo(new File(canonicalPath));

			downloadNext();
		} catch (IOException e) {
			onDownloadFailed(e);
		}
	}

	/**
	 * Replaces the progress notification with an auto-cancelling failure notice under the same id,
	 * clears running and stops the service. Below API 26 the builder takes no channel id.
	 */
	void onDownloadFailed(Throwable error) {
		String appName = getResources().getString(R.string.app_name);
		String text = getResources().getString(R.string.notification_download_failed);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			builder = new Notification.Builder(DownloadService.this);
		else
			builder = new Notification.Builder(DownloadService.this, "channel_download");
		builder.setContentTitle(appName);
		builder.setContentText(text);
		builder.setContentIntent(createContentIntent());
		notification = builder.build();
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.icon = android.R.drawable.stat_sys_download_done;
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1001, notification);
		running = false;
		stopSelf();
	}

	/**
	 * The first pass counts as completed each dictionary for which activateDictionary returns
	 * false. If that covers all of them, including an empty list, it posts the completion notice,
	 * broadcasts and stops. Otherwise the second pass starts only the first dictionary still to
	 * download and returns, so onFileDownloaded calls back here for each next one.
	 */
	void downloadNext() throws IOException {
		DictionaryManager d = DictionaryManager.getInstance(this);

		Dictionary[] list = d.getDictionaries();
		totalCount = list.length;
		completedCount = 0;

		for (int i = 0; i < list.length; i++) {
			String name = list[i].getName();
			if (!d.activateDictionary(name))
				completedCount++;
		}

		if (completedCount == totalCount) {
			String appName = getResources().getString(R.string.app_name);
			String text = getResources().getString(R.string.notification_download_complete);

			Notification.Builder builder;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				builder = new Notification.Builder(DownloadService.this);
			else
				builder = new Notification.Builder(DownloadService.this, "channel_download");
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			{
				Resources res = getResources();
				Bitmap bmp = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
				builder.setLargeIcon(bmp);
			}
			builder.setContentTitle(appName);
			builder.setContentText(text);
			builder.setContentIntent(createContentIntent());
			notification = builder.build();
			notification.flags = Notification.FLAG_AUTO_CANCEL;

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The ongoing notification is cancelled before the completion notice is posted under
			// the same id.
			notificationManager.cancel(1001);
			notificationManager.notify(1001, notification);
			running = false;

			broadcastDownloadCompleted();

			stopSelf();
			return;
		}

		running = true;

		for (int i = 0; i < list.length; i++) {
			String name = list[i].getName();
			if (!d.activateDictionary(name))
				continue;

			// Created once and reused. Each callback is posted through a Handler on the main
			// looper, so notification and file work runs on the main thread.
			if (downloader == null)
				downloader = new DownloadManager(new DownloadManager.DownloadListener() {
					Handler handler = new Handler(getMainLooper());

					@Override
					public void onDownloadStart() {
						handler.post(new PauseButtonRunnable());
					}

					@Override
					public void onDownloadFinished(File file) {
						handler.post(new FileRunnable(file));
					}

					@Override
					public void onDownloadProgress(File file, long total, long downloaded) {
						handler.post(new ProgressRunnable(downloaded, total));
					}

					@Override
					public void onDownloadFailed(File file, Throwable error) {
						handler.post(new ErrorRunnable(error));
					}
				});

			String url = list[i].getDownloadUrl();

			// Premium or subscribed users get the premium URL when the dictionary has one,
			// otherwise the regular URL; DbSizeTask makes the same choice.
			if (MSDictApp.isPremium(this) || MSDictApp.isSubscribed(this)) {
				String premium_url = list[i].getPremiumDownloadUrl();
				if (premium_url != null)
					url = premium_url;
			}

			// onFileDownloaded strips this ".part" name. A partial download already at this path
			// is resumed; only if that fails is a new download added.
			File path = new File(d.getCacheDirectory() + "/" + name + ".part");
			if (!downloader.resumeDownload(path)) {
				downloader.addDownload(new URL(url), path);
			}

			return;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Switches the notification button to the pause icon, wired to a PAUSE intent back to this
	 * service.
	 */
	void showPauseButton() {
		Intent pauseIntent = new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class);
		PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentView.setOnClickPendingIntent(R.id.btn_download, pausePendingIntent);
		notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_pause);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1001, notification);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The progress notification is built only on the first command; its bar starts at max 1,
		// value 0, until updateProgress sets the real range.
		if (notification == null) {
			long when = System.currentTimeMillis();
			String text = getResources().getString(R.string.notification_download_started);

			NotificationCompat.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder = new NotificationCompat.Builder(DownloadService.this, "channel_download");
			} else
				builder = new NotificationCompat.Builder(DownloadService.this);

			builder.setSmallIcon(android.R.drawable.stat_sys_download);

			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download);
			builder.setCustomContentView(contentView);
			builder.setContentIntent(createContentIntent());
			notification = builder.build();

			String appName = getResources().getString(R.string.app_name);
			String descr = getResources().getString(R.string.notification_downloading, appName);
			notification.contentView.setTextViewText(R.id.description, descr);
			notification.contentView.setProgressBar(R.id.progress, 1, 0, false);
		}

		// PAUSE flips the button to a play icon that sends RESUME, calls cancelAll on the
		// downloader and clears running; the notification is reposted at the end.
		if (intent.getAction().equals("com.fenlerel.msdict.PAUSE")) {

			Intent resumeIntent = new Intent("com.fenlerel.msdict.RESUME", null, this, DownloadService.class);
			PendingIntent resumePendingIntent = PendingIntent.getService(this, 0, resumeIntent, PendingIntent.FLAG_IMMUTABLE);
			notification.contentView.setOnClickPendingIntent(R.id.btn_download, resumePendingIntent);
			notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_play);

			if (downloader != null)
				downloader.cancelAll();
			running = false;
		} else if (intent.getAction().equals("com.fenlerel.msdict.START")) {

			try {
				// START returns before any notification is posted; if the check throws, the
				// notification is still posted below.
				startDbSizeCheck();
				return Service.START_NOT_STICKY;
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (intent.getAction().equals("com.fenlerel.msdict.RESUME")) {

			try {
				// If downloadNext throws, the button is not switched to pause, and the failure
				// notice is shown.
				downloadNext();
				Intent pauseIntent = new Intent("com.fenlerel.msdict.PAUSE", null, this, DownloadService.class);
				PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, PendingIntent.FLAG_IMMUTABLE);
				notification.contentView.setOnClickPendingIntent(R.id.btn_download, pausePendingIntent);
				notification.contentView.setImageViewResource(R.id.btn_download, android.R.drawable.ic_media_pause);

			} catch (Exception e) {
				e.printStackTrace();
				onDownloadFailed(e);
			}

		} else if (intent.getAction().equals("com.fenlerel.msdict.STOP")) {

			// STOP calls stopAll instead of cancelAll, removes the notification and clears
			// running, and returns early so nothing is reposted.
			if (downloader != null)
				downloader.stopAll();

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(1001);
			running = false;

			return Service.START_NOT_STICKY;

		} else {
			// Any other action raises a RuntimeException.
			throw new RuntimeException("Unexpected intent:" + intent.toString());
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(1001, notification);

		return Service.START_NOT_STICKY;
	}

	/**
	 * Sums the Content-Length headers for each dictionary for which activateDictionary returns
	 * true, using the same URL choice as downloadNext. A missing header adds 0, and any
	 * IOException makes the whole result null.
	 */
	class DbSizeTask extends AsyncTask<Void, Void, Long> {

		@Override
		protected Long doInBackground(Void... voids) {
			DictionaryManager d = DictionaryManager.getInstance(DownloadService.this);
			Dictionary list[] = d.getDictionaries();
			long totalSize = 0;

			try {
				for (int i = 0; i < list.length; i++) {
					String name = list[i].getName();

					if (!d.activateDictionary(name))
						continue;

					String url = list[i].getDownloadUrl();

					if (MSDictApp.isPremium(DownloadService.this) || MSDictApp.isSubscribed(DownloadService.this)) {
						String premium_url = list[i].getPremiumDownloadUrl();
						if (premium_url != null)
							url = premium_url;
					}

					URL u = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) u.openConnection();
					// Only the headers are read; the connection is closed without reading the
					// body.
					connection.connect();

					String fileLength = connection.getHeaderField("Content-Length");
					if (fileLength != null)
						totalSize += Long.decode(fileLength);
					connection.disconnect();
				}

			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			return totalSize;
		}

		/**
		 * Runs on the main thread, where onSizeComputed may post the failure notice or send the
		 * broadcast.
		 */
		@Override
		protected void onPostExecute(Long result) {
			onSizeComputed(result);
		}

		protected void onSizeComputed(Long size) {
			super.onPostExecute(size);
			// A size that could not be read is reported as a failed download.
			if (size == null) {
				onDownloadFailed(null);
				return;
			}
			broadcastDbSize(size.longValue());
		}

	}

	/**
	 * Local broadcast carrying the summed size as a long extra under EXTRA_DB_SIZE.
	 */
	public static final String ACTION_DB_SIZE = "com.fenlerel.msdict.intent.action.DB_SIZE";
	public static final String EXTRA_DB_SIZE = "extra-db-size";

	/**
	 * Local broadcast sent once every dictionary counts as completed.
	 */
	public static final String ACTION_DOWNLOAD_COMPLETED = "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED";

	private void broadcastDownloadCompleted() {
		Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}


	private void broadcastDbSize(long size) {
		Intent databaseSizeIntent = new Intent(ACTION_DB_SIZE);
		databaseSizeIntent.putExtra(EXTRA_DB_SIZE, size);
		LocalBroadcastManager.getInstance(this).sendBroadcast(databaseSizeIntent);
	}

	/**
	 * Called from onStartCommand on the main thread, where AsyncTask.execute has to run; the toast
	 * appears before the network work starts.
	 */
	public void startDbSizeCheck() {
		Toast.makeText(this, "Checking databases...", Toast.LENGTH_SHORT).show();

		new DbSizeTask().execute(null, null);
	}
}
