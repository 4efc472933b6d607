package com.selvonex

import android.content.Intent
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
    /**
     * A tapped push notification reaches the running activity here. Its string extras, title and
     * body go to JS as an opened notification; a launch from a tap stays with getLaunchNotification.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val extras = intent.extras ?: return
        if (!extras.containsKey("google.message_id")) return
        val data = extras.keySet().mapNotNull { key -> (extras.get(key) as? String)?.let { key to it } }.toMap()
        PushNotificationsModule.handleNotificationOpened(
            data,
            extras.getString("gcm.notification.title") ?: extras.getString("title"),
            extras.getString("gcm.notification.body") ?: extras.getString("body")
        )
    }
}
