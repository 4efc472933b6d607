// Stand-in for Firebase Cloud Messaging's RemoteMessage: a push as the app's messaging service gets
// it, read from the extras of the MESSAGING_EVENT intent that FCM's client sends.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {
    /** The message's data: every string extra but FCM's own google.* and gcm.* keys. */
    val data: Map<String, String>
        get() = extras.keySet()
            .filterNot { it.startsWith("google.") || it.startsWith("gcm.") }
            .mapNotNull { key -> extras.getString(key)?.let { key to it } }
            .toMap()

    val notification: Notification?
        get() = if (extras.containsKey(TITLE) || extras.containsKey(BODY)) {
            Notification(extras.getString(TITLE), extras.getString(BODY))
        } else {
            null
        }

    class Notification(val title: String?, val body: String?)

    companion object {
        internal const val MESSAGE_ID = "google.message_id"
        internal const val TITLE = "gcm.notification.title"
        internal const val BODY = "gcm.notification.body"
    }
}
