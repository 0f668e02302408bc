package com.fenlerel.msdict.notifications;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import androidx.annotation.RequiresApi;

/**
 * From Android 8 on, Notificator's alarms are jobs: each type has one job (its id is the type's
 * ordinal, so a new time for a type replaces the old one), and the job hands the type and install
 * day back to Notificator as the broadcast an alarm would have sent.
 */
@RequiresApi(api = Build.VERSION_CODES.O)
public class NotificatorJobService extends JobService
{
    private static final String EXTRA_ACTION = "ACTION";
    private static final String EXTRA_INSTALL_DAY = "INSTALL_DAY";

    public static void schedule(Context context, int installDay, long time, Notificator.PromoType type) {
        PersistableBundle extras = new PersistableBundle();
        // Notificator reads the type back from this action string, so the two must match.
        extras.putString(EXTRA_ACTION, type.toString());
        extras.putInt(EXTRA_INSTALL_DAY, installDay);

        // A time already past gives delay 0, so the job runs as soon as it can.
        long delay = Math.max(0, time - System.currentTimeMillis());
        // The job id is the type's ordinal, so reordering PromoType changes which job a type
        // replaces or cancels.
        JobInfo job = new JobInfo.Builder(type.ordinal(),
                new ComponentName(context, NotificatorJobService.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay)
                .setExtras(extras)
                .build();

        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(job);
    }

    public static void cancel(Context context, Notificator.PromoType type) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.cancel(type.ordinal());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        PersistableBundle extras = params.getExtras();
        Intent intent = new Intent(this, Notificator.class);
        intent.setAction(extras.getString(EXTRA_ACTION));
        // The same key as the job extra is used for the intent extra.
        intent.putExtra(EXTRA_INSTALL_DAY, extras.getInt(EXTRA_INSTALL_DAY));
        sendBroadcast(intent);
        // False: the work ends with the broadcast, so the job is finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False: a stopped job is not scheduled again.
        return false;
    }
}
