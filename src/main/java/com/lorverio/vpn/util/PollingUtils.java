/*
 * Schedules and cancels an alarm that starts the given service class with the given action after a
 * delay.
 */
package com.lorverio.vpn.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/**
 * 轮询工具类
 */

public class PollingUtils {

    // 开启轮询服务
    public static void startPollingService(Context context, int milliseconds, Class<?> cls, String action) {
        if (context == null) {
            Log.d("StartPollingService", "error: context is null!");
            return;
        }

        // 得到AlarmManager实例
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // 意图，在这里表示闹钟响了之后要执行的操作
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        // Request code 0 with FLAG_UPDATE_CURRENT means the same class and action give the same
        // PendingIntent, so a new call replaces the earlier alarm and stopPollingService cancels
        // it by building an identical intent.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The time uses the elapsed-realtime clock, which counts sleep: 5000 ms starts the service
        // five seconds from now and wakes the device.
        long triggerAtTime = SystemClock.elapsedRealtime() + milliseconds;
        long interval = milliseconds;

        // 开始轮询
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 19 on the alarm fires once, and from API 23 even in idle mode; only older
            // versions repeat every interval, so otherwise each run needs a new call.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pendingIntent);
        } else {
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, interval, pendingIntent);
        }
    }

    // 停止轮询服务
    public static void stopPollingService(Context context, Class<?> cls, String action) {
        if (context == null) {
            Log.d("StopPollingService", "error: context is null!");
            return;
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        am.cancel(pendingIntent);
    }

}
