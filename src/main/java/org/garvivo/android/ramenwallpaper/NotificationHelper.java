/*
 * Builds and posts the app's two local notifications, and sets up the one channel they share. On
 * Android 8.0 and later, createNotificationChannel must run before either show method. Both
 * builders name the literal "channel_id", and the platform does not display notifications for a
 * channel that was never created. Each notification opens WallpaperMainActivity with its own
 * action string. cancelLocalPushNotification removes the local push by the same notification id it
 * was posted with.
 */
package org.garvivo.android.ramenwallpaper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.garvivo.android.ramenwallpaper.activity.WallpaperMainActivity;
import org.garvivo.android.ramenwallpaper.util.Analytics;

public class NotificationHelper {

    public static void createNotificationChannel(Context context) {
        // Channels exist only from API 26. On older releases this does nothing, and the builders'
        // channel id is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "channel_id";
            String name = context.getString(R.string.notification_channel_name);
            // Low importance governs sound and heads-up behaviour on API 26 and later. The
            // PRIORITY_MAX set on each builder only takes effect on earlier releases.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId , name , importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setShowBadge(true);

            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }

    public static void showLocalPushNotification(Context context) {
        Intent intent = new Intent(context, WallpaperMainActivity.class);
        // The action keeps this PendingIntent apart from the upgrade one, since both use request
        // code 0 and the same activity. Without it, FLAG_CANCEL_CURRENT in one method would cancel
        // the other's intent.
        intent.setAction("action_local_push");
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String message = context.getString(R.string.local_push_message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id");
        builder.setContentIntent(pendingIntent);
        builder.setTicker(message);
        builder.setContentTitle(message);
        builder.setContentText(context.getString(R.string.local_push_message_text));
        builder.setAutoCancel(true);
        builder.setWhen(System.currentTimeMillis()); //常に最新にするため
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setSmallIcon(R.drawable.img_gacha_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 3 is the key cancelLocalPushNotification uses. Posting again with it replaces the
        // earlier notification instead of adding a second.
        manager.notify(3, notification);
    }

    public static void cancelLocalPushNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(3);
    }

    public static void showUpgradeNotification(Context context) {
        Intent intent = new Intent(context, WallpaperMainActivity.class);
        intent.setAction("action_upgrade_notify");
        // CLEAR_TOP removes any activities above an existing WallpaperMainActivity in the task, so
        // a tap lands on that activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel_id");
        builder.setContentTitle(context.getString(R.string.upgrade_notification_title));
        builder.setContentText(context.getString(R.string.upgrade_notification_desc));
        builder.setTicker(context.getString(R.string.upgrade_notification_desc));
        builder.setContentIntent(pendingIntent);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setAutoCancel(true);
        // Unlike the local push, this notification carries timestamp 0 instead of the current
        // time.
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.img_upgrade_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 200 differs from the local push's 3, so both can be on screen at once and cancelling
        // one leaves the other.
        manager.notify(200, notification);

        // Runs after notify, so it is reached only if posting did not throw.
        Analytics.getInstance().logView("notification", "upgrade");
    }
}
