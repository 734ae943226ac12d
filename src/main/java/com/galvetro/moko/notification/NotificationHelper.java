/*
 * Shows a system notification for each stored notification record whose event type equals the
 * startup event, then drops the shown records from the shared list. The list is fetched once from
 * the SDK data API when the class is initialised. showNotifications rebuilds the filtered list
 * from it on each use. On Android O and later it creates the notification channel before posting.
 * Each record gets a localized title and message.
 */
package com.galvetro.moko.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galvetro.sdk.LocaleHelper;
import com.galvetro.sdk.SDK;
import com.galvetro.sdk.data.db.realm.Notification;
import com.galvetro.yoho.R;

import java.util.ArrayList;
import java.util.List;

public final class NotificationHelper {
    public static final NotificationHelper INSTANCE;
    /**
     * Only records whose getEventType() equals this string count as pending.
     */
    private static String eventType = "startup";
    private static String channelName = "Default";
    /**
     * The same id is used for the channel and for every builder, so posted notifications land in
     * the channel created in showNotifications.
     */
    private static String channelId = "com.galvetro.moko.notificationchannel";
    private static final List<Notification> notifications;

    private NotificationHelper() {
    }

    static {
        INSTANCE = new NotificationHelper();
        // Runs once, on first use of the class, so every call works on this one list.
        notifications = SDK.getInstance().getDataApi().getNotifications();
    }

    /**
     * Builds a new list on every call, keeping the source order, so the index loop below and
     * removeAll see the same records as long as nothing else changes the list in between.
     */
    private List<Notification> getPendingNotifications() {
        List<Notification> pending = new ArrayList<>();

        for (Notification notification : notifications) {
            if (eventType.equals(notification.getEventType())) {
                pending.add(notification);
            }
        }

        return pending;
    }

    public  void showNotifications(Context context) {
        if (this.getPendingNotifications().size() > 0) {
            // Notification channels exist only from API 26, so older devices skip channel creation
            // and the builder's channel id has no effect there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(true);
                context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
            }

            int size = this.getPendingNotifications().size();

            for (int i = 0; i < size; i++) {
                Notification notification = this.getPendingNotifications().get(i);
                String message = LocaleHelper.getName(context, notification.getMessage());
                String title = LocaleHelper.getName(context, notification.getTitle());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setContentTitle(title);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.bigText(message);
                builder.setStyle(style);
                builder.setContentText(message);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                // Each notification is cancelled by the system 20 seconds after posting.
                builder.setTimeoutAfter(20000L);
                builder.setCategory("reminder");
                // The loop index is the notification id, so ids run 0..n-1 and a later call
                // reusing an id replaces a notification with that id still on screen.
                NotificationManagerCompat.from(context).notify(i, builder.build());
            }

            // Removing the shown records means a second call posts nothing unless new matching
            // records appear in the list.
            NotificationHelper.notifications.removeAll(this.getPendingNotifications());
        }

    }
}
