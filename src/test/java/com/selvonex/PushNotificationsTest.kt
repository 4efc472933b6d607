package com.selvonex

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import com.facebook.react.js.JsSide
import com.google.firebase.messaging.FirebaseMessagingService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun JsSide.payloads(event: String) = events.filter { it.first == event }.map { JsSide.json(it.second) }

    @Test
    fun asksForThePermissionReportsSettingsAndOpensTheSettingsScreen() {
        val js = JsSide()
        val settings = js.call("PushNotificationsModule.requestPermissions()").value
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS))
        assertEquals("{\"badge\":true,\"alert\":true,\"sound\":true,\"authStatus\":\"authorized\"}", JsSide.json(settings))
        shadowOf(app).clearNextStartedActivities()
        assertEquals(true, js.call("PushNotificationsModule.openSettings()").value)
        val settingsScreen = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settingsScreen.action)
        assertEquals(app.packageName, settingsScreen.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun refusesLocalNotificationsWhenTheyAreDisabled() {
        val js = JsSide()
        notifications.setNotificationsEnabled(false)
        val settings = js.call("PushNotificationsModule.getNotificationSettings()").value
        assertEquals("{\"badge\":false,\"alert\":false,\"sound\":false,\"authStatus\":\"denied\"}", JsSide.json(settings))
        val scheduled = js.call("PushNotificationsModule.scheduleLocalNotification({\"title\": \"Hi\"})")
        assertEquals("Notifications are disabled", scheduled.message)
        assertEquals(0, notifications.size())
    }

    @Test
    fun registersTheDeviceTokenAndKeepsIt() {
        val js = JsSide()
        assertEquals(false, js.call("PushNotificationsModule.logDeviceToken()").value)
        js.call("PushNotificationsModule.registerForRemoteNotifications()")
        val token = js.call("PushNotificationsModule.getDeviceToken()").value as String
        // Registered before JS listens, the token reaches JS as a registration, never as a push.
        js.call("PushNotificationsModule.initializeModule()")
        assertEquals(listOf("{\"deviceToken\":\"$token\"}"), js.payloads("remoteNotificationsRegistered").distinct())
        assertEquals(emptyList<String>(), js.payloads("notificationReceived"))
        assertEquals(true, js.call("PushNotificationsModule.refreshToken()").value)
        assertEquals(true, js.call("PushNotificationsModule.logDeviceToken()").value)
        val prefs = app.getSharedPreferences("PushNotificationsPrefs", Context.MODE_PRIVATE)
        assertEquals(token, prefs.getString("deviceToken", null))
    }

    @Test
    fun queuesAPushUntilTheModuleIsInitialized() {
        val js = JsSide()
        FirebaseMessagingService.deliver(app, "Hello", "A new note", mapOf("noteId" to "7"))
        js.settle()
        assertEquals(emptyList<String>(), js.payloads("notificationReceived"))
        js.call("PushNotificationsModule.initializeModule()")
        val received = JSONObject(js.payloads("notificationReceived").single())
        assertEquals("Hello", received.getString("title"))
        assertEquals("7", received.getString("noteId"))
        assertEquals("7", received.getJSONObject("data").getString("noteId"))

        // Removing one of two listeners leaves delivery on for the other.
        js.call("PushNotificationsModule.addListener(\"notificationReceived\")")
        js.call("PushNotificationsModule.addListener(\"notificationOpened\")")
        js.call("PushNotificationsModule.removeListeners(1)")
        FirebaseMessagingService.deliver(app, "Again", "Another note", emptyMap())
        js.settle()
        assertEquals(2, js.payloads("notificationReceived").size)
    }

    @Test
    fun opensATappedNotification() {
        val tap = JSONObject("{\"title\": \"Hello\", \"body\": \"A new note\", \"data\": {\"noteId\": \"7\"}}")
        val launched = JsSide(JsSide.notificationTap(tap))
        val launch = launched.call("PushNotificationsModule.getLaunchNotification()").value
        assertEquals("7", JSONObject(JsSide.json(launch)).getJSONObject("data").getString("noteId"))
        assertNull(launched.call("PushNotificationsModule.getLaunchNotification()").value)

        launched.call("PushNotificationsModule.initializeModule()")
        launched.activity.newIntent(JsSide.notificationTap(tap))
        launched.settle()
        val opened = JSONObject(launched.payloads("notificationOpened").single())
        assertEquals("A new note", opened.getString("body"))
        assertEquals("7", opened.getString("noteId"))
    }

    @Test
    fun postsAndRemovesLocalNotifications() {
        val js = JsSide()
        val id = js.call("PushNotificationsModule.scheduleLocalNotification({\"identifier\": \"a\", \"title\": \"Note\", \"body\": \"Saved\", \"userInfo\": {\"noteId\": 7, \"tags\": {\"kind\": \"voice\"}}})")
        assertEquals("a", id.value)
        val posted = notifications.getNotification("a".hashCode())
        assertEquals("Note", posted.extras.getString("android.title"))
        assertEquals(7.0, posted.extras.getDouble("noteId"), 0.0)
        assertEquals("voice", posted.extras.getBundle("tags")!!.getString("kind"))
        js.call("PushNotificationsModule.scheduleLocalNotification({\"identifier\": \"b\"})")
        js.call("PushNotificationsModule.removeDeliveredNotifications([\"a\"])")
        assertEquals(listOf("b".hashCode()), notifications.activeNotifications.map { it.id })
        js.call("PushNotificationsModule.removeAllDeliveredNotifications()")
        assertTrue(notifications.activeNotifications.isEmpty())
    }
}
