/*
 * Exposes a React Native module that runs audio recording in a bound Android service by sending it
 * command intents and waiting for the service's reply broadcasts. The module then mirrors the
 * recorder's stopped, recording or paused state back to JavaScript. Every command goes through
 * callServiceMethod, which registers a one-shot receiver for the reply before starting the service
 * with the intent; the reply's status picks the callback branch that updates RecorderState and
 * settles the promise. RecorderState owns the timing fields and a main-looper tick loop that emits
 * position and metering at the subscription interval. Audio focus loss, phone calls and service
 * loss pause, resume or reset that state. initialize must run before any call that touches
 * audioManager or audioFocusRequest.
 */
package com.selvonex

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the binding, the lifecycle flags and the focus and phone listeners that all JS commands
 * share. Its own onRequestPermissionsResult returns false, so permission results are handled by
 * the listener lambda that startRecorder passes to requestPermissions.
 */
class LVDAudioRecorder(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext), PermissionListener {

    companion object {
        /**
         * Sent with the runtime permission request; the answer comes back to the lambda given in
         * startRecorder, not to this class's onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_CODE = 123
        /**
         * Serves both as the module name that getName hands to React Native and as the log tag.
         */
        var tag = "LVDAudioRecorder"
        private var defaultFileName = "sound.mp4"
    }

    /**
     * Only the serviceConnection callbacks change this; checkAndBindService reads it to decide
     * whether a bind is needed.
     */
    private var isBound = false
    /**
     * Filled from the LocalBinder on connect and cleared on disconnect. Commands in this class
     * reach the service through intents rather than through this reference.
     */
    private var audioRecorderService: LVDAudioRecorderService? = null
    /**
     * Snapshot taken in onHostPause; onHostResume compares it with the current state and then
     * clears it.
     */
    private var wasRecordingBeforeBackground = false
    private var wasInterruptedInBackground = false
    /**
     * Set in onHostResume when a recording active at pause time is no longer recording and no
     * interruption was noted; startRecorder and resumeRecorder clear it.
     */
    private var wasShutDownBySystem = false
    /**
     * The SupervisorJob keeps one failing child from cancelling the others; onHostDestroy cancels
     * the whole scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Set when a call starts during recording, so that the IDLE call state knows whether it should
     * resume.
     */
    private var shouldResumeAfterInterruption = false
    /**
     * Assigned in initialize; requestAudioFocus or abandonAudioFocus before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var audioManager: AudioManager
    /**
     * Built once in setupAudioFocusListener; the same object is used to request focus and to
     * abandon it.
     */
    private lateinit var audioFocusRequest: AudioFocusRequest
    private var audioFocusChangeListener: AudioManager.OnAudioFocusChangeListener? = null
    /**
     * Assigned only when READ_PHONE_STATE is granted, which is why cleanupPhoneStateListener
     * checks isInitialized first.
     */
    private lateinit var phoneStateListener: PhoneStateListener
    /**
     * Used only on API 31 and later, where it forwards call-state changes to phoneStateListener.
     */
    private var telephonyCallback: TelephonyCallback? = null
    /**
     * The handler and runnable of the five-second focus loop; both are null while no loop runs.
     */
    private var audioFocusHandler: Handler? = null
    private var audioFocusRunnable: Runnable? = null

