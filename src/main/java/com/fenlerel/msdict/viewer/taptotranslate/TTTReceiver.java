package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Tap-to-translate receiver of the sibling dictionary apps. Each app that has tap-to-translate
 * declares it, so the package manager's list of these receivers is the list of those apps. A
 * change of the shared settings is told to the other apps through it; each hands the news to its
 * own TTTProvider, which syncs from the shared settings file.
 */
public class TTTReceiver extends BroadcastReceiver
{
	private static final String NOTIFY_STRING = "com.fenlerel.msdict.intent.action.ttt.notify";

	public static List<ResolveInfo> getReceivers(Context context)
	{
		Intent intent = new Intent(NOTIFY_STRING);
		return context.getPackageManager().queryBroadcastReceivers(intent, 0);
	}

	public static void setEnabled(Context context, boolean enabled)
	{
		notifyReceivers(context, "ttt-enabled", String.valueOf(enabled));
	}

	public static void setDictPackage(Context context, String pkgString)
	{
		notifyReceivers(context, "ttt-package-selected", pkgString);
	}

	public static void setPromptType(Context context, String typeString)
	{
		notifyReceivers(context, "ttt-prompt-type", typeString);
	}

	private static void notifyReceivers(Context context, String extra, String value)
	{
		for (ResolveInfo ri : getReceivers(context))
		{
			// This app's own receiver is skipped; only the other apps need telling.
			if (!context.getPackageName().equals(ri.activityInfo.packageName))
			{
				Intent intent = new Intent(NOTIFY_STRING);
				intent.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				intent.putExtra(extra, value);
				// The sender's package goes with every notice; onReceive drops intents that lack
				// it.
				intent.putExtra("package-query", context.getPackageName());
				context.sendBroadcast(intent);
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String pkgQuery = intent.getStringExtra("package-query");
		// Other actions and intents without the sender's package are ignored.
		if (!NOTIFY_STRING.equals(intent.getAction()) || pkgQuery == null)
			return;

		// The projection carries the arguments for TTTProvider, with the sending package in the
		// last slot; the selection NOTIFY_STRING marks the query as a notice.
		String[] strings = new String[6];
		strings[0] = "";
		strings[1] = "";
		strings[2] = "";
		strings[3] = "false";
		strings[4] = "";
		strings[5] = pkgQuery;

		Uri uri = Uri.parse("content://" + context.getPackageName() + ".TTTProvider");
		context.getContentResolver().query(uri, strings, NOTIFY_STRING, null, null);
	}
}
