/*
 * Posts a notification with the default notification sound. Tapping it opens a given activity with
 * optional extras, or the app's launch activity when no class is given.
 */
package com.ixnenex.droidutils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public final class NotificationUtils {

    /**
     * Fetched once at class load from the AppDelegateBase instance and reused for every
     * notification.
     */
    private static NotificationManager mNotificationManager =
            (NotificationManager) AppDelegateBase.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);

    //disable instantiation
    private NotificationUtils() {
    }

    /**
     * setAutoCancel(true) removes the notification once the user taps it.
     */
    public static void showNotification(int notificationIcon,
                                        String title, String message, String subMessage,
                                        Class actionActivityClass, Bundle extras) {

        Context context = AppDelegateBase.getInstance().getApplicationContext();

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setSubText(subMessage)
                        .setSmallIcon(notificationIcon)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true);

        Intent intent;

        if (actionActivityClass != null) {
            intent = new Intent(context, actionActivityClass);
            if (extras != null) {
                intent.putExtras(extras);
            }
        } else {
            // Without an activity class, any extras are ignored and the tap just opens the app's
            // launcher entry point.
            intent = context.getPackageManager().getLaunchIntentForPackage(ApplicationUtils.getPackageName());
        }

        // An existing PendingIntent matching this intent takes the new extras.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // FLAG_IMMUTABLE exists only from API 23, hence the version check; from Android 12 on, an
        // explicit mutability flag is mandatory.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, flags | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pi);

        // Fixed id 0 replaces any notification this class already showed instead of adding another
        // one.
        mNotificationManager.notify(0, mBuilder.build());
    }

    public static void showNotification(int notificationIcon,
                                        String title, String message, String subMessage) {

        showNotification(notificationIcon, title, message, subMessage, null, null);
    }
}
