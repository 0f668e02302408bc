/*
 * Fills a list preference with the apps that TTTReceiver.getReceivers reports, showing each app's
 * label and storing its package name as the value, and adds a neutral button that passes control
 * to a listener set from outside. The entries are rebuilt every time the dialog opens, so apps
 * installed or removed since the last opening appear or drop out.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;

import java.util.List;

/**
 * Choice of the dictionary app that translates copied text: one entry for each installed app
 * with tap-to-translate (its label; the value is its package), and a button for more
 * dictionaries.
 */
public class DictChoiceListPreference extends ListPreference {

    public interface MoreDictionariesListener {
        void onMoreDictionaries();
    }

    private MoreDictionariesListener moreDictionariesListener;

    public DictChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMoreDictionariesListener(MoreDictionariesListener listener) {
        moreDictionariesListener = listener;
    }

    private void loadEntries() {
        PackageManager pm = getContext().getPackageManager();
        List<ResolveInfo> receivers = TTTReceiver.getReceivers(getContext());
        // With no receivers, both arrays are empty and the dialog lists no apps, though the
        // neutral button is still there.
        CharSequence[] entries = new CharSequence[receivers.size()];
        CharSequence[] values = new CharSequence[receivers.size()];
        for (int i = 0; i < receivers.size(); i++) {
            ResolveInfo ri = receivers.get(i);
            entries[i] = ri.activityInfo.applicationInfo.loadLabel(pm);
            values[i] = ri.activityInfo.packageName;
        }
        setEntries(entries);
        setEntryValues(values);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The entries are loaded before the superclass call because the superclass puts the
        // current entries into the builder; done after it, the dialog would show the previous
        // list.
        loadEntries();
        super.onPrepareDialogBuilder(builder);

        builder.setNeutralButton(R.string.more_dictionaries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener set, the button only closes the dialog.
                if (moreDictionariesListener != null)
                    moreDictionariesListener.onMoreDictionaries();
            }
        });
    }
}
