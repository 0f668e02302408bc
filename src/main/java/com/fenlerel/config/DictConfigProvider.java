/*
 * Reads the SIMULATED_PURCHASE setting from a settings content provider, but only after confirming
 * that the package serving that authority is signed with the same certificate as this app.
 */
package com.fenlerel.config;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

public class DictConfigProvider {

    static private final Uri settingsUri = Uri.parse("content://com.fenlerel.msdictconfig.SettingsProvider");

    public static boolean isSimulatedPurchase(@NonNull Context context) {

        String settingKey = "SIMULATED_PURCHASE";
        // The result is false when the provider is missing or signed differently, returns no row,
        // or lacks the column.
        String settingValue = "false";
        boolean settingValueBoolean = Boolean.parseBoolean(settingValue);

        Cursor resultSet = querySettings(context);

        // Only the first row is read, and its text is parsed with Boolean.parseBoolean, so any
        // value other than "true", ignoring case, gives false.
        if (resultSet != null &&  resultSet.moveToFirst()) {
            int columnIndex = resultSet.getColumnIndex(settingKey);
            if (columnIndex != -1) {
                settingValueBoolean = Boolean.parseBoolean(resultSet.getString(columnIndex));
            }
        }

        return settingValueBoolean;
        
    }

    private static boolean isProviderSignedLikeApp(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(settingsUri.getAuthority(), 0);
        // Both conditions must hold: an authority with no provider resolves to null, and a
        // different signing certificate fails the match.
        return info != null
                && pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    private static Cursor querySettings(@NonNull Context context) {
        if (!isProviderSignedLikeApp(context)) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        return resolver.query(settingsUri, null, "com.fenlerel.msdictconfig.QUERY_ALL_SETTINGS", null, null);
    }
}
