package com.selvonex

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.MediaRecorder
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.log10

/**
 * Runs both as a bound service and as a started one. Commands come in as start intents carrying
 * "method" and "eventName" extras. Each result goes back as a broadcast with action
 * onCallServiceResult, limited to this app's package.
 */
class LVDAudioRecorderService : Service() {

    // Commands run one at a time, in the order they arrive, on an IO thread
    private val serviceScope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    // Handler specifically for notification time updates
    private var notificationUpdateHandler: Handler? = null
    private var notificationUpdateRunnable: Runnable? = null
    private var recordingStartTime: Long = 0
    private var currentDuration: String = "00:00:00"

    inner class LocalBinder : Binder() {
        /**
         * Hands out the service instance itself, so binding only works from inside the same
         * process.
         */
        fun getService(): LVDAudioRecorderService = this@LVDAudioRecorderService
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder {
        Log.d(tag, "onBind $intent")
        return binder
    }

    /**
     * Recorder state held by this service instance.
     */
    private var mediaRecorder: MediaRecorder? = null
    private var isPrepared = false
    private var isRecording = false
    private var isPaused = false
    /**
     * Kept after stopRecorder releases the recorder, so the stop result can still report the file
     * path.
     */
    private var audioFileURL: String = ""

    // Track total paused time to subtract from elapsed time
    private var totalPausedTime: Long = 0
    private var lastPauseTime: Long = 0

    /**
     * Method called every time the service is created.
     *
     * In this method, we create the channel notifications.
     * */
    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "onCreate")
        // Create the notification channel
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelName = getString(R.string.audio_recorder_notification_channel_name)
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_FOREGROUND,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            // IMPORTANCE_LOW posts the recording notification silently. Creating a channel whose
            // id already exists does not add a second one, so running this on every onCreate is
            // harmless.
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Method called every time the service is started by the plugin.
     *
     * This is the entry point for commands (start, stop...) and
     * in this method we get the action to perform and show the notification
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        /** Get the event name passed from the plugin, to return the result */
        val eventName = intent?.getStringExtra("eventName")

        Log.d(tag, "onStartCommand $eventName ${intent?.getStringExtra("method")}")

