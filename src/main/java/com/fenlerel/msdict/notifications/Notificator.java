/*
 * Schedules and shows daily notifications for the word of the day, a calendar-dated bulk
 * promotion, a periodic personal promotion and trial reminders. initNotifications and every
 * handled alarm end in rescheduleAll. For each type, rescheduleAll asks shouldShowForType whether
 * today or tomorrow is due and sets one alarm, through AlarmManager below Android O or
 * NotificatorJobService from O on. When an alarm fires, onReceive loads the remote config, then
 * handleAction shows the notification for the intent's action and schedules the next one, so each
 * delivery sets up the following. The last scheduling date and last display date per type are kept
 * as year-month-day strings with a zero-based month in the "preference-notifications" preferences.
 * scheduleIfDue reads them to avoid scheduling a day twice and to decide whether a missed
 * notification is caught up.
 */
package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.config.ConfigListener;
import com.fenlerel.msdict.engine.index.query.ArticleQuery;
import com.fenlerel.msdict.license.TrialManager;
import com.fenlerel.msdict.util.AppAcceptance;
import com.fenlerel.msdict.util.AppStates;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.dictionary.DeviceUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.article.ArticleListener;
import com.fenlerel.msdict.viewer.article.ArticleItem;
import com.fenlerel.msdict.viewer.article.WordDayLoader;
import com.fenlerel.msdict.viewer.wotd.WordDaySettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Notificator extends BroadcastReceiver
{
    /**
     * Builds the bulk promotion notification off the calling thread. run downloads the promo image
     * and attaches it as a big picture when the download succeeds. It then posts the notification
     * through handler, so the notification is posted with or without the picture.
     */
    private class ImageNotifier extends Thread
    {
        /**
         * Shared with showNotification, which has already set title, text, icons and content
         * intent; attachBigPicture only adds style and priority.
         */
        private NotificationCompat.Builder builder;
        /**
         * Shown under the expanded picture; it is the same text as the collapsed content.
         */
        private CharSequence summary;
        private Context context;
        /**
         * Created in the constructor, so it is bound to the looper of the thread that constructs
         * the notifier, and the final notify runs there instead of on the download thread.
         */
        private Handler handler;

        private ImageNotifier(Context context, NotificationCompat.Builder builder,
                              CharSequence summary) {
            this.context = context;
            this.builder = builder;
            this.summary = summary;
            this.handler = new Handler();
        }

        /**
         * The URL is parsed only to reject malformed addresses; the download itself takes the
         * string. The bitmap is requested no larger than 400 by 256 dp converted to pixels. If the
         * configured URL is empty or malformed, or the download returns null, the builder is left
         * unchanged.
         */
        private void attachBigPicture(NotificationCompat.Builder builder, CharSequence summary) {
            String url = AppConfig.getBulkPromoImageUrl();

            if (!TextUtils.isEmpty(url)) {
                URL imageUrl = null;
                try {
                    imageUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                if (imageUrl != null) {
                    NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                    final float maxImageWidth = DisplayUtils.dpToPx(400);
                    final float maxImageHeight = DisplayUtils.dpToPx(64 * 4);

                    Bitmap bm = AppAcceptance.downloadBitmap(url, (int)maxImageWidth, (int)maxImageHeight);
                    if (bm != null) {
                        style.bigPicture(bm);
                        style.setSummaryText(summary);
                        builder.setStyle(style);
                        // Maximum priority goes with the picture only; without an image the
                        // priority stays at the builder's default.
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    }
                }
            }
        }

        @Override
        public void run() {
            attachBigPicture(builder, summary);
            // Posting through handler moves the notify call off the download thread. Id 2 without
            // a tag is the bulk notification's slot, which is separate from the tagged slots the
            // other types use.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager)context.
                            getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(2, builder.build());
                }
            });
        }
    }

    /**
     * Channel ids are "channel_" plus the enum constant name, e.g. Bulk gives "channel_Bulk";
     * channelIdForType builds the same strings from the numeric types.
     */
    public static String channelIdForPromo(PromoType type) {
        return "channel_" + type.toString();
    }

    /**
     * Converts the configured promo date, written with a one-based month, into a day count since
     * the epoch that isPromoDay compares with its day argument; a malformed date gives 0.
     */
    private static int currentDayNumber() {
        String ds = AppConfig.getPromoDate();
        return parseDayNumber(ds, false);
    }

    /**
     * Turns a day count relative to install into an absolute day number by adding TrialManager's
     * install day, e.g. day 5 after an install day N gives N+5. Returns -1 when TrialManager still
     * has no instance after init.
     */
    private static int currentDayOffset(Context context, int installDay) {

        TrialManager.init(context);

        TrialManager tm = TrialManager.getInstance();
        return tm != null ? (installDay + tm.getInstallDay()) : -1;
    }

    /**
     * Produces the string isTrialPostponedTo reads back. The day count times the milliseconds per
     * day, computed in long because milliSecondsInDay is long, is read as a local Calendar and
     * formatted by formatDate, so the month in the result is zero-based.
     */
    private static String dayToDateString(int day) {
        long milliSecondsInDay = 24 * 60 * 60 * 1000;
        long dayStartMillisec = day * milliSecondsInDay;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStartMillisec);
        return formatDate(c);
    }

    /**
     * Writes year, Calendar.MONTH and day without padding, so the month is zero-based: the fifth
     * day of the first month formats as the year followed by "-0-5". wasScheduledFor,
     * wasReceivedOn and isTrialPostponedTo all read it that way. A null calendar gives null.
     */
    private static String formatDate(Calendar c) {
        return c != null ? c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-"
                + c.get(Calendar.DAY_OF_MONTH) : null;
    }

    /**
     * The display name comes from titleForType and the importance from channelImportance, so the
     * Bulk channel is the only high-importance one built here.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel buildChannel(PromoType promoType) {
        String id = channelIdForPromo(promoType);
        CharSequence name = titleForType(promoType);
        int importance = channelImportance(promoType);

        return new NotificationChannel(id, name, importance);
    }

    /**
     * Bulk is the only type given IMPORTANCE_HIGH; every other type gets IMPORTANCE_DEFAULT.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static int channelImportance(PromoType promoType) {
        return promoType.equals(PromoType.Bulk) ? NotificationManager.IMPORTANCE_HIGH :
                NotificationManager.IMPORTANCE_DEFAULT;
    }

    /**
     * Maps the numbers used as alarm request codes and notification ids in rescheduleAll and
     * showNotification (1 word of the day, 2 bulk, 4 trial, 5 personal, 6 TTT) to the ids
     * channelIdForPromo builds. Any other number falls through and returns the bare prefix
     * "channel_".
     */
    public static String channelIdForType(int type) {
        String base = "channel_";

        switch (type) {
            case 1: base += PromoType.WOTD.toString(); break;
            case 2: base += PromoType.Bulk.toString(); break;
            case 4: base += PromoType.Trial.toString(); break;
            case 5: base += PromoType.Personal.toString(); break;
            case 6: base += PromoType.TTT.toString(); break;
        }

        return base;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            List<NotificationChannel> channels = new ArrayList<>();

            NotificationChannel wotd = buildChannel(PromoType.WOTD);
            NotificationChannel bulk = buildChannel(PromoType.Bulk);
            NotificationChannel personal = buildChannel(PromoType.Personal);
            NotificationChannel trial = buildChannel(PromoType.Trial);
            NotificationChannel download = createDownloadChannel();

            channels.add(wotd);
            channels.add(bulk);
            channels.add(personal);
            channels.add(trial);
            channels.add(download);


            notificationManager.createNotificationChannels(channels);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createDownloadChannel() {
        CharSequence name = "Download Database";
        String id = "channel_download";
        NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.
                IMPORTANCE_LOW);
        channel.setSound(null, null);
        return channel;
    }

    /**
     * scheduleIfDue uses this to choose between setting today's alarm and either catching up or
     * moving on to tomorrow.
     */
    private static boolean isBeforeTriggerTime(Context context, PromoType type) {
        long time = todayTriggerTime(context, type);
        return System.currentTimeMillis() < time;
    }

    /**
     * installDay is a count of days since install; the promo-day check converts it to an absolute
     * day with currentDayOffset. With an interval of 7 the promo is due on days 7, 14, 21 and so
     * on. It is never due on day 0, for a registered app, or on the bulk promotion day, which
     * takes precedence.
     */
    public static boolean isPersonalPromoDue(Context context, int installDay) {
        boolean isPromoDay = isPromoDay(context, currentDayOffset(context, installDay));

        int triggerDay;
        try {
            triggerDay = AppConfig.getPersonalPromoInterval();
        }
        catch (Exception ex) {
            Log.e("Notificator", "Error parsing personal promo interval");
            triggerDay = 7;
        }

        return AppConfig.isPersonalPromoEnabled() && !MSDictApp.isRegistered(context) &&
                installDay != 0 && installDay % triggerDay == 0 && !isPromoDay;
    }

    /**
     * On the bulk promo day only a config type of "promo" counts. Other days fall back to the
     * personal schedule, using TrialManager's days used, and give false when TrialManager has no
     * instance.
     */
    public static boolean isPromoActive(Context context) {
        if (isPromoDay(context, TrialManager.today())) {
            String promo = AppConfig.getPromoType();
            return "promo".equals(promo);
        }
        else {
            TrialManager tm = TrialManager.getInstance();
            if (tm != null) {
                return isPersonalPromoDue(context, tm.getDaysUsed());
            }
            else {
                return false;
            }
        }
    }

    /**
     * The installDay argument is compared directly with the configured promo date as a day count
     * since the epoch. Callers therefore pass an absolute day number, such as TrialManager.today()
     * or the result of currentDayOffset.
     */
    public static boolean isPromoDay(Context context, int installDay) {
        String promo = AppConfig.getPromoType();
        String major = AppConfig.getPromoProductId();

        boolean allow = promo != null && promo.equals("promo");

        boolean major1 = !TextUtils.isEmpty(major);
        // A "promo" type promotion is allowed only together with a product id
        allow = !allow || major1;

        int day = currentDayNumber();
        boolean isPromo = AppConfig.isPromoEnabled();

        return isPromo && !MSDictApp.isRegistered(context) && (installDay == day) && allow;
    }

    /**
     * installDay is days since install, and curDay is the same day as an absolute number for the
     * promo check and the postponement record. A reminder is possible only when the dictionary
     * needs the network and there is no billing connection (WordNet) or no registration (other
     * apps).
     */
    private static boolean isTrialDue(Context context, int installDay) {
        int curDay = currentDayOffset(context, installDay);

        boolean needsNetwork = DictionaryManager.getInstance(context).needsNetwork();
        // For example, with getMaxResults() of 30, day 27 gives 3 and the reminder is due. The
        // values 0, 3 and 27 checked below are the same bounds showTrialNotifications applies to
        // days left.
        int result = (DictionaryManager.getInstance(context).getMaxResults() - installDay);
        boolean wn = MSDictApp.isWordNet(context);
        boolean ret = false;
        if ((wn ? (needsNetwork && !Billing.isConnected(context)) :
                (needsNetwork && !MSDictApp.isRegistered(context))))
        {
            if (result == 0 || result == 3 || result == 27 || isTrialPostponedTo(context, curDay)) {
                ret = true;

                boolean promoDay = isPromoDay(context, curDay);
                boolean personalDue = isPersonalPromoDue(context, installDay);
                // A promotion on the same day wins: the reminder is suppressed and recorded for
                // tomorrow. isTrialPostponedTo then makes it due on that day even though the
                // 0/3/27 check no longer matches. If a promotion clashes again, it moves on
                // another day.
                if (promoDay || personalDue)
                {
                    ret = false;
                    postponeTrial(context, curDay + 1);
                }
            }
        }

        return ret;
    }

    /**
     * The word of the day needs at least one dictionary and is skipped on day 0, the install day
     * itself.
     */
    private static boolean isWordOfDayDue(Context context, int installDay) {
        return DictionaryManager.getInstance(context).hasDictionaries() && installDay != 0;
    }

    /**
     * Only one postponed date is kept, and a later call overwrites it. commit writes
     * synchronously, so the next isTrialPostponedTo already sees the value.
     */
    private static void postponeTrial(Context context, int curDay) {
        SharedPreferences prefs =
                context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String today = dayToDateString(curDay);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putString("postpone-trial-for", today);
        ed.commit();
    }

    /**
     * Returns whole days since the epoch for a year-month-day string, or 0 when the string doesn't
     * split into exactly three parts or a part isn't a number. zeroBasedMonth is true for strings
     * written by formatDate and false for the configured promo date. A month part of 3 therefore
     * becomes Calendar.MONTH 3 or 2 respectively.
     */
    private static int parseDayNumber(String date, boolean zeroBasedMonth) {
        int result = 0;
        String[] parts = date.split("-");

        if (parts.length == 3) {
            try {
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int day = Integer.parseInt(parts[2]);
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                if (zeroBasedMonth) {
                    c.set(Calendar.MONTH, month);
                }
                else
                    c.set(Calendar.MONTH, month - 1);
                c.set(Calendar.DAY_OF_MONTH, day);
                // Setting local noon before dividing by a day's milliseconds makes the UTC-based
                // division land on the local date for time zones from UTC-11 to UTC+12; minutes
                // and seconds stay as they are now.
                c.set(Calendar.HOUR_OF_DAY, 12);
                result = (int)(c.getTimeInMillis() / (24 * 60 * 60 * 1000L));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Trial notifications are shown only when the app is ready or
     * MainActivity.allDictionariesLocked is true, and then only if the first dictionary reports
     * loaded; otherwise the trial alarm passes without a notification.
     */
    private void checkTrialAndNotify(Context context) {
        if (AppStates.isReady(context) || MainActivity.allDictionariesLocked(context)) {
            DictionaryManager.getInstance(context).selectFirstDictionary();
            if (DictionaryManager.getInstance(context).isLoaded())
                showTrialNotifications(context);
        }
    }

    /**
     * Nothing is written when context or c is null or the key is empty; commit makes the write
     * synchronous before scheduling continues.
     */
    private static void saveDate(Context context, Calendar c, String key) {
        if (context != null && c != null && !TextUtils.isEmpty(key)) {
            String today = formatDate(c);

            SharedPreferences prefs = context.getSharedPreferences("preference-notifications",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefs.edit();

            ed.putString(key, today);
            ed.commit();
        }
    }

    /**
     * Due check used by scheduleIfDue and showPersonalPromo. The meaning of day depends on the
     * type: Bulk expects an absolute day number, the others days since install. None is always
     * due, while Ad and TTT have no case and are never due.
     */
    public static boolean shouldShowForType(Context context, int day, PromoType type) {
        boolean result = false;

        switch (type) {
            case Trial: result = isTrialDue(context, day); break;
            case WOTD: result = isWordOfDayDue(context, day); break;
            case Bulk: result = isPromoDay(context, day); break;
            case Personal: result = isPersonalPromoDue(context, day); break;
            case None: result = true; break;
        }

        return result;
    }

    /**
     * Bulk, Personal and Trial fire at 10:00 on the current day, the word of the day at the time
     * set in Settings, all other types at 8:00; seconds are left as they are now.
     */
    private static long todayTriggerTime(Context context, PromoType promo) {
        // The result can already lie in the past; isBeforeTriggerTime and scheduleIfDue decide
        // what happens then.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        switch (promo) {
            case None: calendar.set(Calendar.HOUR_OF_DAY, 8); break;
            case Bulk:
            case Personal:
            case Trial: calendar.set(Calendar.HOUR_OF_DAY, 10); break;
            case WOTD: calendar.set(Calendar.HOUR_OF_DAY, WordDaySettings.getInstance(context).getHour());
                calendar.set(Calendar.MINUTE, WordDaySettings.getInstance(context).getMinute()); break;
            default: calendar.set(Calendar.HOUR_OF_DAY, 8); break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Same hours as todayTriggerTime, one day later; adding to DAY_OF_MONTH rolls over into the
     * next month or year.
     */
    private static long tomorrowTriggerTime(Context context, PromoType promo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MINUTE, 0);
        switch (promo) {
            case None: calendar.set(Calendar.HOUR_OF_DAY, 8); break;
            case Bulk:
            case Personal:
            case Trial: calendar.set(Calendar.HOUR_OF_DAY, 10); break;
            case WOTD: calendar.set(Calendar.HOUR_OF_DAY, WordDaySettings.getInstance(context).getHour());
                calendar.set(Calendar.MINUTE, WordDaySettings.getInstance(context).getMinute()); break;
            default: calendar.set(Calendar.HOUR_OF_DAY, 8); break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Runs after the config load. The action names the PromoType whose alarm fired, and
     * INSTALL_DAY carries the install day given to scheduleAlarm, or 0 if absent. Unknown actions
     * return without rescheduling, while None passes the check and only reschedules.
     */
    private void handleAction(Context context, Intent intent) {
        String action = intent.getAction();
        int installDay = intent.getIntExtra("INSTALL_DAY", 0);

        if (isUnknownAction(action))
            return;

        if (action.equals(PromoType.Bulk.toString())) {
            showBulkPromo(context);
        }
        else if (action.equals(PromoType.Trial.toString())) {
            refreshTrialState(context);
        }
        else if (action.equals(PromoType.Personal.toString())) {
            showPersonalPromo(context);
        }
        else if (action.equals(PromoType.WOTD.toString())) {
            // A failure in the word of the day is caught, so the reschedule below still runs.
            try {
                showWordOfDay(context);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Every handled alarm reschedules all types. Below Android O the alarms from scheduleAlarm
        // fire once, so this call keeps the daily chain going.
        rescheduleAll(context, installDay);
    }

    /**
     * A null action counts as unknown because equals(null) is false, which keeps the action.equals
     * calls in handleAction from throwing. Ad and TTT are also unknown.
     */
    private boolean isUnknownAction(String action) {
        return !PromoType.Bulk.toString().equals(action) &&
                !PromoType.Trial.toString().equals(action) &&
                !PromoType.Personal.toString().equals(action) &&
                !PromoType.WOTD.toString().equals(action) &&
                !PromoType.None.toString().equals(action);
    }

    /**
     * Parses the stored postponement with a zero-based month, matching how postponeTrial writes
     * it, and compares it with curDay as absolute day numbers. No record means not postponed.
     */
    private static boolean isTrialPostponedTo(Context context, int curDay) {
        SharedPreferences prefs =
                context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String postponedDateStr = prefs.getString("postpone-trial-for", "");

        if (!TextUtils.isEmpty(postponedDateStr)) {
            int postponeFor = parseDayNumber(postponedDateStr, true);
            return postponeFor == curDay;
        }
        else
            return false;
    }

    /**
     * Each type passes its last-received key and the request code that also serves as its
     * notification id and channelIdForType number. Channels are created first, so any notification
     * shown later on Android O has its channel.
     */
    private static void rescheduleAll(Context context, int installDay) {
        MSDictApp.updateTapToTranslateState(context);

        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannels(context);
        }

        scheduleIfDue(context, installDay, PromoType.WOTD,  "last-wotd-received-on", 1);
        scheduleIfDue(context, installDay, PromoType.Bulk, "last-bulk-received-on", 2);
        scheduleIfDue(context, installDay, PromoType.Trial,   "last-trial-received-on", 4);
        scheduleIfDue(context, installDay, PromoType.Personal, "last-personal-received-on",
                5);

        // The None alarm only keeps the receiver waking daily and is set only while the dictionary
        // manager has no dictionaries.
        if (!DictionaryManager.getInstance(context).hasDictionaries())
            scheduleIfDue(context, installDay, PromoType.None, null, -1);
    }

    /**
     * Records the alarm's own date as the type's scheduled-for date, then sets the alarm. Below
     * Android O it is a broadcast back to this receiver whose action is the type name; from
     * Android O on it is a job through NotificatorJobService.
     */
    private static void scheduleAlarm(Context context, int installDay, long time, PromoType type,
                                      int requestCode) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        saveScheduledFor(context, c, type);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intentReceiver = new Intent(context, Notificator.class);
            intentReceiver.setAction(type.toString());
            intentReceiver.putExtra("INSTALL_DAY", installDay);
            intentReceiver.putExtra("not_used_request_code", requestCode);
            // Each type has its own request code, so the pending intents stay separate;
            // FLAG_UPDATE_CURRENT and the cancel below replace only that type's earlier alarm.
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, requestCode, intentReceiver,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // RTC does not wake the device, so delivery waits until the device is awake. From
                // KitKat on, set is inexact, so setExact is used there.
                alarmManager.setExact(AlarmManager.RTC, time, pendingIntent);
            }
            else
                alarmManager.set(AlarmManager.RTC, time, pendingIntent);
        }
        else
            NotificatorJobService.schedule(context, installDay, time, type);
    }

    /**
     * The key is the type name plus "-scheduled-for", e.g. "WOTD-scheduled-for".
     */
    private static void saveScheduledFor(Context context, Calendar c, PromoType type) {
        if (context != null && c != null && type != null) {
            String key = type.toString();
            String postfix = "-scheduled-for";
            key += postfix;
            saveDate(context, c, key);
        }
    }

    /**
     * True when the stored scheduled-for date for the type equals the date of c. An empty or
     * unparsable value gives false, so the type is treated as not yet scheduled.
     */
    private static boolean wasScheduledFor(Context context, Calendar c, PromoType type) {
        boolean result = false;

        if (context != null && type != null) {
            String key = type.toString();
            String postfix = "-scheduled-for";
            key += postfix;

            SharedPreferences prefs =
                    context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
            String prevDateStr = prefs.getString(key, "");

            result = false;
            if (!TextUtils.isEmpty(prevDateStr)) {
                String[] parts = prevDateStr.split("-");
                try {
                    int year = Integer.parseInt(parts[0]);
                    int month = Integer.parseInt(parts[1]);
                    int day = Integer.parseInt(parts[2]);
                    result = (year == c.get(Calendar.YEAR)) &&
                            (month == c.get(Calendar.MONTH)) &&
                            (day == c.get(Calendar.DAY_OF_MONTH));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                catch (IndexOutOfBoundsException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reports whether the notification stored under key was shown on currentDate. A null key, a
     * null context or a stored value that doesn't parse all count as received. With no record yet,
     * only the ad and bulk keys count as not received. For other types, a first run past the
     * trigger time therefore moves on to tomorrow instead of catching up.
     */
    private static boolean wasReceivedOn(Context context, Calendar currentDate, String key) {
        if (context != null && key != null) {
            boolean res = false;
            SharedPreferences prefs =
                    context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
            String prevDateStr = prefs.getString(key, "");

            if (!TextUtils.isEmpty(prevDateStr)) {
                String[] parts = prevDateStr.split("-");
                try {
                    int year = Integer.parseInt(parts[0]);
                    int month = Integer.parseInt(parts[1]);
                    int day = Integer.parseInt(parts[2]);
                    res = (year == currentDate.get(Calendar.YEAR)) &&
                            (month == currentDate.get(Calendar.MONTH)) &&
                            (day == currentDate.get(Calendar.DAY_OF_MONTH));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                    res = true;
                }
                catch (IndexOutOfBoundsException ioex) {
                    ioex.printStackTrace();
                    res = true;
                }
            }
            else {
                if (key.equals("last-ad-received-on") || key.equals("last-bulk-received-on"))
                    res = false;
                else
                    res = true;
            }
            return res;
        }

        return true;
    }

    /**
     * Sets at most one alarm for the type. If it is due today and not yet scheduled for today, it
     * fires at the trigger time if that is still ahead. Past it, the alarm is 30 minutes from now
     * if today's notification wasn't received, otherwise tomorrow's trigger time if due then. A
     * word of the day set for 9:00, checked at 11:00 after yesterday's word, gets 11:30.
     */
    private static void scheduleIfDue(Context context, int installDay, PromoType type,
                                      String storeKey, int requestCode) {
        int curDay = TrialManager.today();
        // The bulk promo is bound to a calendar day, the others to the days since install
        if (type != PromoType.Bulk)
            curDay = curDay - installDay;
        int nextDay = curDay + 1;

        long time = -1;
        if (shouldShowForType(context, curDay, type) &&
                !wasScheduledFor(context, Calendar.getInstance(), type)) {
            if (isBeforeTriggerTime(context, type))
                time = todayTriggerTime(context, type);
            else if (!wasReceivedOn(context, Calendar.getInstance(), storeKey)) {
                final long delay = 30 * 60 * 1000;
                time = Calendar.getInstance().getTimeInMillis() + delay;
            }
            else {
                if (shouldShowForType(context, nextDay, type))
                    time = tomorrowTriggerTime(context, type);
            }
        }
        else {
            // Reached when today isn't due or was already scheduled, e.g. the rerun after today's
            // alarm fired; no alarm is set if tomorrow isn't due either.
            if (shouldShowForType(context, nextDay, type))
                time = tomorrowTriggerTime(context, type);
        }

        if (time != -1){
            scheduleAlarm(context, installDay, time, type, requestCode);
        }
    }

    /**
     * The trial state is refreshed only for a WordNet app without a billing connection, or for an
     * app that is neither registered nor subscribed.
     */
    private void refreshTrialState(final Context context) {
        if ((MSDictApp.isWordNet(context) && !Billing.isConnected(context)) ||
                (!MSDictApp.isRegistered(context) && !MSDictApp.isSubscribed(context)))
        {
            checkTrialAndNotify(context);
        }
    }

    /**
     * Shown only while the app is neither registered nor subscribed. The config text is made bold
     * through Html, and the received date is saved at once, so scheduleIfDue doesn't catch up
     * again today.
     */
    private void showBulkPromo(final Context context) {
        if (!MSDictApp.isRegistered(context) && !MSDictApp.isSubscribed(context)) {
            CharSequence content = Html.fromHtml("<b>" + AppConfig.getBulkPromoText() + "</b>");
            showNotification(context, AppConfig.getBulkPromoTitle(), content,
                    "com.fenlerel.msdict.intent.action.BULK_PROMO", 2);
            saveDate(context, Calendar.getInstance(), "last-bulk-received-on");
        }
    }

    /**
     * The personal promotion gives way to the bulk one: on the bulk promo day, using today's
     * absolute day number, nothing is shown and no received date is saved.
     */
    private void showPersonalPromo(final Context context) {
        if (!MSDictApp.isRegistered(context) && !MSDictApp.isSubscribed(context)) {
            int installDay = TrialManager.today();
            boolean enterpriseDue = Notificator.shouldShowForType(context, installDay, PromoType.Bulk);

            if (!enterpriseDue) {
                CharSequence content = Html.fromHtml("<b>" + AppConfig.getPersonalPromoText() + "</b>");
                showNotification(context, AppConfig.getPersonalPromoTitle(), content,
                        "com.fenlerel.msdict.intent.action.PERSONAL_PROMO", 5);
                saveDate(context, Calendar.getInstance(), "last-personal-received-on");
            }
            else
                PromoType.Personal.toString();
        }
        else
            PromoType.Personal.toString();
    }

    /**
     * The bulk promotion opens BulkNotificationActivity when a bulk page is configured; every
     * other case opens MainActivity, and the intent carries the action. All pending intents use
     * request code 0 but differ by action, so each type keeps its own. type selects the channel
     * and is the notification id.
     */
    private void showNotification(final Context context, CharSequence title, CharSequence content,
                                  String intentAction, int type) {
        Intent intent;
        Class<?> activityClass = MainActivity.class;
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(intentAction)
                && !TextUtils.isEmpty(AppConfig.getBulkPromoPage()))
            activityClass = BulkNotificationActivity.class;

        intent = new Intent(context, activityClass);
        intent.setAction(intentAction);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = channelIdForType(type);
        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(context, channelId);
        }
        else
            builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(pendingIntent);

        // The bulk notification is posted by ImageNotifier after its download, so it appears after
        // this call returns. Other notifications are tagged with the action, so a new one of the
        // same type replaces the old.
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(intentAction)) {
            ImageNotifier notifier = new ImageNotifier(context, builder, content);
            notifier.start();
        }
        else
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .notify(intentAction, type, builder.build());
    }

    /**
     * notification-state in the default preferences records the last trial stage shown (0 to 3),
     * so each stage appears at most once. The days-left ranges 27 to 4, 3 to 1, and 0 or less
     * don't overlap, so one call shows at most one notification. Stages can be skipped: with 2
     * days left and state 0, the second shows and state becomes 2.
     */
    private void showTrialNotifications(final Context context) {
        DictionaryManager mgr = DictionaryManager.getInstance(context);
        DeviceUtils util = DeviceUtils.getInstance(context);
        TrialManager.init(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        int state = sp.getInt("notification-state", 0);
        int daysLeft = util.getTrialDaysLeft();
        if (!(MSDictApp.isWordNet(context) ? Billing.isConnected(context) : (
                MSDictApp.isRegistered(context) || MSDictApp.isSubscribed(context)))) {

            if (daysLeft <= 27 && daysLeft > 3 && state == 0) {
                showNotification(context, context.getString(R.string.msg_trial_notification1_title),
                        context.getString(R.string.msg_trial_notification1_text),
                        "com.fenlerel.msdict.intent.action.BUY", 4);
                state = 1;
            }

            // The last-days reminder also needs getMaxResults() above 1.
            if (daysLeft <= 3 && daysLeft > 0 && state < 2 && mgr.getMaxResults() > 1) {
                showNotification(context, String.format(context.getString(R.string.msg_trial_notification2_title), daysLeft),
                        context.getString(R.string.msg_trial_notification2_text),
                        "com.fenlerel.msdict.intent.action.BUY", 4);
                state = 2;
            }

            if (daysLeft <= 0 && state < 3) {
                showNotification(context, context.getString(R.string.msg_trial_notification3_title),
                        context.getString(R.string.msg_trial_notification3_text),
                        "com.fenlerel.msdict.intent.action.BUY", 4);
                state = 3;
            }

            // The received date and the state are saved whenever the check above lets this block
            // run, even when no stage matched.
            Calendar c = Calendar.getInstance();
            saveDate(context, c, "last-trial-received-on");
            sp.edit().putInt("notification-state", state).apply();
        }
    }

    private void showWordOfDay(final Context context) {
        // The received date is saved before the checks, so the day counts as received even if the
        // word is disabled or the app isn't ready, and scheduleIfDue won't catch it up later.
        saveDate(context, Calendar.getInstance(), "last-wotd-received-on");
        if (context == null)
            return;
        if (!WordDaySettings.getInstance(context).isEnabled())
            return;
        if (!AppStates.isReady(context) && !MainActivity.allDictionariesLocked(context))
            return;

        WordDayLoader.load(new ArticleListener() {
            @Override
            public void onItemChosen(ArticleItem item) {
            }

            @Override
            public void onUrlReady(String link) {
                if (WordDaySettings.getInstance(context).isRemoteSource()) {
                    // The word is the part of the link after the last '='
                    String word = link.substring(link.lastIndexOf('=') + 1);
                    String title = context.getString(R.string.msg_word_day_notification_title);
                    Spanned content = Html.fromHtml("<b>" + word + "</b>");
                    showNotification(context, title, content,
                            "com.fenlerel.msdict.intent.action.WOTD", 1);
                }
                else {
                    ArticleQuery query = ArticleQuery.parse(Uri.parse(link).getQuery());
                    if (query != null) {
                        String word = DictionaryManager.getInstance(context).getHeadwordAt(query.getEntry());
                        String title = context.getString(R.string.msg_word_day_notification_title);
                        Spanned content = Html.fromHtml("<b>" + word + "</b>");
                        showNotification(context, title, content,
                                "com.fenlerel.msdict.intent.action.WOTD", 1);
                    }
                }
            }
        }, context);
    }

    /**
     * Entry point for scheduling outside an alarm. If TrialManager can't be obtained, even after
     * an init whose exceptions are swallowed, scheduling waits for a TrialManager listener and
     * runs in onReady with its install day.
     */
    public static void initNotifications(final Context context) {
        TrialManager tm = TrialManager.getInstance();
        if (tm == null) {
            try {
                TrialManager.init(context);
                tm = TrialManager.getInstance();
            }
            catch (Exception ex) { }
        }

        if (tm != null)
            rescheduleAll(context, tm.getInstallDay());
        else {
            TrialManager.listeners.add(new TrialManager.Listener() {
                @Override
                public void onReady() {
                    TrialManager tm = TrialManager.getInstance();
                    rescheduleAll(context, tm.getInstallDay());
                }
            });
        }
    }

    /**
     * Display names for the channels built in buildChannel; Ad and None get an empty string.
     */
    public static String titleForType(PromoType type) {
        String title = "";

        switch (type) {
            case WOTD: title = "Word"; break;
            case Bulk: title = "Special Promo"; break;
            case Trial: title = "Trial Information"; break;
            case Personal: title = "Promo"; break;
            case TTT: title = "TTT"; break;
        }

        return title;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppConfig.load(new ConfigListener() {
            @Override
            public void onLoaded() {
                Notificator.this.handleAction(context, intent);
            }

            @Override
            public void onFailed() {
                Notificator.this.handleAction(context, intent);
            }
        });
    }

    /**
     * Constant names are used as intent actions, channel id suffixes and preference key prefixes
     * such as "Trial-scheduled-for". Renaming one therefore changes stored keys and stops pending
     * alarms from matching.
     */
    public enum PromoType {
        Trial,
        Personal,
        Bulk,
        Ad,
        WOTD,
        TTT,
        None
    }
}
