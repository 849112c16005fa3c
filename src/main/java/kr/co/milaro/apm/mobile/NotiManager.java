/*
 * Builds and posts the app's system notifications, either as expandable text or with a large
 * picture. Both methods wrap a tap in a PendingIntent that opens IntroActivity with an optional
 * "link-url" extra, and both post on the "apm_notification" channel. They share the static
 * push_count counter, which supplies each notification's ID and request code. The text method
 * advances the counter by two and the picture method by one.
 */
package kr.co.milaro.apm.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

public class NotiManager {
    /**
     * Used by both methods as the notification ID and PendingIntent request code; it only grows
     * within a process and starts again at 0 after a restart. From 0, a text notification uses 0
     * and leaves 2, a picture one then uses 2 and leaves 3, and a later text one uses 3. Posting
     * again under an ID that is still shown replaces that notification.
     */
    static int push_count = 0;
    public static void sendNotification(Context context, String title, String msg, String linkUrl) {
        Intent intent;
        NotificationManager notificationManager;
        PendingIntent pendingIntent;
        Uri uri;
        NotificationCompat.Builder notificationBuilder;
        // SINGLE_TOP with CLEAR_TOP reuses a running IntroActivity, delivering the intent to it
        // rather than stacking a new copy, and finishes activities above it.
        intent = new Intent(context, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (linkUrl != null && !linkUrl.equals("")) {
            intent.putExtra("link-url", linkUrl);
        }
        // The notification ID as request code gives each notification its own PendingIntent,
        // which keeps its own link-url.
        pendingIntent = PendingIntent.getActivity(context, push_count, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On API 26 and later the notification only appears if a channel with this ID is
        // registered with the system.
        notificationBuilder = new NotificationCompat.Builder(context, "apm_notification")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(uri)
                .setContentIntent(pendingIntent);
        // BigTextStyle lets the expanded notification show the whole message, which the collapsed
        // line cuts off.
        NotificationCompat.BigTextStyle bigTextStyle
                = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(msg);
        notificationBuilder.setStyle(bigTextStyle);
        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(push_count /* ID of notification */, notificationBuilder.build());
        push_count+=2;
    }

    public static void sendBigNotification(Context context, String title, String msg, Bitmap bigImage, String linkUrl) {
        Intent intent;
        PendingIntent pendingIntent;
        Uri uri;

        NotificationCompat.Builder builder;
        NotificationManager manager;

        intent = new Intent(context, IntroActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (linkUrl != null && !linkUrl.equals("")) {
            intent.putExtra("link-url", linkUrl);
        }
        pendingIntent = PendingIntent.getActivity(context, push_count, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The collapsed line shows a fixed guide string; the push message appears only as the
        // summary under the expanded picture.
        builder = new NotificationCompat.Builder(context, "apm_notification")
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(context.getString(R.string.message_push_big_message_guide))
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSound(uri)
                .setContentIntent(pendingIntent);

        NotificationCompat.BigPictureStyle bigStyle = new NotificationCompat.BigPictureStyle();
        bigStyle.setBigContentTitle(title);
        bigStyle.setSummaryText(msg);
        bigStyle.bigPicture(bigImage);
        builder.setStyle(bigStyle);

        builder.setContentIntent(pendingIntent);
        // Vibrates with the device's default pattern, which the text notification does not set.
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.notify(push_count, builder.build());
        push_count++;
    }
}
