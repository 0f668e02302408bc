/*
 * Chooses and applies the activity theme from the "theme" entry in default shared preferences.
 * onCreate calls applySavedTheme, which fills in a missing or unsupported preference and passes it
 * to applyTheme. applyTheme turns "auto" into "dark" or the edition default, depending on system
 * night mode, and then picks a style. Static helpers let other code get the dark state, separator
 * color and remapped content colors from any Context.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.util.FeatureChecker;

public class ThemeActivity extends AppCompatActivity
{
	/**
	 * Resolves a theme attribute, following references, and returns its raw data, such as a packed
	 * color.
	 */
	public static int resolveAttrData(Context ctx, int id)
	{
		TypedValue val = new TypedValue();
		ctx.getTheme().resolveAttribute(id, val, true);
		return val.data;
	}
	
	/**
	 * In a dark theme only four colors change: 0xFFFFFF to 0x000000, 0x000000 to 0xFFFFFF,
	 * 0xEEECE1 to 0x535352 and 0x632423 to 0xFA8E8C. Every other listed value maps to itself, and
	 * unlisted colors and all colors in a light theme come back unchanged. Values are compared as
	 * 24-bit RGB, so 0xFF000000 would not match black.
	 */
	public static long remapColor(boolean darkTheme, long color)
	{
		if (darkTheme)
		{
			if (color == 0xD7E3BC)
				color = 0xD7E3BC;
			else if (color == 0xf0f0f0)
				color = 0xf0f0f0;
			else if (color == 0xf2f2f2)
				color = 0xf2f2f2;
			else if (color == 0xfafafa)
				color = 0xfafafa;
			else if (color == 0x95C5D7)
				color = 0x95C5D7;
			else if (color == 0xADD8E6)
				color = 0xADD8E6;
			else if (color == 0xB8CCE4)
				color = 0xB8CCE4;
			else if (color == 0xE0B0FF)
				color = 0xE0B0FF;
			else if (color == 0xEEECE1)
				color = 0x535352;
			else if (color == 0xFFFFFF) // white background -> black
				color = 0x000000;
			else if (color == 0x000000) // black text -> white
				color = 0xFFFFFF;
			else if (color == 0x365F91)
				color = 0x365F91;
			else if (color == 0xcc0000) // red text - > red
				color = 0xcc0000;
			else if (color == 0xff) // blue text -> blue
				color = 0xff;
			else if (color == 0x660000)
				color = 0x660000;
			else if (color == 0x769C3C)
				color = 0x769C3C;
			else if (color == 0x802020)
				color = 0x802020;
			else if (color == 0x804040)
				color = 0x804040;
			else if (color == 0xC0504D)
				color = 0xC0504D;
			else if (color == 0xE36C0A)
				color = 0xE36C0A;
			else if (color == 0xF79646) // orange text -> orange
				color = 0xF79646;
			else if (color == 0xff0000) // red text -> red
				color = 0xff0000;
			else if (color == 0x202020)
				color = 0x202020;
			else if (color == 0x404040)
				color = 0x404040;
			else if (color == 0x5F497A)
				color = 0x5F497A;
			else if (color == 0x632423)
				color = 0xFA8E8C;
			else if (color == 0x800000)
				color = 0x800000;
		}
		return color;
	}
	
	private static boolean isAutoTheme(Context ctx)
	{
		boolean autoTheme = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		// A missing entry gives null, which never equals "auto".
		String theme = prefs.getString("theme", null);
		if ("auto".equals(theme))
			autoTheme = true;
			
		return autoTheme;
	}

	private void applySavedTheme()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String theme = prefs.getString("theme", null);
		
		// On devices without auto-theme support, a dark result (an explicit "dark", or "auto"
		// during night mode) is dropped so that a default is written back below.
		if (!FeatureChecker.supportsAutoTheme(this) && isDarkTheme(this))
			theme = null;
			
		if (theme == null)
		{
			// Without auto support this is the edition default, for example "orange" for an orange
			// edition; otherwise it is "auto". Saving it means later reads, including isDarkTheme
			// in onCreate, see this value.
			theme = getThemePreference(this);
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("theme", theme);
			editor.apply();
		}
		
		applyTheme(theme, false);
	}
	
	private void applyNavigationBarColor(String theme)
	{
		Window window = getWindow();
		// Only the dark theme changes the navigation bar; other themes keep the window's current
		// color.
		if ("dark".equals(theme) && (window != null))
			window.setNavigationBarColor(Color.BLACK);
	}
	
	public static String defaultThemeName(Context ctx)
	{
		// The first matching edition wins; with no match the result stays "blue-light".
		String theme = "blue-light";

		// in this order
		if (MSDictApp.isBlueLightEdition(ctx))
			theme = "blue-light";
		else if (MSDictApp.isBlueDarkEdition(ctx))
			theme = "blue-dark";
		else if (MSDictApp.isOrangeEdition(ctx))
			theme = "orange";
		else if (MSDictApp.isRedEdition(ctx))
			theme = "red";
		else if (MSDictApp.isAltBlueLightEdition(ctx))
			theme = "blue-light";
		else if (MSDictApp.isAltOrangeEdition(ctx))
			theme = "orange";
		else if (MSDictApp.isAltRedEdition(ctx))
			theme = "red";
		
		return theme;
	}
	
	private String resolveThemeName(String name)
	{
		String themeName = name;

		// Auto ignores the passed name: night mode yields "dark" and day mode yields the edition
		// default.
		if (isAutoTheme(this))
		{
			if (isSystemNightMode(this))
				themeName = "dark";
			else
				themeName = defaultThemeName(this);
		}
			
		return themeName;
	}
	
	public static String getThemePreference(Context ctx)
	{
		String theme = defaultThemeName(ctx);
		
		if (FeatureChecker.supportsAutoTheme(ctx))
			theme = "auto";
			
		return theme;
	}
	
	public static boolean isDarkTheme(Context ctx)
	{
		// Either "auto" during system night mode or an explicit "dark" preference counts as dark.
		boolean dark = (isAutoTheme(ctx) && isSystemNightMode(ctx));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

		String theme = prefs.getString("theme", null);
		if ("dark".equals(theme))
			dark = true;
			
		return dark;
	}
	
	public static boolean isSystemNightMode(Context ctx)
	{
		boolean systemNightMode = false;
		
		Configuration configuration = ctx.getResources().getConfiguration();
        int nightModeFlags =
            configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES gives true; NO and undefined leave false.
        if (nightModeFlags != Configuration.UI_MODE_NIGHT_UNDEFINED)
        {
			switch (nightModeFlags) {
			case Configuration.UI_MODE_NIGHT_YES:
				systemNightMode = true;
				break;

			case Configuration.UI_MODE_NIGHT_NO:
				break;

			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				break;
			}
    	}
    	
    	return systemNightMode;
	}
	
	public static int getSeparatorColor(Context context)
	{
		int color = Color.LTGRAY;
		
		if (isDarkTheme(context))
			color = Color.DKGRAY;
		
		return color;
	}
	
	
	public void applyTheme(String theme, boolean recreate)
	{
		theme = resolveThemeName(theme);
		
		applyNavigationBarColor(theme);		
		
		// The name must be non-null, because a string switch on null throws NullPointerException.
		// Unknown names match no case and leave the current theme in place.
		switch (theme)
		{
			case "blue-light":
				setTheme(R.style.Theme_MSDict_BlueLight);
				break;
				
			case "blue-dark":
				setTheme(R.style.Theme_MSDict_BlueDark);
				break;

			case "orange":
				setTheme(R.style.Theme_MSDict_Orange);
				break;
				
			case "red":
				setTheme(R.style.Theme_MSDict_Red);
				break;
				
			case "dark":
				setTheme(R.style.Theme_MSDict_Dark);
				break;
		}
		// recreate restarts the activity so a UI that is already built picks up the new theme;
		// applySavedTheme passes false because no views exist yet.
		if (recreate)
			recreate();		
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		applySavedTheme();
		
		// A dark preference, or auto while the system is in night mode, replaces whatever
		// applySavedTheme set with the dark theme.
		if (isDarkTheme(this))
			setTheme(R.style.Theme_MSDict_Dark);
			
		// The theme must be set before super.onCreate so the style applies when the window and
		// views are created.
		super.onCreate(savedInstanceState);
	}
}