    /**
     * Receives every result broadcast from the service, including replies also seen by the
     * per-call receivers in callServiceMethod. It only logs "sendEvent" payloads and resets state
     * when the service reports that the system stopped it.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return;
            }
            val eventName = intent.getStringExtra("eventName")
            if (eventName == "sendEvent") {
                val params = Arguments.createMap()
                params.putString("eventName", intent.getStringExtra("eventName"))
                if (intent.extras != null) {
                    // Every extra is read with getStringExtra, so an extra stored with a
                    // non-String type is put into the map as null.
                    intent.extras!!.keySet().forEach { key ->
                        params.putString(key, intent.getStringExtra(key))
                    }
                }
                Log.d(tag, "SendEvent received with data: $params")
            } else {
                val status = intent.getStringExtra("status")
                val result = intent.getStringExtra("result") ?: ""
                // Only this exact triple, stopRecorder with success and the text "Recorder stopped
                // by system", counts as a service-side stop; any other stopRecorder reply is left
                // to the receiver of the call that sent it.
                if (eventName == "stopRecorder" && status == LVDAudioRecorderService.onMethodSuccess && result == "Recorder stopped by system") {
                    Log.d(tag, "Received stop event from service being destroyed. Resetting state.")
                    // The state setter emits an event on every assignment, so this guard avoids
                    // sending a second stopped event.
                    if (recorderState.state != RecorderState.STOPPED) {
                        recorderState.onStop()
                    }
                }
            }
        }
    }

    /**
     * The value returned here is the name under which JavaScript finds this module.
     */
    override fun getName(): String {
        return tag
    }

    /**
     * Because the request accepts delayed gain, the system may answer AUDIOFOCUS_REQUEST_DELAYED;
     * that counts as false here, and the gain then arrives later through the listener.
     */
    private fun requestAudioFocus(): Boolean {
        // Directly call requestAudioFocus and return the result
        return audioManager.requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Every five seconds on the main looper, while the state is RECORDING, this re-requests focus.
     * If that is refused it tries once more, and on success it feeds AUDIOFOCUS_GAIN to the
     * listener.
     */
    private fun startPeriodicAudioFocusCheck() {
        // A check left from an earlier start is dropped, so only one loop runs.
        stopPeriodicAudioFocusCheck()
        audioFocusHandler = Handler(Looper.getMainLooper())
        audioFocusRunnable = object : Runnable {
            override fun run() {
                if (recorderState.state == RecorderState.RECORDING) {
                    val hasAudioFocus = requestAudioFocus()
                    if (!hasAudioFocus) {
                        Log.d(tag, "Periodic audio focus check failed, attempting to regain focus")
                        
                        // Try to regain focus
                        val newFocusRequestResult = requestAudioFocus()
                        if (newFocusRequestResult) {
                            Log.d(tag, "Successfully regained audio focus")
                            // The listener's GAIN branch acts only when the state is PAUSED, so
                            // nothing changes unless the state moved between the check above and
                            // this call.
                            audioFocusChangeListener?.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
                        }
                    }
                }
                // Schedule next check in 5 seconds
                audioFocusHandler?.postDelayed(this, 5000L)
            }
        }
        // The first check runs on the next main-looper pass; later checks follow at five-second
        // spacing.
        audioFocusHandler?.post(audioFocusRunnable!!)
    }

    private fun stopPeriodicAudioFocusCheck() {
        // The safe call skips evaluating the argument when no handler exists, so a first call with
        // both fields null does nothing.
        audioFocusHandler?.removeCallbacks(audioFocusRunnable!!)
        audioFocusHandler = null
        audioFocusRunnable = null
    }

    private fun sendEvent(eventName: String, params: Any?) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
    }

    /**
     * One RecorderState per module instance, shared by the JS methods, the focus and phone
     * listeners and the lifecycle callbacks.
     */
    internal var recorderState = RecorderState(reactContext, this)

    /**
     * Tracks the state string and the timing of one recording session. Its methods are called from
     * receiver callbacks that run on the main thread, which is also where its Handler posts ticks.
     */
    class RecorderState(private val reactContext: ReactApplicationContext, val recorder: LVDAudioRecorder) {
        companion object {
            const val STOPPED = "stopped"
            const val RECORDING = "recording"
            const val PAUSED = "paused"
            const val JS_EVENT_NAME = "rn-recordback"
        }

        // Each assignment emits "rn-recordingstatechanged" with the new string, even when the
        // value does not change.
        var state: String = STOPPED
            set(value) {
                field = value
                sendEvent("rn-recordingstatechanged", value)
            }

        private fun sendEvent(eventName: String, params: Any?) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
        }

