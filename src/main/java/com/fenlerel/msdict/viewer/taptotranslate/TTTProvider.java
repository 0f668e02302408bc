package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.util.FeatureChecker;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;

import java.util.List;

public class TTTProvider extends ContentProvider
{
	/**
	 * Command strings passed as the selection argument of query. QUERY, RESPONSE, NOTIFY and
	 * DISABLE expect the six-slot projection, while APP_STATE and HAS_TTT take no projection and
	 * return a cursor. RESPONSE_STRING is also the action of the broadcast built by sendResponse.
	 */
	private static final String QUERY_STRING = "com.fenlerel.msdict.intent.action.ttt.query";
	private static final String RESPONSE_STRING = "com.fenlerel.msdict.intent.action.ttt.response";
	private static final String NOTIFY_STRING = "com.fenlerel.msdict.intent.action.ttt.notify";
	private static final String DISABLE_STRING = "com.fenlerel.msdict.intent.action.ttt.disable";
	private static final String APP_STATE_STRING = "com.fenlerel.msdict.intent.action.ttt.app.state";
	private static final String HAS_TTT_STRING = "com.fenlerel.msdict.intent.action.has.ttt";

	/**
	 * Name of the single column in both answer cursors; the readers below use column index 0
	 * rather than this name.
	 */
	private static final String COLUMN_VISIBLE = "visible";

	@Nullable
	@Override
	public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
	{
		MatrixCursor result = null;

		if (selection.equals(APP_STATE_STRING))
		{
			result = buildStateCursor();
		}
		else if (selection.equals(HAS_TTT_STRING))
		{
			result = buildHasTttCursor();
		}
		else
		{
			// Arguments arrive by position: 0 sender package, 1 destination package, 2 dictionary
			// package, 3 enabled flag as text, 4 prompt type, 5 the package the command concerns.
			// A projection of null skips every argument-based command.
			if (projection != null)
			{
				String senderPackage = projection[0];
				String destPackage = projection[1];
				String pkgString = projection[2];
				// Boolean.valueOf yields true only for the text "true" in any letter case, so an
				// empty or other string means disabled.
				boolean enabled = Boolean.valueOf(projection[3]);
				String typeString = projection[4];
				String pkgQuery = projection[5];
				if (selection.equals(QUERY_STRING))
				{
					// The sender's package from slot 0 becomes the third argument, so it ends up
					// in the response broadcast's package-query extra.
					sendResponse(getContext(), destPackage, senderPackage);
				}
				else if (selection.equals(RESPONSE_STRING))
				{
					applySettings(getContext(), destPackage, pkgString, enabled, typeString);
				}
				else if (selection.equals(NOTIFY_STRING))
				{
					syncPreferences(getContext(), pkgQuery);
				}
				else if (selection.equals(DISABLE_STRING))
				{
					onDisable(getContext(), pkgQuery);
				}

			}
		}

		return result;
	}

	private MatrixCursor buildStateCursor()
	{
		MatrixCursor mc = new MatrixCursor(new String[] {
				COLUMN_VISIBLE
		});

		// The Boolean is stored as an object; isAppVisible reads it back as text and parses it.
		mc.addRow(new Object[] { Boolean.valueOf(MSDictApp.isAppInForeground()) });
		return mc;
	}

	private MatrixCursor buildHasTttCursor()
	{
		MatrixCursor mc = new MatrixCursor(new String[] {
				COLUMN_VISIBLE
		});

		mc.addRow(new Object[] { Boolean.valueOf(FeatureChecker.hasTapToTranslate(getContext())) });
		return mc;
	}

