/*
 * Schedules a repeating alarm that wakes the device and broadcasts back to this receiver. Every
 * received intent, whether from the alarm or from the notification's tap and delete intents, goes
 * to NotificationTask.onHandleIntent.
 */
package com.telbenex.launcher.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarm and the notification's tap and delete intents.
 */
public class ThemeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationTask.onHandleIntent(intent, context);
    }

    /**
     * Repeats every 30 minutes, first in 30 minutes. Setting it again replaces the old alarm.
     */
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm uses wall-clock time: the first firing is TIME_30_MINS from now and then every
        // TIME_30_MINS. From API 19, repeating alarms may be delivered inexactly.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NotificationTask.TIME_30_MINS,
                NotificationTask.TIME_30_MINS, getAlarmIntent(context));
    }

    public void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getAlarmIntent(context));
    }

    private PendingIntent getAlarmIntent(Context context) {
        Intent intent = new Intent(context, ThemeAlarmReceiver.class);
        // Request code 0 and an explicit intent with no extras make each call match the same
        // PendingIntent. That match is what lets cancelAlarm find and cancel the alarm that
        // setAlarm registered.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
