/*
 * Runs a started foreground service that keeps the app showing a low-priority upload notification,
 * and holds upload state for the whole process in its companion object. Callers record uploads in
 * a concurrent map keyed by task ID, read snapshots of it, and push progress, error and completion
 * events to collectors of uploadEvents. onCreate creates the notification channel before
 * onStartCommand posts a notification on it. Destroying the service empties the shared upload map.
 */
package com.selvonex

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

private const val TAG = "UploadService"

class UploadService : Service() {
    companion object {
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "upload_channel"
        var reactContext: ReactApplicationContext? = null
        /**
         * Lives in the companion, so it outlives any one service instance; adding a task ID that
         * is already present replaces the earlier entry.
         */
        private val activeUploads = ConcurrentHashMap<String, UploadInfo>()
        
        /**
         * With no replay, collectors see only events emitted after they subscribe; one extra
         * buffer slot lets a single event wait for a slow collector before emit suspends.
         */
        private val _uploadEvents = MutableSharedFlow<UploadEvent>(replay = 0, extraBufferCapacity = 1)
        val uploadEvents: SharedFlow<UploadEvent> = _uploadEvents.asSharedFlow()

        data class UploadInfo(
            val taskId: String,
            val fileUrl: String,
            val uploadUrl: String
        )

        sealed class UploadEvent {
            data class Progress(val taskId: String, val progress: Double) : UploadEvent()
            data class Error(val taskId: String, val error: String) : UploadEvent()
            data class Complete(val taskId: String) : UploadEvent()
        }

        fun addActiveUpload(taskId: String, fileUrl: String, uploadUrl: String) {
            Log.d(TAG, "Adding active upload - TaskID: $taskId, File: $fileUrl")
            activeUploads[taskId] = UploadInfo(taskId, fileUrl, uploadUrl)
            Log.d(TAG, "Current active uploads: ${activeUploads.size}")
        }

        fun removeActiveUpload(taskId: String) {
            Log.d(TAG, "Removing active upload - TaskID: $taskId")
            activeUploads.remove(taskId)
            Log.d(TAG, "Remaining active uploads: ${activeUploads.size}")
        }

        fun getActiveUploads(): List<UploadInfo> {
            Log.d(TAG, "Getting active uploads - Count: ${activeUploads.size}")
            activeUploads.forEach { (taskId, info) ->
                Log.d(TAG, "Active upload - TaskID: $taskId, File: ${info.fileUrl}")
            }
            // Returns a copied list, so later map changes do not affect it; its order follows map
            // iteration, not insertion.
            return activeUploads.values.toList()
        }

        fun isServiceRunning(context: android.content.Context): Boolean {
            val manager = context.getSystemService(ACTIVITY_SERVICE) as android.app.ActivityManager
            // Compares fully qualified class names across every service the system reports, so
            // this is true if any instance of this class is running.
            val isRunning = manager.getRunningServices(Integer.MAX_VALUE)
                .any { it.service.className == UploadService::class.java.name }
            Log.d(TAG, "Checking if service is running: $isRunning")
            return isRunning
        }

        suspend fun emitEvent(event: UploadEvent) {
            Log.d(TAG, "Emitting event: $event")
            // With no collectors subscribed, the event is dropped rather than stored.
            _uploadEvents.emit(event)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service onCreate")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "Service onStartCommand - StartId: $startId")
        val notification = createNotification()
        // From API 34 the DATA_SYNC service type is passed explicitly; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14 (API 34) and above
            Log.d(TAG, "Starting foreground service with DATA_SYNC type (Android 14+)")
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            // Pre-Android 14
            Log.d(TAG, "Starting foreground service (pre-Android 14)")
            startForeground(NOTIFICATION_ID, notification)
        }
        // The system does not recreate the service after killing it, so it runs again only when a
        // caller starts it.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        Log.d(TAG, "Service onBind")
        // Returning null means the service can only be started, not bound.
        return null
    }

    private fun createNotificationChannel() {
        Log.d(TAG, "Creating notification channel")
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Upload Service",
            NotificationManager.IMPORTANCE_LOW
        )
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(channel)
        Log.d(TAG, "Notification channel created")
    }

    private fun createNotification(): Notification {
        Log.d(TAG, "Creating foreground notification")
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Uploading")
            .setContentText("File upload in progress")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    override fun onDestroy() {
        Log.d(TAG, "Service onDestroy - Clearing ${activeUploads.size} active uploads")
        // Every recorded upload is dropped here, so getActiveUploads returns an empty list once
        // the service is destroyed.
        activeUploads.clear()
        super.onDestroy()
    }
}
