package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts and stops TTTService by sending it its actions. The service runs while tap-to-translate
 * is enabled and this app is the chosen dictionary, the same test the service makes on each clip.
 */
public class TapToTranslateService
{
	private static final String ACTION_START = "com.fenlerel.msdict.intent.action.TTT_START";
	private static final String ACTION_SHOW = "com.fenlerel.msdict.intent.action.TTT_SHOW";
	private static final String ACTION_HIDE = "com.fenlerel.msdict.intent.action.TTT_HIDE";

	public static boolean isActive(Context context)
	{
		// getInstance may still return null after initialize; that counts as inactive.
		TapToTranslateSettings.initialize(context);
		TapToTranslateSettings settings = TapToTranslateSettings.getInstance();
		return settings != null && settings.isLegacyEnabled() && context.getPackageName().equals(settings.getPackageName());
	}

	public static void start(Context context)
	{
		if (isActive(context))
		{
			Intent intent = createIntent(context, ACTION_START);
			// From Android O, a service started this way must be started as a foreground service.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				context.startForegroundService(intent);
			else
				context.startService(intent);
		}
	}

	public static void update(Context context)
	{
		if (isActive(context))
			start(context);
		else
			stop(context);
	}

	public static void stop(Context context)
	{
		// The same explicit intent names the service, so stopping works whether or not the
		// settings still call for it.
		context.stopService(createIntent(context, ACTION_START));
	}

	public static void show(Context context)
	{
		// show and hide do nothing while the service is not meant to run.
		if (isActive(context))
			context.startService(createIntent(context, ACTION_SHOW));
	}

	public static void hide(Context context)
	{
		if (isActive(context))
			context.startService(createIntent(context, ACTION_HIDE));
	}

	// The service answers these actions in its manifest entry; the package makes the intent explicit.
	private static Intent createIntent(Context context, String action)
	{
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
