/*
 * Logs the crash, sets an alarm to start the same activity class again, and kills its own process,
 * so the alarm is what brings the app back. Without an AlarmManager the process still dies, with
 * no restart.
 */
package com.solravo.ad.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Relaunches the activity 100 ms after an uncaught exception, as MainActivity.restartApp does, and
 * ends the process.
 */
public class CrashRestartHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public CrashRestartHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("CrashRestartHandler", "crash in " + thread.getName(), e);
        Context context = activity.getApplicationContext();
        // FLAG_CANCEL_CURRENT cancels an earlier PendingIntent with request code 1234 and the same
        // intent, so only the newest restart stays live.
        PendingIntent intent = PendingIntent.getActivity(context, 1234, new Intent(context, activity.getClass()),
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarm != null) {
            alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
