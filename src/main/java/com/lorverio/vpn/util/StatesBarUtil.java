/*
 * Posts and cancels the app's persistent status-bar notification through one NotificationManager,
 * obtained when the class is first loaded. Tapping the notification relaunches MainActivity_ as a
 * launcher entry in a new task. Posting and cancelling both use the app_name resource id as the
 * notification id, so a notification is identified by that id together with its tag.
 */
package com.lorverio.vpn.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.MainActivity_;

public class StatesBarUtil {
    public final static String TAG = "VPN_STATEBAR_ID";
    private static NotificationManager nm = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

    @SuppressLint("NewApi")
    public static void stateBarNotify(String title, String contentText, String tickerText, String tag) {
        Intent intent = new Intent().setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setClass(App.getContext(), MainActivity_.class);
        // The app_name resource id also serves as the PendingIntent request code, so each call
        // refers to the same PendingIntent slot.
        PendingIntent contentIntent = PendingIntent.getActivity(App.getContext(), R.string.app_name, intent, 0);
        // Android O and later require a channel; calling createNotificationChannel again for an
        // existing channel_1 does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_1", "143", NotificationManager.IMPORTANCE_MIN);
            nm.createNotificationChannel(channel);
            // Ongoing notifications cannot be swiped away; only this branch also sets auto-cancel,
            // which dismisses the notification when tapped.
            Notification notification = new Notification.Builder(App.getContext(), "channel_1").setCategory("msg").setOngoing(true).setSmallIcon(R.drawable.trademark).setContentIntent(contentIntent).setContentTitle(title).setContentText(contentText).setTicker(tickerText).setAutoCancel(true).build();
            nm.notify(tag, R.string.app_name, notification);
        } else {
            Notification notification = new NotificationCompat.Builder(App.getContext()).setOngoing(true).setSmallIcon(R.drawable.trademark).setContentIntent(contentIntent).setContentTitle(title).setContentText(contentText).setTicker(tickerText).build();
            nm.notify(tag, R.string.app_name, notification);
        }
    }

    public static void cancelStatesBar() {
        // Only a notification posted with tag equal to TAG is removed; one posted under any other
        // tag stays.
        nm.cancel(TAG, R.string.app_name);
    }

}
