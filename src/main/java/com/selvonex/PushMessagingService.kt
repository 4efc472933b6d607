package com.selvonex

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The app's Firebase messaging service: each push goes on to JS through PushNotificationsModule.
 */
class PushMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        PushNotificationsModule.handleRemoteMessage(message.data, message.notification?.title, message.notification?.body)
    }
}