	@Nullable
	@Override
	public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues)
	{
		return null;
	}

	@Override
	public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs)
	{
		return 0;
	}

	@Nullable
	@Override
	public String getType(@NonNull Uri uri)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		return false;
	}

	/**
	 * Sends DISABLE to this package's own provider with slot 5 set to this package, which is the
	 * only value onDisable acts on. The query result is not used.
	 */
	public static void sendDisableIntent(Context context)
	{
		String authority = context.getPackageName() + ".TTTProvider";
		String uriString = "content://" + authority;
		Uri uri = Uri.parse(uriString);
		String pkgString = context.getPackageName();

		String[] strings = new String[6];
		strings[0] = "";
		strings[1] = "";
		strings[2] = "";
		strings[3] = "false";
		strings[4] = "";
		strings[5] = pkgString;

		ContentResolver contentResolver = context.getContentResolver();
		contentResolver.query(uri, strings, DISABLE_STRING, null, null);
	}

	/**
	 * Sends NOTIFY to every other package that has a tap-to-translate receiver, skipping this
	 * package. Slot 5 carries this package's name, so each target's syncPreferences does not
	 * return early, and pkgString rides in slot 2.
	 */
	public static void notifyPackagesOfQuery(Context context, String pkgString)
	{
		List<ResolveInfo> receivers = TTTReceiver.getReceivers(context);
		for (ResolveInfo ri : receivers)
		{
			if (!context.getPackageName().equals(ri.activityInfo.packageName))
			{
				String authority = ri.activityInfo.packageName + ".TTTProvider";
				String uriString = "content://" + authority;
				Uri uri = Uri.parse(uriString);

				String[] strings = new String[6];
				strings[0] = "";
				strings[1] = "";
				strings[2] = pkgString;
				strings[3] = "false";
				strings[4] = "";
				strings[5] = context.getPackageName();

				ContentResolver contentResolver = context.getContentResolver();
				contentResolver.query(uri, strings, NOTIFY_STRING, null, null);
			}
		}
	}

	/**
	 * Handles RESPONSE, but only when slot 1 names this package. An empty dictionary package falls
	 * back to this package, so a response with slot 2 "" and slot 3 "true" selects this app and
	 * enables the feature. commit stores the four keys synchronously before either MSDictApp call
	 * below runs, and every accepted response sets ttt_settings_initialized to true.
	 */
	private void applySettings(Context context, String destPackage, String pkgString, boolean enabled, String typeString)
	{
		if (!context.getPackageName().equals(destPackage)) return;

		String ownPackage = context.getPackageName();
		if (TextUtils.isEmpty(pkgString))
		{
			pkgString = context.getPackageName();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();

		ed.putString("ttt_dict_package", pkgString);
		ed.putBoolean("ttt_translate_switch", enabled);
		ed.putString("ttt_prompt_type", typeString);
		ed.putBoolean("ttt_settings_initialized", true);
		ed.commit();

		// Any other selected package stops this package's tap-to-translate service.
		if (ownPackage.equals(pkgString))
		{
			// this app is the selected dictionary
			MSDictApp.updateTapToTranslateState(context);
		}
		else
		{
			MSDictApp.stopTapToTranslateService(context);
		}
	}

	/**
	 * Handles QUERY: answers only when slot 1 names this package, broadcasting its current
	 * settings with the sender's package in package-query. Missing preferences default to enabled,
	 * no selected package (a null extra) and the icon prompt type.
	 */
	private void sendResponse(Context context, String destPackage, String pkgString)
	{
		if (!destPackage.equals(context.getPackageName())) return;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pkgSelected = prefs.getString("ttt_dict_package", null);
		boolean enabled = prefs.getBoolean("ttt_translate_switch", true);
		String typeString = prefs.getString("ttt_prompt_type", context.getString(R.string.settings_ttt_prompt_icon));

		Intent responseIntent = new Intent(RESPONSE_STRING);
		responseIntent.putExtra("ttt-enabled", enabled);
		responseIntent.putExtra("ttt-package-selected", pkgSelected);
		responseIntent.putExtra("ttt-prompt-type", typeString);
		responseIntent.putExtra("package-query", pkgString);

		context.sendBroadcast(responseIntent);
	}

	/**
	 * Handles NOTIFY; it is ignored when the notifying package in slot 5 is this one. Otherwise it
	 * reloads TapToTranslateSettings and copies its enabled flag, package and entry type over each
	 * preference that differs. For example, a stored switch of true against a legacy flag of false
	 * writes false. Changes are saved asynchronously with apply.
	 */
	private void syncPreferences(Context context, String pkgString)
	{
		if (context.getPackageName().equals(pkgString))
		{
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = prefs.edit();
		boolean enabled = prefs.getBoolean("ttt_translate_switch", true);
		String pkgSelected = prefs.getString("ttt_dict_package", null);
		String typeString = prefs.getString("ttt_prompt_type", null);

		TapToTranslateSettings.initialize(context);
		if (TapToTranslateSettings.getInstance() != null)
		{
			TapToTranslateSettings.getInstance().readAllData(context);

			boolean legacyEnabled = TapToTranslateSettings.getInstance().isLegacyEnabled();
			String legacyPackageName = TapToTranslateSettings.getInstance().getPackageName();
			String legacyEntryType = TapToTranslateSettings.getInstance().getEntryType();

			if (legacyEnabled != enabled)
			{
				ed.putBoolean("ttt_translate_switch", legacyEnabled);
			}
			if (!legacyPackageName.equals(pkgSelected))
			{
				ed.putString("ttt_dict_package", legacyPackageName);
			}
			if (!legacyEntryType.equals(typeString))
			{
				ed.putString("ttt_prompt_type", legacyEntryType);
			}
			ed.apply();

			// From Android 10, without permission to draw overlays, the state is not refreshed.
			// Instead the lookup screen opens if this package is the selected one, and the method
			// returns.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				if (!Settings.canDrawOverlays(context))
				{
					launchLookup(context, legacyPackageName);
					return;
				}
			}

			MSDictApp.updateTapToTranslateState(context);
		}

	}

	/**
	 * Handles DISABLE: acts only when slot 5 names this package, as sendDisableIntent sends it. It
	 * turns the feature off through TTTSettingsFragment once the settings singleton exists.
	 */
	private void onDisable(Context context, String pkgString)
	{
		if (context.getPackageName().equals(pkgString))
		{
			TapToTranslateSettings.initialize(context);
			if (TapToTranslateSettings.getInstance() != null)
			{
				TTTSettingsFragment.setTapToTranslate(context, false);
			}
		}
	}

	/**
	 * Asks this package's own provider whether the app is in the foreground. When the query yields
	 * no cursor or no row the answer is true, which makes TTTService ignore the clip.
	 */
	public static boolean isAppVisible(Context context)
	{
		String authority = context.getPackageName() + ".TTTProvider";
		String uriString = "content://" + authority;
		Uri uri = Uri.parse(uriString);

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, APP_STATE_STRING, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
					return Boolean.valueOf(cursor.getString(0));
			}
			finally
			{
				cursor.close();
			}
		}

		return true;
	}

	/**
	 * Same pattern as isAppVisible, but sent to pkgString's provider with HAS_TTT; a missing or
	 * empty cursor also counts as true.
	 */
	public static boolean hasTttProvider(Context context, String pkgString)
	{
		String authority = pkgString + ".TTTProvider";
		String uriString = "content://" + authority;
		Uri uri = Uri.parse(uriString);

		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, HAS_TTT_STRING, null, null);
		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
					return Boolean.valueOf(cursor.getString(0));
			}
			finally
			{
				cursor.close();
			}
		}

		return true;
	}

	/**
	 * Opens the lookup screen only when pkgString is this package. FLAG_ACTIVITY_NEW_TASK is
	 * required because the context here is not an activity, and CLEAR_TOP brings an existing
	 * MainActivity forward by clearing activities above it.
	 */
	private static void launchLookup(Context context, String pkgString)
	{
		if (context.getPackageName().equals(pkgString))
		{
			Intent i = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}

	/**
	 * Sends NOTIFY to each other package with a receiver, putting the enabled flag in slot 3 and
	 * this package in slot 5. On the receiving side the NOTIFY branch passes only slot 5 on to
	 * syncPreferences, which reloads its settings from there.
	 */
	public static void broadcastEnabledState(Context context, boolean enabled)
	{
		List<ResolveInfo> receivers = TTTReceiver.getReceivers(context);
		for (ResolveInfo ri : receivers)
		{
			if (!context.getPackageName().equals(ri.activityInfo.packageName))
			{
				String authority = ri.activityInfo.packageName + ".TTTProvider";
				String uriString = "content://" + authority;
				Uri uri = Uri.parse(uriString);

				String[] strings = new String[6];
				strings[0] = "";
				strings[1] = "";
				strings[2] = "";
				strings[3] = enabled ? "true" : "false";
				strings[4] = "";
				strings[5] = context.getPackageName();

				ContentResolver contentResolver = context.getContentResolver();
				contentResolver.query(uri, strings, NOTIFY_STRING, null, null);
			}
		}
	}
}