        // Process the action in the service
        serviceScope.launch {
            // The four known methods require an "eventName" extra; without it the !! throws inside
            // the coroutine. Anything else still produces a broadcast, with action
            // "unknown_method".
            val result = when (val method = intent?.getStringExtra("method")) {
                "startRecorder" -> startRecorder(eventName!!, intent)
                "stopRecorder" -> stopRecorder(eventName!!, intent)
                "pauseRecorder" -> pauseRecorder(eventName!!, intent)
                "resumeRecorder" -> resumeRecorder(eventName!!, intent)
                else -> {
                    SentryLogcatAdapter.e(tag, "Unknown method ${method}")
                    Intent().apply { action = "unknown_method" } // Placeholder for unknown method
                }
            }

            // Add package to the result Intent
            result.setPackage(applicationContext.packageName)

            // Send the broadcast on the main thread
            withContext(Dispatchers.Main) {
                // Send the result back to the plugin
                sendBroadcast(result)
            }
        }
        // If the process is killed, the service is not restarted, so a pending command is lost.
        return Service.START_NOT_STICKY
    }



    /**
     * Creates the result intent to send broadcast
     * with the information of the result
     */
    private fun callResult(eventName:String, status:String, result: String? = null) : Intent {
        Log.d(tag, "callResult $eventName $status $result")
        return Intent(onCallServiceResult).apply {
            putExtra("eventName", eventName)
            putExtra("status", status)
            putExtra("result", result)
        }
    }

    /** Shortcut for success result */
    private fun resolve(eventName:String, result: String? = null) : Intent
    {
        return callResult(eventName, onMethodSuccess, result)
    }

    /** Shortcut for error result */
    private fun reject(eventName:String, result: String? = null) : Intent
    {
        try {
            // Every error result also ends the service. Only a failure from stopForeground is
            // ignored; stopSelf still runs.
            stopForeground(true)
        } catch (e: Exception) {
        }

        stopSelf()
        return callResult(eventName, onMethodError, result)
    }

    /**
     * Clears the flags and releases the native recorder. It leaves metering and the notification
     * timer running; callers stop those separately.
     */
    private fun resetRecorderState() {
        // Reset all state flags
        isPrepared = false
        isRecording = false
        isPaused = false

        // Clean up MediaRecorder
        mediaRecorder?.apply {
            try {
                // reset() comes before release() so the recorder returns to its idle state even
                // when it fails mid-recording.
                reset()
                release()
            } catch (e: Exception) {
                Log.e(tag, "Error releasing MediaRecorder", e)
            }
        }
        mediaRecorder = null
    }

    //region METERING

    /** Metering singleton for start and stop */
    object RecorderState {
        /**
         * Reported when there is no signal, when no recorder is attached, and after metering
         * stops.
         */
        private const val METERING_FLOOR_DB = -160.0

        var audioMetering = METERING_FLOOR_DB
            private set

        private var meteringHandler: Handler? = null
        private var meteringRunnable: Runnable? = null
        private var isMetering = false

        /**
         * Starts polling for the amplitude every 100ms
         * When called it stops the calcule and starts again for avoid multiple meteringHandlers
         */
        fun startMeteringSetter(mediaRecorder: MediaRecorder) {
            // Stop any previous polling before starting a new one
            stopMeteringSetter()

            // Set before anything is posted. stopMeteringSetter clears it, so a run that was
            // already dequeued returns without rescheduling.
            isMetering = true
            meteringHandler = Handler(Looper.getMainLooper())
            meteringRunnable = object : Runnable {
                override fun run() {
                    if (!isMetering) {
                        return
                    }

                    try {
                        // Defensive: verify recorder still exists before calling getMaxAmplitude
                        if (mediaRecorder != null) {
                            // getMaxAmplitude may throw RuntimeException if recorder has been reset/stopped
                            val maxAmp = try {
                                mediaRecorder.maxAmplitude
                            } catch (e: Throwable) {
                                // catch everything and stop metering
                                Log.w(tag, "getMaxAmplitude failed, stopping metering", e)
                                stopMeteringSetter()
                                return
                            }

                            audioMetering = if (maxAmp > 0) {
                                // Converts to dBFS against the 16-bit peak. For example, 32767
                                // gives 0 dB and 3277 gives about -20 dB. A value of 0, which is
                                // what the first read after start returns, maps to the floor.
                                20 * log10(maxAmp.toDouble() / 32767.0)
                            } else {
                                METERING_FLOOR_DB
                            }
                        } else {
                            // No recorder, stay at floor
                            audioMetering = METERING_FLOOR_DB
                        }

                        // Only schedule next run if we're still supposed to be metering
                        if (isMetering) {
                            // Polls every 100 ms after the first read, which is posted 200 ms
                            // after start.
                            meteringHandler?.postDelayed(this, 100)
                        }

                    } catch (e: IllegalStateException) {
                        Log.w(tag, "Recorder not in a valid state for metering. Stopping poller.", e)
                        stopMeteringSetter()
                    } catch (e: RuntimeException) {
                        Log.e(tag, "Unexpected error during metering. Stopping poller.", e)
                        stopMeteringSetter()
                    } catch (e: Exception) {
                        Log.e(tag, "Error during audio metering. Stopping poller.", e)
                        stopMeteringSetter()
                    }
                }
            }
            // Get the amplitute first, then polling it
            meteringHandler?.postDelayed(meteringRunnable!!, 200)
        }

        /** Stop metering and reset to floor value */
        fun stopMeteringSetter() {
            isMetering = false
            // The handler and runnable are dropped, so the next start builds fresh ones rather
            // than stacking a second poller.
            meteringRunnable?.let { meteringHandler?.removeCallbacks(it) }
            meteringHandler = null
            meteringRunnable = null
            audioMetering = METERING_FLOOR_DB
        }
    }

    /**
     * Returns the audio metering value
     */
    private fun getAudioMetering(): Double {
        return RecorderState.audioMetering
    }
    //endregion


    //region NOTIFICATION
    /**
     * Start the service as a foreground service
     * by showing a notification to the user
     *
     * Only called when the recorder starts
     */
    private fun startAsForeground() {

        // Only enters the foreground once isRecording is set, so startRecorder sets that flag
        // before calling here.
        if (!isRecording) return

        val contentIntent = Intent(this, MainActivity::class.java)
        // bring the existing activity to the front, clearing any activities above it
        contentIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        // The same request code and flags are used in updateNotification, so both places share one
        // PendingIntent. FLAG_IMMUTABLE is required from API 31.
        val pi = PendingIntent.getActivity(this, 4242, contentIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val foregroundNotification: Notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_FOREGROUND).apply {
            setChannelId(NOTIFICATION_CHANNEL_FOREGROUND)
            setColor(ContextCompat.getColor(applicationContext, R.color.ic_launcher_background))
            setContentIntent(pi)
            setShowWhen(false)
            setContentText(getString(R.string.audio_recording_notification_text))
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(getString(R.string.audio_recording_notification_title))
        }.build()

        // Run in the foreground as a microphone service
        startForeground(NOTIFICATION_ID, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
    }

    /**
     * Create the updated notification for showing
     * the recording state and elapsed time
     */
    private fun updateNotification(duration: String? = null, isPaused: Boolean = false) {
        // Check if notifications are enabled at the app level
        val notificationManager = NotificationManagerCompat.from(this)
        // When notifications are off, the paused path below is skipped too, and only the
        // startForeground from startAsForeground applies.
        if (!notificationManager.areNotificationsEnabled()) {
            Log.d(tag, "Notifications are disabled, skipping notification update.")
            return
        }

        val contentIntent = Intent(this, MainActivity::class.java)
        contentIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

        val pi = PendingIntent.getActivity(this, 4242, contentIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val durationText = duration ?: currentDuration

        val contentText = if (isPaused) {
            getString(R.string.audio_recording_notification_text_paused) + " ($durationText)"
        } else {
            getString(R.string.audio_recording_notification_text) + " ($durationText)"
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_FOREGROUND).apply {
            setChannelId(NOTIFICATION_CHANNEL_FOREGROUND)
            setColor(ContextCompat.getColor(applicationContext, R.color.ic_launcher_background))
            setContentIntent(pi)
            setShowWhen(false)
            setContentText(contentText)
            setSmallIcon(R.drawable.ic_notification)
            setContentTitle(getString(R.string.audio_recording_notification_title))
        }.build()

        // Both branches post under NOTIFICATION_ID, so the foreground notification is replaced in
        // place rather than duplicated.
        if (isPaused) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Start a handler to update the notification with an increasing time
     * This loop continues until stopNotificationUpdates is called
     */
    private fun startNotificationUpdates() {
        // Keeps the original start time across resumes. Only stopNotificationUpdates sets it back
        // to 0.
        if(recordingStartTime == 0L) recordingStartTime = System.currentTimeMillis()
        notificationUpdateHandler = Handler(Looper.getMainLooper())
        notificationUpdateRunnable = object : Runnable {
            override fun run() {
                // The loop ends on its own once isRecording is false.
                if (isRecording) {
                    // Subtract paused time from the elapsed time
                    val elapsedMillis = System.currentTimeMillis() - recordingStartTime - totalPausedTime
                    val seconds = (elapsedMillis / 1000) % 60
                    val minutes = (elapsedMillis / (1000 * 60)) % 60
                    val hours = (elapsedMillis / (1000 * 60 * 60))

                    currentDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds)
                    updateNotification(currentDuration, false)

                    // Update again in 1 second
                    notificationUpdateHandler?.postDelayed(this, 1000)
                }
            }
        }

        // Start the updater
        notificationUpdateHandler?.post(notificationUpdateRunnable!!)
    }

    /**
     * Pause the notification updates when recording is paused
     */
    private fun pauseNotificationUpdates() {
        // Record when pause happened
        lastPauseTime = System.currentTimeMillis()
        // The handler and runnable are set and cleared together. When the handler is null, the
        // safe call skips the argument, so the !! is never reached.
        notificationUpdateHandler?.removeCallbacks(notificationUpdateRunnable!!)
        updateNotification(currentDuration, true)
    }

    /**
     * Resume the notification updates when recording continues
     */
    private fun resumeNotificationUpdates() {
        // Add the pause duration to total paused time
        if (lastPauseTime > 0) {
            // Example: paused at 10,000 ms and resumed at 25,000 ms adds 15,000 ms to
            // totalPausedTime.
            totalPausedTime += System.currentTimeMillis() - lastPauseTime
            lastPauseTime = 0
        }
        startNotificationUpdates()
    }

    /**
     * Stop and clean up the recording time updates
     */
    private fun stopNotificationUpdates() {
        // Safe even if updates never started: with a null handler the !! argument is not
        // evaluated.
        notificationUpdateHandler?.removeCallbacks(notificationUpdateRunnable!!)
        notificationUpdateHandler = null
        notificationUpdateRunnable = null
        recordingStartTime = 0
        totalPausedTime = 0
        lastPauseTime = 0
        currentDuration = "00:00:00"
    }
    //endregion


    //region RECORD_ACTIONS
    /**
     * Start the record process
     */
    internal fun startRecorder(eventName: String, intent: Intent): Intent {
        // On API 34 and later this only checks FOREGROUND_SERVICE_SPECIAL_USE; below 34 it always
        // passes. It requests nothing.
        if(!checkAndRequestPermissions())
            return reject(eventName, "Required permissions not granted")

        if (!canStartForegroundService())
            return reject(eventName, "Cannot start service due to background restrictions")

        // "DEFAULT" is a marker value. It records to a fixed file in the cache directory, so each
        // default recording overwrites the previous one.
        val filePath = intent.getStringExtra("path") ?: "DEFAULT"

        val audioSource = intent.getIntExtra("AudioSourceAndroid", MediaRecorder.AudioSource.MIC)
        val outputFormat = intent.getIntExtra("OutputFormatAndroid", MediaRecorder.OutputFormat.MPEG_4)
        val audioEncoder = intent.getIntExtra("AudioEncoderAndroid", MediaRecorder.AudioEncoder.AAC)
        val audioSamplingRate = intent.getIntExtra("AudioSamplingRateAndroid", 48000)
        val audioEncodingBitRate = intent.getIntExtra("AudioEncodingBitRateAndroid", 128000)
        val audioChannels = intent.getIntExtra("AudioChannelsAndroid", 2)

        try {
            // Prepare output path
            audioFileURL = if(filePath == "DEFAULT"){
                "${applicationContext.cacheDir}/$defaultFileName"
            } else filePath

            // Setup the recorder
            if (mediaRecorder == null)
            {
                mediaRecorder = MediaRecorder()
            } else
            {
                // Any earlier recorder is released before a new one is built. The flags and the
                // elapsed-time updates are cleared along with it.
                resetRecorderState()
                stopNotificationUpdates()
                mediaRecorder = MediaRecorder()
            }

            // Configure MediaRecorder
            mediaRecorder!!.apply {
                // MediaRecorder requires this order: source, then format, then encoder and its
                // parameters.
                setAudioSource(audioSource)
                setOutputFormat(outputFormat)
                setAudioEncoder(audioEncoder)
                setAudioSamplingRate(audioSamplingRate)
                setAudioEncodingBitRate(audioEncodingBitRate)
                setAudioChannels(audioChannels)
                setOutputFile(audioFileURL)
            }

            // Must be true before startAsForeground, which returns early otherwise. The foreground
            // (microphone type) is entered before prepare/start opens the microphone.
            isRecording = true
            startAsForeground()

            mediaRecorder!!.prepare()
            isPrepared = true
            // start recording after successful prepare
            mediaRecorder!!.start()

            // Recording started
            isPaused = false

            // Initialize metering but continue if it fails
            try {
                if (mediaRecorder != null && isRecording) {
                    RecorderState.startMeteringSetter(mediaRecorder!!)
                }
            } catch (e: Exception) {
                Log.w(tag, "Could not start metering, continuing without it", e)
                // We don't return an error here, as metering is not critical
            }

            // Start showing notification updates with elapsed time
            startNotificationUpdates()

            return resolve(eventName, "file://$audioFileURL")
        } catch (e: Exception) {
            SentryLogcatAdapter.e(tag, "Exception while configuring recorder (outer)", e)
            // Reject
            stopForeground(true)
            resetRecorderState()
            return reject(eventName, e.message)
        }
    }

    /**
     * Resume the record process
     * if the process is paused, and the MediaRecorder is set
     */
    internal fun resumeRecorder(eventName: String, intent: Intent) : Intent
    {
        // Resume is only valid from the paused state. MediaRecorder.resume requires API 24.
        if (mediaRecorder != null && isPrepared && isPaused)
        {
            try {
                mediaRecorder!!.resume()
                isRecording = true
                isPaused = false

                // Resume metering
                try {
                    if (mediaRecorder != null) {
                        RecorderState.startMeteringSetter(mediaRecorder!!)
                    }
                } catch (e: Exception) {
                    Log.w(tag, "Could not start metering after resume, continuing without it", e)
                    // Continue without metering
                }

                // Resume notification updates
                resumeNotificationUpdates()
                return resolve(eventName, "Recorder resumed.")
            } catch (e: Exception) {
                Log.e(tag, "Recorder resume: ${e.message}")
                resetRecorderState()
                return reject(eventName, "resumeRecorder")
            }
        }
        return reject(eventName, "Recorder is not paused or not prepared.")
    }

    /**
     * Pause the record process
     * if the process is running and the MediaRecorder is set
     */
    internal fun pauseRecorder(eventName: String, intent: Intent) : Intent
    {
        if (mediaRecorder != null && isPrepared && isRecording) {
            try {
                // Metering stops before pause so the poller never queries a paused recorder.
                RecorderState.stopMeteringSetter()

                mediaRecorder!!.pause()
                isRecording = false
                isPaused = true

                // Pause notification updates
                pauseNotificationUpdates()
                return resolve(eventName, "Recorder paused.")
            } catch (e: Exception) {
                Log.e(tag, "pauseRecorder exception: ${e.message}")
                resetRecorderState()
                return reject(eventName, "pauseRecorder")
            }
        }
        // Pausing twice counts as success. Any other invalid state rejects, which also stops the
        // service.
        return if(isPaused) resolve(eventName, "Recorder is already paused.")
            else reject(eventName, "Recorder is not recording or not prepared.")
    }

    /**
     * Stops the recording process and returns the path of the file
     * All variables are reset and the MediaRecorder is released
     */
    internal fun stopRecorder(eventName: String, intent: Intent) : Intent
    {
        // A paused recording can be stopped directly.
        if(mediaRecorder != null && isPrepared && (isRecording || isPaused))
        {
            try {
                RecorderState.stopMeteringSetter()
                try {
                    // MediaRecorder.stop throws a RuntimeException when no valid audio was
                    // captured, for example when stopping right after start. The error is logged
                    // and the path is still returned.
                    mediaRecorder!!.stop()
                } catch (e: Exception) {
                    Log.e(tag, "Error during stop: ", e)
                }

                // Clean up time tracking
                stopNotificationUpdates()

                // Release the recorder
                resetRecorderState()

                // Update state flags
                isRecording = false
                isPaused = false

                stopForeground(true)

                return resolve(eventName, "file://$audioFileURL")
            } catch (e: RuntimeException)
            {
                Log.d(tag, "${e.message}")
                resetRecorderState()
                return reject(eventName, "stopRecord")
            }
        }
        return reject(eventName, "Recorder is not running or not prepared.")
    }

    //endregion

    private fun stopAllActivities()
    {
        RecorderState.stopMeteringSetter()
        stopNotificationUpdates()

        mediaRecorder?.apply {
            // Only attempt to stop if we think it's recording or prepared
            if (isPrepared && (isRecording || isPaused)) {
                try {
                    stop()
                } catch (e: Exception) {
                    Log.e(tag, "Error stopping mediaRecorder", e)
                }
            }
        }

        // Always reset and release to clean up native resources
        resetRecorderState()

        try
        {
            // Broadcast a stop intent so the UI can reset state if needed
            sendBroadcast(Intent(onCallServiceResult).apply {
                // Sent on every teardown, even when nothing was recording, so listeners see a
                // successful "stopRecorder" result.
                putExtra("eventName", "stopRecorder")
                putExtra("status", onMethodSuccess)
                putExtra("result", "Recorder stopped by system")
                setPackage(applicationContext.packageName)
            })
        } catch (e: Exception) {
            Log.e(tag, "Error broadcasting state reset", e)
        }

        isRecording = false
        isPaused = false

        stopForeground(true)
        stopSelf()
    }

    /** Called when the service will be removed */
    override fun onDestroy() {
        // Clean up resources; commands still queued are dropped
        serviceScope.cancel()
        stopAllActivities()
        super.onDestroy()
    }

    /** Called when the app's task is removed */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app away ends the recording instead of leaving it running.
        Log.d(tag, "Task removed; stopping recorder service")
        // Ensure everything is cleaned
        stopAllActivities()
        super.stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    companion object
    {
        internal val tag: String = "LVDAudioRecorderService"
        // Shared by the foreground start and every update, so only one recording notification
        // exists.
        private const val NOTIFICATION_ID = 2342
        private val defaultFileName = "sound.mp4"

        /** Methods received from the plugin to this service */
        val onCallServiceIntent: String = "com.selvonex.AUDIO_RECORDER_SERVICE_CALL"

        /** Method to plugin results */
        val onCallServiceResult : String = "com.selvonex.AUDIO_RECORD_SERVICE_RESULT"

        /** Status of the call handle response */
        val onMethodSuccess : String = "audio_recorder_service_call_success"
        val onMethodError : String = "audio_recorder_service_call_error"

        /** Foreground notification */
        val NOTIFICATION_CHANNEL_FOREGROUND : String = "com.selvonex.AUDIO_RECORDER_SERVICE_CHANNEL"
    }

    private fun checkAndRequestPermissions() : Boolean
    {
        // UPSIDE_DOWN_CAKE is API 34.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE) != PackageManager.PERMISSION_GRANTED
        )
        {
            return false
        }

        return true
    }

    /**
     * Check if the service can start a foreground service
     * based on the app's background restrictions
     */
    private fun canStartForegroundService(): Boolean {
        // Check whether the user has restricted the app's background activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // From API 31, the user can restrict background activity; the recording is refused in
            // that case.
            if (activityManager.isBackgroundRestricted) {
                return false
            }
        }
        return true
    }
}
