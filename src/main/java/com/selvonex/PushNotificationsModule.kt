/*
 * Connects Android notifications and Firebase Cloud Messaging to React Native JavaScript. It
 * offers promise-based calls for permissions, settings, the FCM device token, local notifications
 * and the notification that launched the app, and it emits events for received and opened remote
 * notifications. The companion's static handlers build event payloads from message data and pass
 * them to the live module through the companion's instance reference, or add them to a shared
 * queue when no module exists. A module emits only while hasListeners is true, which addListener
 * or initializeModule sets; until then events wait in the queue, and initializeModule replays them
 * in arrival order. The token is cached in memory and in SharedPreferences, loaded in initialize
 * and rewritten on each successful registration, and all coroutine work runs on the main
 * dispatcher.
 */
package com.selvonex

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.IntentCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.ktx.messaging
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Each construction replaces the companion's instance, so the static handlers reach only the most
 * recently built module.
 */
class PushNotificationsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), CoroutineScope {
    /**
     * Decides in sendEvent whether to emit or queue. addListener and initializeModule set it to
     * true; only removeListeners sets it to false, when the count drops to zero.
     */
    private var hasListeners = false
    /**
     * Counts addListener calls across all event names. It never goes below zero, and
     * initializeModule does not change it.
     */
    private var listenerCount = 0
    /**
     * In-memory copy of the last FCM token. It is filled from preferences in initialize or
     * getDeviceToken, or by a successful registration.
     */
    private var deviceToken: String? = null

    init {
        instance = this
        // Runs at construction so the channel exists before scheduleLocalNotification posts to
        // DEFAULT_CHANNEL_ID; creating a channel whose ID already exists does not add a second
        // one.
        createDefaultNotificationChannel()
    }
    
    companion object {
        private const val TAG = "PushNotificationsModule"
        /**
         * Only init assigns this, so it is null until the first module is built and stays non-null
         * afterwards.
         */
        private var instance: PushNotificationsModule? = null
        /**
         * Kept in the companion so it is shared by every instance and outlives any single module
         * object. Each payload is held with its event name.
         */
        private val pendingNotifications = mutableListOf<Pair<String, WritableMap>>()
        
        // Event names
        private const val EVENT_REMOTE_NOTIFICATION_REGISTERED = "remoteNotificationsRegistered"
        private const val EVENT_REMOTE_NOTIFICATION_REGISTRATION_FAILED = "remoteNotificationsRegistrationFailed"
        private const val EVENT_NOTIFICATION_RECEIVED = "notificationReceived"
        private const val EVENT_NOTIFICATION_OPENED = "notificationOpened"
        
        // Default channel constants
        private const val DEFAULT_CHANNEL_ID = "default_channel"
        private const val DEFAULT_CHANNEL_NAME = "Default Channel"
        /**
         * Request code passed with the POST_NOTIFICATIONS request in requestPermissions.
         */
        private const val PERMISSION_REQUEST_CODE = 124
        
        /**
         * True exactly when a module exists and sendEvent on it would emit rather than queue.
         */
        fun isReady(): Boolean {
            return instance != null && instance?.hasListeners == true
        }
        
        /**
         * Payload order matters: the standard fields are written first, so a data key named
         * "title", "body" or "sound" overwrites them at the root. For example, title "Y" with data
         * {title: "X", id: "7"} gives a root title of "X", an id of "7" and a nested data of
         * {title: X, id: 7}.
         */
        fun handleRemoteMessage(data: Map<String, String>, title: String?, body: String?) {
            val params = Arguments.createMap().apply {
                // Add standard fields first
                putString("title", title)
                putString("body", body)
                putString("sound", "default")
                
                // Then add all custom data directly to the root level
                data.forEach { (key, value) ->
                    putString(key, value)
                }
                
                // Also add data as a nested map
                putMap("data", Arguments.createMap().apply {
                    data.forEach { (key, value) ->
                        putString(key, value)
                    }
                })
            }
            
            // With a module present, the event still goes through sendEvent, which queues it if JS
            // is not yet listening. Without a module, it is queued here directly. Either way it is
            // stored with its event name so replay keeps that name.
            instance?.let { module ->
                module.sendEvent(EVENT_NOTIFICATION_RECEIVED, params)
            } ?: run {
                pendingNotifications.add(EVENT_NOTIFICATION_RECEIVED to params)
            }
        }
        
        /**
         * actionIdentifier is added only when actionId is non-null.
         */
        fun handleNotificationOpened(data: Map<String, String>, title: String?, body: String?, actionId: String? = null) {
            // Same layout as handleRemoteMessage, but without "sound". Because data is written
            // after actionIdentifier, a data key named "actionIdentifier" replaces the action id.
            val params = Arguments.createMap().apply {
                // Add standard fields first
                putString("title", title)
                putString("body", body)
                if (actionId != null) {
                    putString("actionIdentifier", actionId)
                }
                
                // Then add all custom data directly to the root level
                data.forEach { (key, value) ->
                    putString(key, value)
                }
                
                // Also add data as a nested map
                putMap("data", Arguments.createMap().apply {
                    data.forEach { (key, value) ->
                        putString(key, value)
                    }
                })
            }
            
            instance?.let { module ->
                module.sendEvent(EVENT_NOTIFICATION_OPENED, params)
            } ?: run {
                pendingNotifications.add(EVENT_NOTIFICATION_OPENED to params)
            }
        }
    }
    