        // Times are SystemClock.elapsedRealtime milliseconds, and the position leaves out pauses.
        // For example, start at 10000, pause at 13000 and resume at 15000 give totalPausedTime
        // 2000, so a tick at 18000 reports 18000 - 10000 - 2000 = 6000 ms and progress 6.
        var startTime: Long = 0
        var elapsedTime: Long = 0
        var pausedTime: Long = 0
        var totalPausedTime: Long = 0
        var progress: Int = 0

        // Delay between ticks in milliseconds, set from JS through setSubscriptionDuration.
        var subscriptionDuration: Long = 0
        var runningHandler: Handler? = null
        var runningRunnable: Runnable? = null

        private fun resetTimers() {
            startTime = 0
            elapsedTime = 0
            pausedTime = 0
            totalPausedTime = 0
            progress = 0
        }

        
        fun onStart() {
            // A tick loop left from an earlier start is dropped before the new one begins.
            runningHandler?.removeCallbacks(runningRunnable!!)
            // Timers are cleared before startTime is taken, so the new session's baseline is the
            // moment of this call.
            resetTimers()
            state = RECORDING
            startTime = SystemClock.elapsedRealtime()

            runningHandler = Handler(Looper.getMainLooper())
            // Each tick recomputes the position from the clock instead of adding up intervals, so
            // late ticks do not build up drift.
            runningRunnable = Runnable {
                if (startTime == 0L) {
                    startTime = SystemClock.elapsedRealtime()
                }
                elapsedTime = SystemClock.elapsedRealtime() - startTime - totalPausedTime
                // Elapsed time goes negative when totalPausedTime is larger than the real run
                // time, for example after onResume with pausedTime still 0. The baseline then
                // restarts at the current time with no paused time, and the count begins again
                // from zero.
                if (elapsedTime < 0) {
                    elapsedTime = 0
                    startTime = SystemClock.elapsedRealtime()
                    totalPausedTime = 0
                }
                // Whole seconds, truncated: 6999 ms gives progress 6.
                progress = (elapsedTime / 1000).toInt()

                // The level is read from the service's shared state and truncated to an Int for
                // the event.
                val currentMetering = LVDAudioRecorderService.RecorderState.audioMetering

                val params = Arguments.createMap()
                params.putInt("currentPosition", elapsedTime.toInt())
                params.putInt("currentMetering", currentMetering.toInt())
                sendEvent(JS_EVENT_NAME, params)
                runningHandler?.postDelayed(runningRunnable!!, subscriptionDuration)
            }
            // The first tick fires after one interval, not at once.
            runningHandler?.postDelayed(runningRunnable!!, subscriptionDuration)
        }

        // Removes the pending tick but keeps the handler and runnable, which onResume reposts.
        fun onPause() {
            state = PAUSED
            pausedTime = SystemClock.elapsedRealtime()
            runningHandler?.removeCallbacks(runningRunnable!!)
        }

        fun onResume() {
            // startTime is 0 only before onStart or after onStop, when there is no runnable to
            // repost, so a full start is done instead. Outside that span runningRunnable is set,
            // and the !! below relies on that.
            if (startTime == 0L) {
                onStart()
                return
            }
            state = RECORDING
            // Adds the length of this pause. For example, a pause at 13000 and a resume at 15000
            // add 2000.
            totalPausedTime += SystemClock.elapsedRealtime() - pausedTime
            runningHandler?.postDelayed(runningRunnable!!, subscriptionDuration)
        }

