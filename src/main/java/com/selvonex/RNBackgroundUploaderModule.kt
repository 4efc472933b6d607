/*
 * Uploads one local file per call as a multipart POST from a React Native app and reports
 * progress, completion, errors and status back to JavaScript. startUpload registers the task with
 * UploadService, starts that foreground service if needed, and runs a blocking OkHttp call on an
 * IO coroutine. The request body streams the file and pushes throttled progress into
 * UploadService's event stream, which the init block collects and forwards as JS events.
 * Completion and failure are sent directly from the upload coroutine, and the service is stopped
 * whenever UploadService's active-upload list becomes empty. The shared taskStatuses map records
 * each task's state for checkStatus.
 */
package com.selvonex

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.buffer
import okio.source
import org.json.JSONObject

class RNBackgroundUploaderModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Shared by every upload, with 30-second connect, write and read timeouts; cancelUpload finds
   * in-flight calls on this client's dispatcher by their request tag.
   */
  val client = OkHttpClient.Builder()
    .connectTimeout(30, TimeUnit.SECONDS)
    .writeTimeout(30, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .build()

  /**
   * Maps each taskId to the IO job that runs it, so cancelUpload can cancel that job.
   */
  private val uploadTasks = mutableMapOf<String, Job>()
  /**
   * Holds "uploading", "completed", "error" or "cancelled" per taskId; it is concurrent because
   * both IO coroutines and bridge calls write to it.
   */
  val taskStatuses = ConcurrentHashMap<String, String>()

  /**
   * Runs the event collector and the progress emits on the main thread; onCatalystInstanceDestroy
   * cancels it, which ends both.
   */
  private val scope = CoroutineScope(Dispatchers.Main + Job())
  private val uploadCollectors = mutableMapOf<String, Job>()

  init {
    // sendEvent reads the context from UploadService, so this must be set before any event can
    // reach JS.
    UploadService.reactContext = reactContext

    // Forward upload events from the service to JS
    scope.launch {
      // Suspends for the module's lifetime, turning each service event into the matching JS event
      // name.
      UploadService.uploadEvents.collect { event ->
        when (event) {
          is UploadService.Companion.UploadEvent.Progress -> {
            val params = Arguments.createMap().apply {
              putString("taskId", event.taskId)
              putDouble("progress", event.progress)
            }
            sendEvent("uploadProgress", params)
          }
          is UploadService.Companion.UploadEvent.Complete -> {
            val params = Arguments.createMap().apply {
              putString("taskId", event.taskId)
            }
            sendEvent("uploadComplete", params)
          }
          is UploadService.Companion.UploadEvent.Error -> {
            // Error text is decoded the same way as the messages built in startUpload, giving a
            // numeric code and a string message.
            val error = parseErrorJson(event.error)
            SentryLogcatAdapter.e("RNBackgroundUploader", "#### 3) Error uploading file: ${error.code} ${error.message}");
            val params = Arguments.createMap().apply {
              putString("taskId", event.taskId)
              putInt("code", error.code)
              putString("message", error.message)
            }
            sendEvent("uploadError", params)
          }
        }
      }
    }
  }

  /**
   * Produces a code and message from an error string: a missing code becomes -1, an object-valued
   * message is re-serialized as text, and a missing message key uses the whole input. For example,
   * {"code": 403, "message": {"detail": "X"}} gives 403 and {"detail":"X"}.
   */
  private fun parseErrorJson(jsonString: String?): ParsedError {
    return try {
      if (jsonString == null) {
        return ParsedError(-1, "Unknown error")
      }
      val jsonObject = JSONObject(jsonString)
      val code = jsonObject.optInt("code", -1)
      val message = when {
        jsonObject.opt("message") is JSONObject -> jsonObject.getJSONObject("message").toString()
        jsonObject.has("message") -> jsonObject.getString("message")
        else -> jsonString
      }
      ParsedError(code, message)
    } catch (e: Exception) {
      SentryLogcatAdapter.e("RNBackgroundUploader", "Error parsing JSON: ${e.message}")
      // Text that is not a JSON object, such as "File not found: /a.m4a" from startUpload, lands
      // here and keeps its raw text with code -1.
      ParsedError(-1, jsonString ?: "Unknown error")
    }
  }

  /**
   * Inner so its progress launches use the module's main-thread scope; it sends progress at most
   * every 500 ms while writing, then a final 1.0.
   */
  private inner class ProgressRequestBody(
    private val file: File,
    private val contentType: MediaType?,
    val taskId: String
  ) : RequestBody() {
    /**
     * Starts at 0, so the first chunk read always emits progress.
     */
    private var lastProgressUpdate: Long = 0
    private val minUpdateInterval = 500L // Update every 500ms

    override fun contentType(): MediaType? = contentType

    /**
     * The file's own length. writeTo skips the progress division when it is 0.
     */
    override fun contentLength(): Long {
      val length = file.length()
      if (length <= 0) {
        SentryLogcatAdapter.w("RNBackgroundUploader", "File length is $length for ${file.path}. This may cause progress calculation issues.")
        return 0 // Empty or unreadable files declare no bytes, as writeTo writes none
      }
      return length
    }

    override fun writeTo(sink: BufferedSink) {
      var totalBytesRead = 0L
      var bytesRead: Long

      // Reads up to 8 KiB straight into the sink's buffer, then flushes, so the bytes are handed
      // to the connection before they count toward progress. The file is closed after each write
      // attempt, even a failed one.
      file.source().buffer().use { source ->
        while (source.read(sink.buffer, 8192).also { bytesRead = it } != -1L) {
          totalBytesRead += bytesRead
          sink.flush()

          // For a 1,000,000-byte file, after 409,600 bytes the emitted progress is 0.4096.
          val currentTime = System.currentTimeMillis()
          // Only emit progress at certain intervals
          if (currentTime - lastProgressUpdate >= minUpdateInterval) {
            // Progress events are emitted on the Main dispatcher
            val totalBytes = contentLength()
            // contentLength re-reads file.length() on each emit, so a zero or unreadable length
            // yields 0 rather than a division by zero.
            val progress = if (totalBytes > 0) {
              (totalBytesRead.toFloat() / totalBytes).coerceIn(0f, 1f)
            } else {
              0f // Default to 0 if we can't determine progress
            }

            // Launched instead of called in place, so the IO thread writing the body does not wait
            // for the emit.
            scope.launch(Dispatchers.Main) {
              Log.d("RNBackgroundUploader", "Emitting progress for task $taskId: $progress ($totalBytesRead/$totalBytes)")
              UploadService.emitEvent(UploadService.Companion.UploadEvent.Progress(taskId, progress.toDouble()))
            }
            lastProgressUpdate = currentTime
          }
        }
      }

      // Ensure we send a 100% progress update when the upload is complete
      scope.launch(Dispatchers.Main) {
        // Runs only once the whole file has been read without an exception, and before the
        // server's response arrives, so JS can see 1.0 ahead of uploadComplete.
        Log.d("RNBackgroundUploader", "Emitting final progress for task $taskId: 1.0")
        UploadService.emitEvent(UploadService.Companion.UploadEvent.Progress(taskId, 1.0))
      }
    }
  }

  /**
   * Resolves the promise with {taskId} at once; the upload's outcome arrives later only through
   * uploadProgress, uploadComplete and uploadError events.
   */
  @ReactMethod
  fun startUpload(
    filePath: String,
    uploadURL: String,
    formData: ReadableMap,
    headers: ReadableMap,
    promise: Promise
  ) {
    // Request to ignore battery optimizations
    val powerManager = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    val packageName = reactApplicationContext.packageName
    
    // On every call where the app is not yet exempt, the system exemption screen is opened;
    // NEW_TASK is needed because it starts from the application context rather than an activity.
    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
      val intent = Intent().apply {
        action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
        data = Uri.parse("package:$packageName")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      reactApplicationContext.startActivity(intent)
    }
    
    // The random id is used as the JS handle, the registry key, the status key and the OkHttp
    // request tag.
    val taskId = UUID.randomUUID().toString()
    val serviceIntent = Intent(reactApplicationContext, UploadService::class.java)

    // Start the service and upload
    startUploadService()
    // Registered before the job starts, so getOngoingUploads and the empty-list checks that stop
    // the service already count this task.
    UploadService.addActiveUpload(taskId, filePath, uploadURL)
    taskStatuses[taskId] = "uploading"

    // A separate scope, so scope.cancel() in onCatalystInstanceDestroy does not stop uploads in
    // progress.
    val job = CoroutineScope(Dispatchers.IO).launch {
      try {
        // Remove file:// prefix if it exists
        val cleanFilePath = filePath.replace("file://", "")
        val file = File(cleanFilePath)

        // Check if file exists and is accessible
        if (!file.exists()) {
          // This message is not JSON, so the catch below reports code -1 with this text.
          throw IOException("File not found: $cleanFilePath")
        }

        if (!file.canRead()) {
          throw IOException("Cannot read file: $cleanFilePath")
        }

        // Check if file size is valid
        val fileSize = file.length()
        // Zero-byte files pass this check and are sent with an empty file part.
        if (fileSize < 0) {
          throw IOException("Invalid file size: $fileSize for file: $cleanFilePath")
        }

        Log.d("RNBackgroundUploader", "Starting upload for file: $cleanFilePath (size: $fileSize bytes)")

        // Build multipart request with form data and the M4A file
        val multipartBuilder = MultipartBody.Builder()
          .setType(MultipartBody.FORM)

        // Add form data fields
        formData.toHashMap().forEach { (key, value) ->
          multipartBuilder.addFormDataPart(key, value.toString())
        }

        // Add the M4A file with progress tracking
        val mediaType = "audio/m4a".toMediaTypeOrNull()
        // Every file is labeled audio/m4a, whatever its real type.
        val fileBody = ProgressRequestBody(file, mediaType, taskId)

        // The server receives the file under the form field "file" with the file's own name as
        // filename.
        multipartBuilder.addFormDataPart(
          "file",  // Key for the file part 
          file.name,
          fileBody
        )

        val requestBody = multipartBuilder.build()

        // Build the request
        val requestBuilder = Request.Builder()
          .url(uploadURL)
          .tag(taskId)
          .post(requestBody)

        // Add headers
        headers.toHashMap().forEach { (key, value) ->
          requestBuilder.addHeader(key, value.toString())
        }

        // Execute the upload synchronously
        client.newCall(requestBuilder.build()).execute().use { response ->
          // An upload cancelled while its call ran reports nothing
          ensureActive()
          // Success means any 2xx status; a 3xx that OkHttp does not follow falls into the error
          // branch.
          if (response.isSuccessful) {
            taskStatuses[taskId] = "completed"
            val params = Arguments.createMap().apply {
              putString("taskId", taskId)
            }
            // Completion goes straight to JS here rather than through UploadService's event
            // stream.
            sendEvent("uploadComplete", params)
          } else {
            val errorBody = response.body?.string() ?: "No error message"
            // Builds a JSON-shaped message so parseErrorJson in the catch recovers the HTTP status
            // as the code and the body as the message.
            throw IOException("{ \"code\": ${response.code}, \"message\": $errorBody }")
          }
        }

        // The task leaves the service registry only after its response has been handled.
        UploadService.removeActiveUpload(taskId)

        // Stop the service once no other upload is running
        if (UploadService.getActiveUploads().isEmpty()) withContext(Dispatchers.Main) {
          // Switches to the main thread for stopService, as the catch below also does.
          reactApplicationContext.stopService(serviceIntent)
        }
      } catch (e: Exception) {
        // A cancelled upload keeps the status and the cleanup that cancelUpload gave it.
        if (!isActive) return@launch
        // Reached for missing or unreadable files, network failures, timeouts and non-2xx
        // responses alike.
        taskStatuses[taskId] = "error"
        SentryLogcatAdapter.e("RNBackgroundUploader", "#### 1) Error uploading file: ${e.message}");
        val error = parseErrorJson(e.message)
        val errorParams = Arguments.createMap().apply {
          putString("taskId", taskId)
          putInt("code", error.code)
          putString("message", error.message)
        }
        sendEvent("uploadError", errorParams)
        UploadService.removeActiveUpload(taskId)
        
        // Stop the service even in case of error, once no other upload is running
        if (UploadService.getActiveUploads().isEmpty()) withContext(Dispatchers.Main) {
          reactApplicationContext.stopService(serviceIntent)
        }
      }
    }

    // Stored so cancelUpload can find the job; the promise below resolves while the upload is
    // still running.
    uploadTasks[taskId] = job
    val response = Arguments.createMap()
    response.putString("taskId", taskId)
    promise.resolve(response)
  }

  /**
   * Cancels both the coroutine and the in-flight call, drops the task from the registry and marks
   * it "cancelled"; an unknown taskId still gets a "cancelled" entry and resolves.
   */
  @ReactMethod
  fun cancelUpload(taskId: String, promise: Promise) {
    uploadTasks[taskId]?.cancel()
    // Cancelling the job does not interrupt the blocking call, so the call itself is cancelled.
    client.dispatcher.runningCalls().filter { it.request().tag() == taskId }.forEach { it.cancel() }
    UploadService.removeActiveUpload(taskId)
    taskStatuses[taskId] = "cancelled"

    // Stop the service once no other upload is running
    val serviceIntent = Intent(reactApplicationContext, UploadService::class.java)
    // Unlike startUpload, this stops the service directly on the calling bridge thread.
    if (UploadService.getActiveUploads().isEmpty()) reactApplicationContext.stopService(serviceIntent)

    promise.resolve(null)
  }

  /**
   * Statuses live only in this module's memory; an id never recorded here is rejected with
   * TASK_NOT_FOUND.
   */
  @ReactMethod
  fun checkStatus(taskId: String, promise: Promise) {
    val status = taskStatuses[taskId]
    if (status != null) {
      promise.resolve(status)
    } else {
      promise.reject("TASK_NOT_FOUND", "No upload task found with the given ID")
    }
  }

  /**
   * Pushes a fixed error through the same parse and emit path; this input yields code 403 and the
   * detail object as text, under taskId "124".
   */
  @ReactMethod
  fun simulateUploadError() {
    SentryLogcatAdapter.e("RNBackgroundUploader", "Simulating upload error")
    val error = parseErrorJson("{ \"code\": 403, \"message\": {\"detail\": \"TOTAL_MONTHLY_LIMIT_REACHED\"} }")
    val errorParams = Arguments.createMap().apply {
      putString("taskId", "124")
      putInt("code", error.code)
      putString("message", error.message)
    }
    sendEvent("uploadError", errorParams)
  }

  /**
   * Resolves an empty array whenever the service is not running, even if the registry still lists
   * uploads.
   */
  @ReactMethod
  fun getOngoingUploads(promise: Promise) {
    try {
      val isRunning = UploadService.isServiceRunning(reactApplicationContext)
      Log.d("RNBackgroundUploader", "isServiceRunning: $isRunning")
      if (!isRunning) {
        promise.resolve(Arguments.createArray())
        return
      }

      val activeUploads = UploadService.getActiveUploads()
      val uploads = Arguments.createArray()
      Log.d("RNBackgroundUploader", "activeUploads: ${activeUploads.size}")

      for (upload in activeUploads) {
        // Recording each listed task as uploading lets checkStatus answer for these ids afterward.
        taskStatuses[upload.taskId] = "uploading"
        val uploadMap = Arguments.createMap().apply {
          putString("taskId", upload.taskId)
          putString("fileUrl", upload.fileUrl)
          putString("uploadUrl", upload.uploadUrl)
          putString("status", "uploading")
        }
        uploads.pushMap(uploadMap)
      }

      promise.resolve(uploads)
    } catch (e: Exception) {
      promise.reject("GET_UPLOADS_ERROR", "Failed to get ongoing uploads: ${e.message}")
    }
  }

  /**
   * If the task's file is gone, reports uploadError with code -1 and drops the task from the
   * registry; otherwise only marks it uploading.
   */
  private fun attachUploadMonitoring(uploadInfo: UploadService.Companion.UploadInfo) {
    Log.d("RNBackgroundUploader", "attachUploadMonitoring: ${uploadInfo.taskId}")
    val file = File(uploadInfo.fileUrl.replace("file://", ""))
    if (!file.exists()) {
      SentryLogcatAdapter.e("RNBackgroundUploader", "File doesn't exist: ${uploadInfo.fileUrl}")
      taskStatuses[uploadInfo.taskId] = "error"
      SentryLogcatAdapter.e("RNBackgroundUploader", "#### 2) Error uploading file: ${uploadInfo.fileUrl}")
      val params = Arguments.createMap().apply {
        putString("taskId", uploadInfo.taskId)
        putInt("code", -1)
        putString("message", "File no longer exists")
      }
      sendEvent("uploadError", params)
      UploadService.removeActiveUpload(uploadInfo.taskId)
      return
    }

    taskStatuses[uploadInfo.taskId] = "uploading"
  }

  /**
   * Starts the foreground service only when it is not already running; a failed start is logged
   * and not rethrown, so startUpload carries on regardless.
   */
  private fun startUploadService() {
    if (!UploadService.isServiceRunning(reactApplicationContext)) {
      val intent = Intent(reactApplicationContext, UploadService::class.java)
      try {
        Log.d("RNBackgroundUploader", "Attempting to start foreground service.")
        reactApplicationContext.startForegroundService(intent)
         Log.d("RNBackgroundUploader", "Service start command issued.")
      } catch (e: Exception) {
        SentryLogcatAdapter.e("RNBackgroundUploader", "Failed to start UploadService: ${e.message}", e)
      }
    } else {
         Log.d("RNBackgroundUploader", "UploadService is already running.")
    }
  }

  /**
   * Clearing the shared context makes later sendEvent calls drop their events; cancelling the
   * scope ends the collector and any pending progress emits.
   */
  override fun onCatalystInstanceDestroy() {
    super.onCatalystInstanceDestroy()
    UploadService.reactContext = null
    uploadCollectors.values.forEach { it.cancel() }
    uploadCollectors.clear()
    scope.cancel()
  }

  /**
   * Events are dropped with a log when no React context is set, and any emit failure is logged
   * rather than thrown.
   */
  private fun sendEvent(eventName: String, params: WritableMap) {
    Log.d("RNBackgroundUploader", "Attempting to send event: $eventName with params: $params")
    val context = UploadService.reactContext
    if (context == null) {
      SentryLogcatAdapter.e("RNBackgroundUploader", "No React context found when sending event: $eventName")
      return
    }

    try {
       // Validate progress values before sending
       if (eventName == "uploadProgress") {
         val progress = params.getDouble("progress")
         // Non-finite progress is skipped entirely, while out-of-range values are clamped, so 1.2
         // is sent as 1.0.
         if (!progress.isFinite() || progress.isNaN()) {
           SentryLogcatAdapter.w("RNBackgroundUploader", "Invalid progress value detected: $progress. Skipping event.")
           return
         }
         // Ensure progress is between 0 and 1
         val validProgress = progress.coerceIn(0.0, 1.0)
         if (validProgress != progress) {
           SentryLogcatAdapter.w("RNBackgroundUploader", "Progress value $progress clamped to $validProgress")
           params.putDouble("progress", validProgress)
         }
       }

       // Emits through the device event emitter, which JS listens to by the event names from
       // getConstants.
       context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(eventName, params)
       Log.d("RNBackgroundUploader", "Successfully sent event: $eventName")
    } catch (e: Exception) {
       SentryLogcatAdapter.e("RNBackgroundUploader", "Failed to send event: $eventName", e)
    }
  }

  /**
   * JS looks up this module under this name.
   */
  override fun getName(): String {
    return "RNBackgroundUploader"
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Required for RN built in Event Emitter Calls
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // Required for RN built in Event Emitter Calls
  }

  /**
   * Exposes the three event names to JS, each mapped to itself.
   */
  override fun getConstants(): Map<String, Any> {
    return mapOf(
        "uploadComplete" to "uploadComplete",
        "uploadError" to "uploadError",
        "uploadProgress" to "uploadProgress"
    )
  }
}