    /**
     * JS looks up the module under this name through NativeModules.
     */
    override fun getName(): String = "PushNotificationsModule"
    
    /**
     * Every launch in this class runs on the main thread. await and suspendCoroutine free that
     * thread while they wait.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main

    /**
     * Exposes the channel ID to JS as a constant.
     */
    override fun getConstants(): MutableMap<String, Any> = mutableMapOf("DEFAULT_CHANNEL_ID" to DEFAULT_CHANNEL_ID)

    private fun sendEvent(eventName: String, params: WritableMap?) {
        // Without listeners, any event is queued, registration events included, and it is later
        // replayed under its own name.
        if (hasListeners) {
            // Emits through RCTDeviceEventEmitter, which JS NativeEventEmitter subscriptions
            // receive. A null payload is emitted here, but in the else branch it is dropped rather
            // than queued.
            reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, params)
        } else {
            params?.let {
                pendingNotifications.add(eventName to it)
            }
        }
    }
    
    private fun createDefaultNotificationChannel() {
        // Uses default importance, and local notifications are posted with the matching
        // PRIORITY_DEFAULT.
        val channel = NotificationChannel(
            DEFAULT_CHANNEL_ID,
            DEFAULT_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Default notification channel"
        }
        
        val notificationManager = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
    
    /**
     * React Native calls this after construction. Loading the token here lets getDeviceToken,
     * logDeviceToken and initializeModule see it without a network call. The
     * "PushNotificationsPrefs" file and its "deviceToken" key are shared with registration and
     * getDeviceToken.
     */
    override fun initialize() {
        super.initialize()
        
        // Load persisted device token
        val prefs = reactApplicationContext.getSharedPreferences("PushNotificationsPrefs", Context.MODE_PRIVATE)
        prefs.getString("deviceToken", null)?.let { token ->
            deviceToken = token
        }
    }
    
    @ReactMethod
    fun addListener(eventName: String) {
        // Any event name turns delivery on. Listeners are counted across all event names.
        listenerCount++
        hasListeners = true
    }
    
    @ReactMethod
    fun removeListeners(count: Int) {
        // Delivery turns off once the last registered listener is removed.
        listenerCount = maxOf(0, listenerCount - count)
        // Example: with two listeners, removeListeners(1) leaves 1 and delivery stays on, while
        // removeListeners(5) floors the count at 0 and turns delivery off. A count of 0 never
        // changes hasListeners, even when the counter is already zero.
        if (count > 0 && listenerCount == 0) {
            hasListeners = false
        }
    }
    
    @ReactMethod
    fun requestPermissions(promise: Promise) {
        launch {
            try {
                // On API 33+ a foreground activity asks for the runtime permission, and the
                // settings below are read once the user has answered. An activity that cannot ask
                // opens the system settings page instead.
                val activity = currentActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity is PermissionAwareActivity) {
                    // The coroutine stays suspended until the permission callback runs, so the
                    // promise settles only after the user answers. The grant results are ignored
                    // because the state is read again afterwards. Returning true tells the
                    // activity this listener is finished.
                    suspendCoroutine { continuation ->
                        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), PERMISSION_REQUEST_CODE) { _, _, _ ->
                            continuation.resume(Unit)
                            true
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
                    try {
                        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        reactApplicationContext.startActivity(intent)
                    } catch (e: Exception) {
                        // Fallback to general settings if specific page is unavailable
                        try {
                            // The app-details page is addressed by a package: URI instead of the
                            // package extra.
                            val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                data = Uri.parse("package:" + reactApplicationContext.packageName)
                            }
                            reactApplicationContext.startActivity(fallbackIntent)
                        } catch (ignored: Exception) {
                            // Ignored
                        }
                    }
                }
                // Read after either path, so the result reports the current enabled state rather
                // than the permission callback's grant values.
                val settings = getNotificationSettingsInternal()
                
                // A token is fetched only when notifications are enabled. A registration
                // failure rejects the whole promise.
                if (settings.getBoolean("alert")) {
                    // A thrown registration error reaches the outer catch and rejects with
                    // permission_error, after the failure event has already been sent.
                    registerForRemoteNotificationsInternal()
                }
                
                promise.resolve(settings)
            } catch (e: Exception) {
                promise.reject("permission_error", "Failed to request notification permissions: ${e.message}", e)
            }
        }
    }
    
    @ReactMethod
    fun getNotificationSettings(promise: Promise) {
        launch {
            try {
                val settings = getNotificationSettingsInternal()
                promise.resolve(settings)
            } catch (e: Exception) {
                promise.reject("settings_error", "Failed to get notification settings: ${e.message}", e)
            }
        }
    }
    
    /**
     * All three booleans mirror areNotificationsEnabled. authStatus is "authorized" when
     * notifications are enabled, "denied" when they are disabled on API 33+ and POST_NOTIFICATIONS
     * is not granted, and "notDetermined" otherwise. For example, API 30 with notifications turned
     * off gives "notDetermined", because the runtime permission is checked only from API 33.
     */
    private fun getNotificationSettingsInternal(): WritableMap {
        return Arguments.createMap().apply {
            val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
            val isEnabled = notificationManager.areNotificationsEnabled()
            
            putBoolean("alert", isEnabled)
            putBoolean("badge", isEnabled)
            putBoolean("sound", isEnabled)
            putString("authStatus", if (isEnabled) "authorized" else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && 
                reactApplicationContext.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) "denied" else "notDetermined")
        }
    }

    @ReactMethod
    fun registerForRemoteNotifications() {
        // Fire-and-forget: JS learns the outcome only through the registered or failed events.
        launch {
            try {
                registerForRemoteNotificationsInternal()
            } catch (e: Exception) {
                // registerForRemoteNotificationsInternal has already sent the failure event.
            }
        }
    }

    private suspend fun registerForRemoteNotificationsInternal() {
        try {
            // await suspends on the Firebase token task and throws if the task fails.
            val token = Firebase.messaging.token.await()
            deviceToken = token
            // The token is cached and the event sent before it is persisted, so an exception from
            // the preferences write would still reach the catch below after a success event.
            sendEvent(EVENT_REMOTE_NOTIFICATION_REGISTERED, Arguments.createMap().apply {
                putString("deviceToken", token)
            })
            reactApplicationContext.getSharedPreferences("PushNotificationsPrefs", Context.MODE_PRIVATE)
                .edit().putString("deviceToken", token).apply()
        } catch (e: Exception) {
            sendEvent(EVENT_REMOTE_NOTIFICATION_REGISTRATION_FAILED, Arguments.createMap().apply {
                // Sends the exception message, or "Unknown error" when it has none. It then
                // rethrows so each caller decides between rejecting and ignoring.
                putString("error", e.message ?: "Unknown error")
            })
            throw e
        }
    }
    
    @ReactMethod
    fun getBadgeCount(promise: Promise) {
        // Always reports zero on Android
        promise.resolve(0)
    }
    
    @ReactMethod
    fun setBadgeCount(count: Int) {
        // No-op on Android
    }
    
    /**
     * Posts the notification immediately; nothing is deferred. The promise resolves with the
     * identifier, which removeDeliveredNotifications can later take to cancel it.
     */
    @ReactMethod
    fun scheduleLocalNotification(details: ReadableMap, promise: Promise) {
        try {
            // A missing identifier becomes a random UUID, so separate calls without one never
            // replace each other, barring a hash collision.
            val identifier = details.getString("identifier") ?: UUID.randomUUID().toString()
            val title = details.getString("title") ?: ""
            val body = details.getString("body") ?: ""
            
            val builder = NotificationCompat.Builder(reactApplicationContext, DEFAULT_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            
            // Add user info if present
            if (details.hasKey("userInfo")) {
                // hasKey guards getMap. Extras are set only when ReadableMapUtils.toBundle returns
                // a bundle.
                details.getMap("userInfo")?.let { map ->
                    ReadableMapUtils.toBundle(map)?.let { bundle ->
                        builder.setExtras(bundle)
                    }
                }
            }
            
            // Set content intent for deep linking
            val intent = Intent(reactApplicationContext, MainActivity::class.java).apply {
                // A tap clears the app's existing task and starts MainActivity fresh. This intent
                // carries no notification data, because userInfo goes only into the notification's
                // extras.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
            // Every local notification uses request code 0 and an equal intent, so all of them
            // share one PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that API 31+
            // requires.
            val pendingIntent = PendingIntent.getActivity(
                reactApplicationContext,
                0,
                intent,
                PendingIntent.FLAG_IMMUTABLE
            )
            builder.setContentIntent(pendingIntent)
            
            // Cancel automatically when the notification is tapped
            builder.setAutoCancel(true)
            
            val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
            
            // Check if notifications are enabled
            if (!notificationManager.areNotificationsEnabled()) {
                promise.reject("notification_error", "Notifications are disabled")
                return
            }
            
            // Show the notification
            notificationManager.notify(identifier.hashCode(), builder.build())
            promise.resolve(identifier)
        } catch (e: Exception) {
            promise.reject("notification_error", "Failed to schedule notification: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun getPendingNotifications(promise: Promise) {
        // Always resolves an empty list on Android
        promise.resolve(Arguments.createArray())
    }
    
    @ReactMethod
    fun removePendingNotifications(identifiers: ReadableArray) {
        // No-op on Android
    }
    
    @ReactMethod
    fun removeAllDeliveredNotifications() {
        val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
        // Cancels every notification this app has shown, including ones FCM posted.
        notificationManager.cancelAll()
    }
    
    @ReactMethod
    fun removeDeliveredNotifications(identifiers: ReadableArray) {
        val notificationManager = NotificationManagerCompat.from(reactApplicationContext)
        for (i in 0 until identifiers.size()) {
            val identifier = identifiers.getString(i)
            // Hashes each identifier the same way scheduleLocalNotification does, so it cancels
            // whatever notification holds that integer ID.
            notificationManager.cancel(identifier.hashCode())
        }
    }
    
    /**
     * Never contacts Firebase: it checks memory first, then preferences, and resolves null when
     * neither has a token.
     */
    @ReactMethod
    fun getDeviceToken(promise: Promise) {
        // Return cached token if we have it
        deviceToken?.let {
            promise.resolve(it)
            return
        }

        // Otherwise, try to restore it from SharedPreferences
        val prefs = reactApplicationContext.getSharedPreferences("PushNotificationsPrefs", Context.MODE_PRIVATE)
        prefs.getString("deviceToken", null)?.let { storedToken ->
            deviceToken = storedToken // Cache for this process lifetime
            promise.resolve(storedToken)
            return
        }

        promise.resolve(null)
    }
    
    @ReactMethod
    fun logDeviceToken(promise: Promise) {
        // Checks only the in-memory token, not preferences.
        val token = deviceToken
        if (token != null) {
            promise.resolve(true)
        } else {
            promise.resolve(false)
        }
    }
    
    @ReactMethod
    fun openSettings(promise: Promise) {
        // The outer catch covers building the intent and a failure of the fallback. The promise
        // resolves true once either page starts.
        try {
            val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try {
                reactApplicationContext.startActivity(intent)
                promise.resolve(true)
            } catch (e: Exception) {
                // Fallback to general settings
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:" + reactApplicationContext.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                reactApplicationContext.startActivity(fallbackIntent)
                promise.resolve(true)
            }
        } catch (e: Exception) {
            promise.reject("open_settings_error", "Failed to open settings: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun refreshToken(promise: Promise) {
        // Firebase may return the token it already holds. The promise resolves true after the
        // registered event has been sent or queued.
        launch {
            try {
                registerForRemoteNotificationsInternal()
                promise.resolve(true)
            } catch (e: Exception) {
                promise.reject("token_refresh_error", e.message, e)
            }
        }
    }
    
    /**
     * Sets hasListeners without touching listenerCount, so a later removeListeners that brings the
     * count to zero still turns delivery off.
     */
    @ReactMethod
    fun initializeModule() {
        // Mark JS as listening and deliver the stored token and notifications
        hasListeners = true
        // Emitted directly, because hasListeners is now true, and before the queued events are
        // replayed.
        deviceToken?.let { token ->
            val params = Arguments.createMap().apply {
                putString("deviceToken", token)
            }
            sendEvent(EVENT_REMOTE_NOTIFICATION_REGISTERED, params)
        }
        
        // Process any pending notifications
        if (pendingNotifications.isNotEmpty()) {
            // The loop runs over a snapshot, so additions to the shared list during replay cannot
            // disturb it. With delivery on, sendEvent emits each entry rather than queueing it
            // again.
            val notificationsToProcess = pendingNotifications.toList()
            pendingNotifications.clear()
            
            notificationsToProcess.forEach { (eventType, notification) ->
                sendEvent(eventType, notification)
            }
        }
    }
    
    /**
     * Reads only the current activity's intent, and only when that activity is a MainActivity;
     * otherwise it resolves null. Custom extras from the app's own tap handling are checked first,
     * then raw FCM launch extras. Each source is erased after it is read, so a second call
     * resolves null.
     */
    @ReactMethod
    fun getLaunchNotification(promise: Promise) {
        // Get the current activity
        val activity = currentActivity as? MainActivity
        
        try {
            // First check the intent of the current activity
            val intent = activity?.intent
            if (intent != null) {
                // Check for our custom notification opened flag
                if (intent.getBooleanExtra("notification_opened", false)) {
                    // Get the notification data
                    @Suppress("UNCHECKED_CAST")
                    val data = IntentCompat.getSerializableExtra(intent, "notification_data", HashMap::class.java) as? HashMap<String, String> ?: hashMapOf()
                    
                    val title = intent.getStringExtra("notification_title")
                    val body = intent.getStringExtra("notification_body")
                    
                    // Create notification object
                    val notification = Arguments.createMap().apply {
                        putString("title", title)
                        putString("body", body)
                        putString("sound", "default")
                        
                        // Add each data field individually
                        data.forEach { (key, value) ->
                            putString(key, value)
                        }
                        
                        // Also add as nested map
                        putMap("data", Arguments.createMap().apply {
                            data.forEach { (key, value) ->
                                putString(key, value)
                            }
                        })
                    }
                    
                    // Clear the intent extras to prevent processing again
                    intent.removeExtra("notification_opened")
                    intent.removeExtra("notification_data")
                    intent.removeExtra("notification_title")
                    intent.removeExtra("notification_body")
                    
                    promise.resolve(notification)
                    return
                }
                
                // Check if the activity was launched from a notification
                val extras = intent.extras
                // The presence of google.message_id marks an intent that FCM built from a
                // notification tap.
                if (extras != null && extras.containsKey("google.message_id")) {
                    // Get all extras as a map
                    val data = mutableMapOf<String, String>()
                    // Every string extra is kept, including google.* keys; non-string values are
                    // dropped.
                    extras.keySet().forEach { key ->
                        val value = extras.get(key)
                        if (value is String) {
                            data[key] = value
                        }
                    }
                    
                    // Create a notification object similar to what we pass to the JS side
                    // Check both new and old format for title/body
                    val title = extras.getString("gcm.notification.title") 
                        ?: extras.getString("title")
                    val body = extras.getString("gcm.notification.body") 
                        ?: extras.getString("body")
                    
                    val notification = Arguments.createMap().apply {
                        putString("title", title)
                        putString("body", body)
                        putString("sound", "default")
                        // Add each data field individually
                        data.forEach { (key, value) ->
                            putString(key, value)
                        }
                        // Also add as nested map
                        putMap("data", Arguments.createMap().apply {
                            data.forEach { (key, value) ->
                                putString(key, value)
                            }
                        })
                    }
                    
                    // Clear the intent extras to prevent it from being processed again
                    intent.replaceExtras(Bundle())
                    
                    promise.resolve(notification)
                    return
                }
            }
            
            // No launch notification
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("launch_notification_error", "Failed to get launch notification: ${e.message}", e)
        }
    }
}