        // Drops the tick loop completely and zeroes the timers, so a later onResume goes through
        // onStart.
        fun onStop() {
            state = STOPPED
            runningHandler?.removeCallbacks(runningRunnable!!)
            runningHandler = null
            runningRunnable = null
            resetTimers()
        }
    }

    private val serviceConnection = object : ServiceConnection {
        // The cast expects the LocalBinder that the service returns from onBind.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as LVDAudioRecorderService.LocalBinder
            audioRecorderService = binder.getService()
            isBound = true
        }

        // Android calls this when the bound service's process goes away while bound; the
        // JS-visible state is reset so it does not stay "recording".
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.d(tag, "Service disconnected")
            if (recorderState.state != RecorderState.STOPPED) {
                Log.d(tag, "Service was disconnected while recording was active. Resetting state.")
                recorderState.onStop()
            }
            audioRecorderService = null
            isBound = false
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it does not exist; isBound becomes true only later,
     * in onServiceConnected.
     */
    private fun checkAndBindService() {
        if (!isBound) {
            val serviceIntent = Intent(reactContext, LVDAudioRecorderService::class.java)
            reactContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Order matters: the result receiver and the focus objects must exist before any command can
     * run, and the lifecycle listener and the bind follow.
     */
    override fun initialize() {
        super.initialize()
        
        // Reset state in case app was restarted
        coroutineScope.launch {
            try {
                // Check if the recorder is still marked as recording
                if (recorderState.state == RecorderState.RECORDING) {
                    // Reset the UI state
                    withContext(Dispatchers.Main) {
                        recorderState.onStop()
                    }
                    Log.d(tag, "Reset recorder state during initialization as app was restarted")
                }
            } catch (e: Exception) {
                Log.e(tag, "Error checking recorder state during initialization", e)
            }
        }

        val filter = IntentFilter(LVDAudioRecorderService.onCallServiceResult)
        // RECEIVER_NOT_EXPORTED limits this receiver to broadcasts sent from inside the app.
        reactContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        
        // Initialize AudioManager and add audio focus change listener
        audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        setupAudioFocusListener()

        reactContext.addLifecycleEventListener(object : LifecycleEventListener {
            override fun onHostResume() {
                // A recording active at pause time that is no longer recording on return, with no
                // interruption flagged, is treated as stopped by the system.
                if (wasRecordingBeforeBackground && recorderState.state != RecorderState.RECORDING) {
                    if (!wasInterruptedInBackground) {
                        wasShutDownBySystem = true
                    }
                }
                // Reset the interruption flag when resuming
                wasRecordingBeforeBackground = false
                wasInterruptedInBackground = false
            }
            
            override fun onHostPause() {
                wasRecordingBeforeBackground = recorderState.state == RecorderState.RECORDING
            }
            
            // Cancels pending coroutines, asks the service to stop an active or paused recording,
            // then releases the phone listener, audio focus and focus loop. The try block keeps
            // one failing step from being thrown out of the host callback.
            override fun onHostDestroy() {
                try {
                    coroutineScope.cancel()
                    
                    if (recorderState.state == RecorderState.RECORDING || recorderState.state == RecorderState.PAUSED) {
                        // The reply arrives asynchronously through callServiceMethod's receiver,
                        // possibly after the host is gone.
                        callServiceMethod("stopRecorder") { success, result ->
                            if (success) {
                                Log.d(tag, "Recorder stopped successfully")
                                recorderState.onStop()
                            } else {
                                Log.e(tag, "Failed to stop recorder: $result")
                            }
                        }
                    }
                    
                    // Ensure these are called within a try-catch
                    cleanupPhoneStateListener()
                    // Uses the listener-based abandon call, whereas stopRecorder releases focus
                    // through abandonAudioFocusRequest.
                    audioManager.abandonAudioFocus(audioFocusChangeListener)
                    stopPeriodicAudioFocusCheck()
                } catch (e: Exception) {
                    Log.e(tag, "Error during onHostDestroy cleanup", e)
                }
            }
        })

        checkAndBindService()
    }

    /**
     * Builds the focus listener and the single AudioFocusRequest that it is attached to. Every
     * kind of loss, including the duckable one, pauses; only full GAIN resumes.
     */
    private fun setupAudioFocusListener() {
        // Pause on any focus loss, resume on regaining focus
        audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    if (recorderState.state == RecorderState.RECORDING) {
                        // The state changes only after the service confirms the pause, so a failed
                        // pause leaves it at RECORDING.
                        callServiceMethod("pauseRecorder") { success, result ->
                            if (success) {
                                recorderState.onPause()
                            } else {
                                Log.e(tag, "Error pausing recorder: $result")
                            }
                        }
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (recorderState.state == RecorderState.PAUSED) {
                        callServiceMethod("resumeRecorder") { success, result ->
                            if (success) {
                                recorderState.onResume()
                            } else {
                                Log.e(tag, "Error resuming recorder: $result")
                            }
                        }
                    }
                }
            }
        }

        audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAcceptsDelayedFocusGain(true)
            .setOnAudioFocusChangeListener(audioFocusChangeListener!!)
            .build()
    }

    /**
     * Releases focus with the same request object that was used to gain it.
     */
    private fun abandonAudioFocus() {
        audioManager.abandonAudioFocusRequest(audioFocusRequest)
    }

    /**
     * Unregisters both the API 31+ callback and the legacy listener. Errors are logged and not
     * rethrown, so stop and destroy paths carry on.
     */
    private fun cleanupPhoneStateListener() {
        try {
            val telephonyManager =
                reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback?.let {
                    telephonyManager.unregisterTelephonyCallback(it)
                    telephonyCallback = null
                }
            }

            // phoneStateListener is lateinit and set only when permission was granted, so it is
            // checked before use.
            if (::phoneStateListener.isInitialized) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
        } catch (e: Exception) {
            Log.e(tag, "Error cleaning up phone state listener", e)
        }
    }

    /**
     * Cleans up first so that repeated starts do not stack registrations. The listener object is
     * built on every API level, because on API 31+ the TelephonyCallback forwards to it.
     */
    private fun initializePhoneStateListener() {
        // First clean up any existing listeners
        cleanupPhoneStateListener()
        
        val telephonyManager =
            reactContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // Ensure READ_PHONE_STATE permission is granted
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.w(tag, "READ_PHONE_STATE permission not granted. Phone state listener not initialized.")
            return
        }

        phoneStateListener = object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, phoneNumber: String) {
                when (state) {
                    TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK -> {
                        // Store that we were recording when the call started
                        if (recorderState.state == RecorderState.RECORDING) {
                            // Set before the reply arrives and cleared again if the pause fails,
                            // so that IDLE does not resume a recorder that never paused.
                            shouldResumeAfterInterruption = true
                            callServiceMethod("pauseRecorder") { success, _ ->
                                if (success) {
                                    recorderState.onPause()
                                } else {
                                    shouldResumeAfterInterruption = false
                                }
                            }
                        }
                    }
                    TelephonyManager.CALL_STATE_IDLE -> {
                        if (shouldResumeAfterInterruption) {
                            // Cleared before resuming, so a repeated IDLE event resumes only once.
                            shouldResumeAfterInterruption = false
                            callServiceMethod("resumeRecorder") { success, _ ->
                                if (success) {
                                    recorderState.onResume()
                                }
                            }
                        }
                    }
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            telephonyCallback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                override fun onCallStateChanged(state: Int) {
                    // The newer callback gives no phone number, so an empty string is passed.
                    phoneStateListener.onCallStateChanged(state, "")
                }
            }

            try {
                telephonyManager.registerTelephonyCallback(
                    ContextCompat.getMainExecutor(reactContext),
                    telephonyCallback!!
                )
            } catch (e: Exception) {
                Log.e(tag, "Error registering telephony callback", e)
                telephonyCallback = null
            }
        } else {
            @Suppress("DEPRECATION")
            try {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
            } catch (e: Exception) {
                Log.e(tag, "Error registering phone state listener", e)
            }
        }
    }

    /**
     * Each call makes its own receiver, registered before the intent goes out so the reply cannot
     * be missed. The receiver matches replies by the eventName extra, which is set to the method
     * name. The callback runs on the main thread, where receivers registered without a handler are
     * dispatched.
     */
    private fun callServiceMethod(method: String, params: Map<String, Any>? = null, callback: (Boolean, String) -> Unit) {
        // Create a receiver specifically for this callback
        val localReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Only handle our specific method
                if (intent != null && intent.getStringExtra("eventName") == method) {
                    val status = intent.getStringExtra("status")
                    val result = intent.getStringExtra("result") ?: ""

                    Log.d(tag, "Received status for $method: $status / $result")

                    // Call the callback with success/failure
                    when (status) {
                        // The status decides which branch runs; a missing or unknown status is
                        // reported as failure with the text "Unknown status".
                        LVDAudioRecorderService.onMethodSuccess -> callback(true, result)
                        LVDAudioRecorderService.onMethodError -> callback(false, result)
                        else -> callback(false, "Unknown status")
                    }
                    // Unregister this receiver once its own method's reply has arrived
                    reactContext.unregisterReceiver(this)
                }
            }
        }
        
        // Register the receiver before sending the intent
        reactContext.registerReceiver(
            localReceiver, 
            IntentFilter(LVDAudioRecorderService.onCallServiceResult), 
            Context.RECEIVER_NOT_EXPORTED
        )
        
        // Now send the intent
        val intent = Intent(LVDAudioRecorderService.onCallServiceIntent)
        // The service echoes eventName in its reply, which is what the receiver above matches on.
        intent.putExtra("eventName", method)
        intent.putExtra("method", method)
        // Int values are sent as Int extras and everything else as its toString, so a Double of
        // 2.0 arrives as the string "2.0".
        params?.forEach { (key, value) -> if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, value.toString()) }
        // Setting the package makes the intent explicit to this app, which service starts require
        // on Android 5.0 and later.
        intent.setPackage(reactContext.packageName) // Specify the package explicitly
        
        Log.d(tag, "Sending intent: $intent")

        // Only a start uses startForegroundService, which obliges the service to call
        // startForeground shortly after.
        val isStartingService = method == "startRecorder"
        
        try {
            if (isStartingService) {
                reactContext.startForegroundService(intent)
            } else {
                reactContext.startService(intent)
            }
        } catch (e: Exception) {
            // Falls back to a plain startService; if that fails too, the inner catch ends the call
            // with an error.
            Log.w(tag, "Failed to start foreground service: ${e.message}")
            try {
                reactContext.startService(intent)
            } catch (e: Exception) {
                // If service start also fails, call the callback with an error
                Log.e(tag, "Failed to start service: ${e.message}")
                // The receiver is removed here because no reply will come, and the caller gets a
                // failed callback.
                reactContext.unregisterReceiver(localReceiver)
                callback(false, "Failed to start service: ${e.message}")
            }
        }
    }

    /**
     * Clears the lifecycle and interruption flags and checks RECORD_AUDIO, plus
     * FOREGROUND_SERVICE_SPECIAL_USE on API 34+, asking only for the missing ones. Once
     * permissions are in place, it registers the phone listener if READ_PHONE_STATE is already
     * granted, takes audio focus, sends the start command and starts the focus loop.
     */
    @ReactMethod
    fun startRecorder(filename: String, audioSet: ReadableMap?, promise: Promise) { 
        wasShutDownBySystem = false
        wasInterruptedInBackground = false
        shouldResumeAfterInterruption = false

        val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
        
        // Always add foreground service permission for API 34+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE)
        }

        val activity = reactContext.currentActivity as? PermissionAwareActivity
        // The request needs a PermissionAwareActivity, so without a current activity this rejects
        // even when every permission is already granted.
        if (activity == null) {
            promise.reject("ACTIVITY_NOT_FOUND", "Unable to request permissions")
            return
        }

        val deniedPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(reactContext, it) != PackageManager.PERMISSION_GRANTED
        }

        // Check if READ_PHONE_STATE is granted
        val readPhoneStateGranted = ContextCompat.checkSelfPermission(
            reactContext, 
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        if (deniedPermissions.isNotEmpty()) {
            activity.requestPermissions(
                deniedPermissions.toTypedArray(),
                PERMISSION_REQUEST_CODE,
                PermissionListener { requestCode, permissions, grantResults ->
                    val allGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                    if (allGranted) {
                        if (readPhoneStateGranted) {
                            initializePhoneStateListener()
                        }
                        if (requestAudioFocus()) {
                            // The focus loop starts as soon as the command is sent, before the
                            // service replies.
                            startRecorderAfterPermissionGranted(filename, audioSet, promise)
                            startPeriodicAudioFocusCheck()
                        } else {
                            promise.reject("AUDIO_FOCUS_REQUEST_FAILED", "Failed to request audio focus")
                        }
                    } else {
                        promise.reject("PERMISSION_DENIED", "Required permissions were not granted")
                    }
                    // Returning true tells React Native that this listener has handled the result
                    // and can be removed.
                    true
                }
            )
        } else {
            if (readPhoneStateGranted) {
                initializePhoneStateListener()
            }
            // Check and request audio focus
            if (requestAudioFocus()) {
                startRecorderAfterPermissionGranted(filename, audioSet, promise)
                startPeriodicAudioFocusCheck()
            } else {
                promise.reject("AUDIO_FOCUS_REQUEST_FAILED", "Failed to request audio focus")
            }
        }
    }

    /**
     * Builds the path in the app's private files directory; for example, "a.mp4" becomes
     * filesDir/a.mp4. The promise resolves with that path only after the service confirms the
     * start.
     */
    private fun startRecorderAfterPermissionGranted(filename: String, audioSet: ReadableMap?, promise: Promise) {
        val path = reactContext.filesDir.absolutePath + "/" + filename

        val method = "startRecorder"
        val params = mutableMapOf<String, Any>("path" to path)
        // The service reads audioSet's recorder settings (AudioSourceAndroid, ...) as Int extras.
        audioSet?.toHashMap()?.forEach { (key, value) -> if (value is Number) params[key] = value.toInt() }
        
        callServiceMethod(method, params) { success, result ->
            if (success) {
                // The tick loop begins only after a confirmed start, so a rejected start leaves
                // the state at STOPPED.
                recorderState.onStart()
                promise.resolve(path)
            } else {
                promise.reject(method, result)
            }
        }
    }


    /**
     * Clearing shouldResumeAfterInterruption keeps a later end-of-call event from resuming a
     * second time.
     */
    @ReactMethod
    fun resumeRecorder(promise: Promise) {
        wasShutDownBySystem = false
        wasInterruptedInBackground = false
        shouldResumeAfterInterruption = false
        // The try covers only errors thrown while sending; errors reported by the service come
        // through the callback.
        try {
            val method = "resumeRecorder"
            callServiceMethod(method) { success, result ->
                if (success) {
                    recorderState.onResume()
                    promise.resolve(result)
                } else {
                    promise.reject("LVDAudioRecorder", "Error: $result")
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error resuming recorder", e)
            promise.reject("LVDAudioRecorder", "Error: ${e.message}")
        }
    }

    @ReactMethod
    fun pauseRecorder(promise: Promise) {
        try {
            val method = "pauseRecorder"
            callServiceMethod(method) { success, result ->
                if (success) {
                    recorderState.onPause()
                    promise.resolve(result)
                } else {
                    promise.reject("LVDAudioRecorder", "Error: $result")
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error pausing recorder", e)
            promise.reject("LVDAudioRecorder", "Error: ${e.message}")
        }
    }

    @ReactMethod
    fun stopRecorder(promise: Promise) {
        try {
            val method = "stopRecorder"
            callServiceMethod(method) { success, result ->
                if (success) {
                    // After a confirmed stop, focus is released, the loop and phone listener are
                    // removed, and the state is reset, in that order.
                    abandonAudioFocus()
                    stopPeriodicAudioFocusCheck()
                    cleanupPhoneStateListener()
                    recorderState.onStop()
                    promise.resolve(result)
                } else {
                    promise.reject("LVDAudioRecorder", "Error: $result")
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error stopping recorder", e)
            promise.reject("LVDAudioRecorder", "Error: ${e.message}")
        }
    }

    @ReactMethod
    fun setSubscriptionDuration(sec: Double, promise: Promise) {
        // Seconds become whole milliseconds, truncated: 0.5 gives 500 and 0.0004 gives 0. The new
        // value takes effect at the next repost.
        val intervalMillis = (sec * 1000).toLong()
        recorderState.subscriptionDuration = intervalMillis
        promise.resolve("setSubscriptionDuration: $intervalMillis")
    }

    @ReactMethod
    fun getRecorderState(promise: Promise) {
        promise.resolve(recorderState.state)
    }

    @ReactMethod
    fun getRecordingProgress(promise: Promise) {
        // Whole seconds as of the last tick; 0 once stopped.
        promise.resolve(recorderState.progress)
    }

    /**
     * Resolves the duration in seconds as a Double, and resolves 0.0 instead of rejecting for a
     * blank path, a missing file, absent or negative metadata, or any exception. For example, 2345
     * ms resolves 2.345.
     */
    @ReactMethod
    fun estimateAudioFileDuration(path: String, promise: Promise) {
        if (path.isBlank()) {
            Log.w(tag, "Path is empty or blank")
            promise.resolve(0.0)
            return
        }

        var tempUri: Uri? = null
        var retriever: MediaMetadataRetriever? = null
        try {
            val fileToCheck = File(path)
            if (!fileToCheck.exists()) {
                Log.w(tag, "Source file does not exist: $path")
                promise.resolve(0.0)
                return
            }
            Log.d(tag, "Source file exists: $path")

            var uriToUse = Uri.parse(path)

            // Check if the path contains spaces or is URL-encoded
            if (path.contains(" ") || path.contains("%20")) {
                val sourceUri = Uri.fromFile(fileToCheck)
                tempUri = Uri.fromFile(File.createTempFile("audio_", ".${File(path).extension}", reactContext.cacheDir))

                // If either stream opens as null, the copy is skipped and the empty temp file is
                // what gets read.
                reactContext.contentResolver.openInputStream(sourceUri)?.use { inputStream ->
                    reactContext.contentResolver.openOutputStream(tempUri!!)?.use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }

                uriToUse = tempUri
                Log.d(tag, "File copied to temporary location: $uriToUse")
            }

            retriever = MediaMetadataRetriever()
            retriever.setDataSource(reactContext, uriToUse)

            // Duration metadata is a string of milliseconds; toLongOrNull turns a missing or
            // non-numeric value into null.
            val durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            Log.d(tag, "Duration: $durationMillis")
            if (durationMillis == null) {
                Log.e(tag, "Invalid duration value")
                promise.resolve(0.0)
                return
            }

            if (durationMillis < 0) {
                Log.e(tag, "Negative duration value: $durationMillis")
                promise.resolve(0.0)
                return
            }

            val durationSeconds = durationMillis / 1000.0
            Log.d(tag, "Duration final: $durationSeconds")
            promise.resolve(durationSeconds)

        } catch (e: SecurityException) {
            Log.e(tag, "Permission denied to access the file", e)
            promise.resolve(0.0)
        } catch (e: IOException) {
            Log.e(tag, "Error accessing the file", e)
            promise.resolve(0.0)
        } catch (e: IllegalArgumentException) {
            Log.e(tag, "The file is not a valid audio file", e)
            promise.resolve(0.0)
        } catch (e: Exception) {
            Log.e(tag, "An unexpected error occurred", e)
            promise.resolve(0.0)
        } finally {
            // finally also runs after the early returns inside the try, so the retriever is
            // released and the temp file deleted on every path.
            retriever?.release()
            tempUri?.let {
                try {
                    // A URI from Uri.fromFile has the absolute file path as its path, so this
                    // deletes the copy made above.
                    File(it.path!!).delete()
                } catch (e: Exception) {
                    Log.w(tag, "Failed to clean up temporary file: ${e.message}")
                }
            }
        }
    }

    /**
     * Undoes what initialize registered and bound, after removing the phone listener.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        cleanupPhoneStateListener()
        // The unregister and the unbind pair with what initialize registered and bound.
        reactContext.unregisterReceiver(broadcastReceiver)
        reactContext.unbindService(serviceConnection)
    }

    /**
     * Always returns false; startRecorder's requests pass their own listener, so no result is
     * handled here.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        return false
    }
}
