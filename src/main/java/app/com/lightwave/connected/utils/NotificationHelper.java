/*
 * Posts a high-priority notification that opens the launcher activity when tapped, waking the
 * screen briefly first. Every call uses notification ID 1, so a new notification replaces the one
 * already shown. On Android O and later the channel is created before posting, since the
 * notification is built for that channel ID.
 */
package app.com.lightwave.connected.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.DrawableRes;
import android.support.v4.app.NotificationCompat;

import app.com.lightwave.connected.ui.activity.SplashActivity;

public class NotificationHelper {

    public static void createNotification(Context context, @DrawableRes int icon, String title, String message, boolean withLights, boolean withSound) {
        Intent notificationIntent = new Intent(context, SplashActivity.class);

        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and
        // update it rather than add another.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "SMART_CONTROL_CHANNEL_ID")
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_ERROR);

        // Vibration always and sound only when withSound is true. With lights, a red LED blinks
        // 1.5 s on and 1.5 s off; without, no light at all.
        builder.setDefaults(Notification.DEFAULT_VIBRATE | (withSound ? Notification.DEFAULT_SOUND : 0));
        if (withLights) {
            builder.setLights(Color.RED, 1500, 1500);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // The wake lock is taken only when a notification can actually be posted.
            acquireWakeLock(context);

            // On these versions the channel, not the builder's priority, sets how prominent the
            // notification is. Once the channel exists, later calls do not change its light
            // setting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "SMART_CONTROL_CHANNEL_ID",
                        "SMART_CONTROL_CHANNEL_ID",
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(withLights);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(1, builder.build());
        }
    }

    private static void acquireWakeLock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (powerManager != null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it on a little after release. The timed acquire releases the
            // lock by itself, so no release call is made.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE,
                    NotificationHelper.class.getSimpleName());

            // screen on for 5s
            wakeLock.acquire(5000);
        }
    }
}
