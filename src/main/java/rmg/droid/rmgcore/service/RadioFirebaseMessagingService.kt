/*
 * On every received push message, passes this service and the value 1 to
 * NotificationHelper.showNotification, without reading the message.
 */
package rmg.droid.rmgcore.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import notifications.NotificationHelper

class RadioFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        NotificationHelper.showNotification(this, 1)
    }
}
