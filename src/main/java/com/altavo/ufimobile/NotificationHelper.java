/*
 * Posts a status-bar notification that opens the ufimobile activity when tapped and then clears
 * itself. One number serves as the notification id, the shown time and part of the intent's data
 * URI.
 */
package com.altavo.ufimobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

@SuppressWarnings("deprecation")
public class NotificationHelper {

	public static void showNotification(Context context, long notificationID, String notificationBody, String notificationTitle, String notificationInbox) {

                // (1) Setup the intent
                String notificationData = "This is data : " + notificationBody;
                Intent intent = new Intent(context, ufimobile.class);
                intent.putExtra("NOTIFICATION_DATA", notificationData);
                // A data URI unique to each id keeps the pending intents of different
                // notifications from matching each other, so one does not reuse another's extras.
                intent.setData(Uri.parse("content://" + notificationID));

                // (2) Setup the one-shot pending intent
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

                // (3) Build the notification with the support library builder and notify the system
                NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The cast keeps only the low 32 bits of the id, so ids that differ only above
                // them replace each other's notification.
                mNotificationManager.notify((int)notificationID,
                        new NotificationCompat.Builder(context).setWhen(notificationID).setContentTitle(notificationTitle).setContentText(notificationInbox).setSmallIcon(R.drawable.noticon).setAutoCancel(true).setTicker(notificationInbox).setDefaults(7).setContentIntent(pendingIntent).build());

    }
}
