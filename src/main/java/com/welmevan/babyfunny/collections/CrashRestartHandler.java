/*
 * Handles uncaught exceptions: it reports the throwable to Crashlytics, starts MainActivity in a
 * new task with a "restart" extra, and schedules the same intent through AlarmManager about 800 ms
 * later. The finally block always ends the process with exit code 2, even if a restart step
 * throws. The constructor ignores its argument, so no earlier handler is called.
 */
package com.welmevan.babyfunny.collections;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

public class CrashRestartHandler implements Thread.UncaughtExceptionHandler {

    public CrashRestartHandler(Thread.UncaughtExceptionHandler uncaughtExceptionHandler)
    {

    }
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            Crashlytics.logException(throwable);
            Application application = MainApplication.getInstance();
            // Without an application instance, the handler only reports the crash and exits.
            if (application != null) {
                Context baseContext = application.getApplicationContext();
                Intent intent = new Intent(baseContext, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("restart", "true");
                application.getApplicationContext().startActivity(intent);
                // FLAG_ONE_SHOT lets this pending intent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(baseContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
                // An RTC alarm fires at wall-clock time and does not wake a sleeping device.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 800L, pendingIntent);
            }
        } catch (Exception ex) {
            // Failures while restarting are printed and swallowed, so control still reaches the
            // exit.
            ex.printStackTrace();
        } finally {
            System.exit(2);
        }
    }
}
