/*
 * Posts one auto-cancelling notification whose tap opens the app's launcher activity. On Android O
 * and later it first creates the "push" channel that the notification is posted to.
 */
package notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import rmg.droid.montecarlo.R

object NotificationHelper {

    private const val CHANNEL_ID = "push"

    /**
     * Posts the app's push notification under the given id; a tap opens the app.
     */
    fun showNotification(context: Context, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating a channel with an id that already
        // exists does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT))
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The notification id is also the PendingIntent's request code, so notifications with
        // different ids get separate PendingIntents.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_push)
            .setContentTitle(context.getString(R.string.app_title))
            .setContentText(context.getString(R.string.push_text))
            .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        // Posting again with the same id replaces the earlier notification instead of adding
        // another.
        manager.notify(id, notification)
    }
}
