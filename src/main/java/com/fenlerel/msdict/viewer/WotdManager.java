package com.fenlerel.msdict.viewer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.notifications.NotificatorJobService;
import com.fenlerel.msdict.viewer.wotd.WordDaySettings;

/**
 * Takes a new word-of-the-day time from Settings: the pending word-of-the-day notification is
 * cancelled, and while the word of the day is on, it is scheduled again for the new time.
 */
public class WotdManager
{
    private final Context context;

    /**
     * Only the application context is kept, so no activity is held by the manager.
     */
    private WotdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** It holds nothing but the application context, so each call makes its own. */
    public static WotdManager getInstance(Context context) {
        return new WotdManager(context);
    }

    /** Settings calls this before it stores the value, so the value is stored here first. */
    public void setTime(String time) {
        // commit rather than apply, so the new time is written before the notification is
        // scheduled again below.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(WordDaySettings.KEY_TIME, time).commit();

        // Cancelled first, so the alarm or job for the old time cannot fire as well.
        cancel();
        // Forget the day it was planned for, so the new time can still be today's.
        context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE).edit()
                .remove(Notificator.PromoType.WOTD.toString() + "-scheduled-for").commit();

        // While the word of the day is off, the notification stays cancelled.
        if (WordDaySettings.getInstance(context).isEnabled())
            Notificator.initNotifications(context);
    }

    private void cancel() {
        // Below Android O the notification is an AlarmManager alarm; from O on it is a scheduled
        // job.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The same action, receiver and request code (1) as Notificator's word-of-the-day alarm.
            Intent intent = new Intent(context, Notificator.class);
            intent.setAction(Notificator.PromoType.WOTD.toString());
            // cancel finds the alarm only if action, receiver and request code match; the flag
            // plays no part in that matching.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        }
        else
            NotificatorJobService.cancel(context, Notificator.PromoType.WOTD);
    }
}
