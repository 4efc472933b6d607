package com.selvonex

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.telephony.TelephonyManager
import com.facebook.react.js.HostServices
import com.facebook.react.js.JsSide
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val js = JsSide()

    private fun states() = js.events.filter { it.first == "rn-recordingstatechanged" }.map { it.second }

    private fun grantRecording() = shadowOf(app).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE, Manifest.permission.READ_PHONE_STATE)

    /** Ticks once a second: at the default of 0 they follow each other with no delay. */
    private fun startRecording() {
        js.call("LVDAudioRecorder.setSubscriptionDuration(1.0)")
        js.call("LVDAudioRecorder.startRecorder(\"take.mp4\", null)")
    }

    private fun state() = js.call("LVDAudioRecorder.getRecorderState()").value

    @Test
    fun startsTheModulesThroughTheAppPackage() {
        assertEquals(listOf("LVDAudioRecorder", "PushNotificationsModule", "RNBackgroundUploader"), js.host.modules.map { it.getName() })
        assertEquals(mapOf("DEFAULT_CHANNEL_ID" to "default_channel"), js.module("PushNotificationsModule").getConstants())
        assertEquals("uploadError", js.module("RNBackgroundUploader").getConstants()!!["uploadError"])
        assertEquals(js.activity.get(), js.host.reactContext!!.currentActivity)
    }

    @Test
    fun recordsWithTicksAndTheForegroundNotification() {
        js.call("LVDAudioRecorder.setSubscriptionDuration(0.5)")
        val start = js.call("LVDAudioRecorder.startRecorder(\"take.mp4\", {\"AudioSamplingRateAndroid\": 16000, \"AudioChannelsAndroid\": 1})")
        assertEquals(app.filesDir.absolutePath + "/take.mp4", start.value)
        assertEquals(listOf("recording"), states())

        js.waitFor(1100)
        val ticks = js.events.filter { it.first == "rn-recordback" }.map { JsSide.json(it.second) }
        assertEquals(listOf("{\"currentPosition\":500,\"currentMetering\":-160}", "{\"currentPosition\":1000,\"currentMetering\":-160}"), ticks)
        assertEquals(1, js.call("LVDAudioRecorder.getRecordingProgress()").value)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2342)
        assertEquals("Recording in progress (00:00:01)", notification.extras.getString("android.text"))

        val recorder = LVDAudioRecorderService::class.java.getDeclaredField("mediaRecorder").apply { isAccessible = true }
            .get(HostServices.service(ComponentName(app, LVDAudioRecorderService::class.java))) as MediaRecorder
        assertEquals(16000, shadowOf(recorder).audioSamplingRate)
        assertEquals(1, shadowOf(recorder).audioChannels)
        assertEquals(start.value, shadowOf(recorder).outputPath)

        assertEquals("file://" + start.value, js.call("LVDAudioRecorder.stopRecorder()").value)
        assertEquals(listOf("recording", "stopped"), states())
        assertEquals(0, js.call("LVDAudioRecorder.getRecordingProgress()").value)
    }

    @Test
    fun pausesAndResumesOnlyWhatIsRecording() {
        val pause = js.call("LVDAudioRecorder.pauseRecorder()")
        assertEquals("Error: Recorder is not recording or not prepared.", pause.message)
        assertEquals("Error: Recorder is not paused or not prepared.", js.call("LVDAudioRecorder.resumeRecorder()").message)

        startRecording()
        assertEquals("Recorder paused.", js.call("LVDAudioRecorder.pauseRecorder()").value)
        assertEquals("paused", state())
        assertEquals("Recorder is already paused.", js.call("LVDAudioRecorder.pauseRecorder()").value)
        assertEquals("Recorder resumed.", js.call("LVDAudioRecorder.resumeRecorder()").value)
        assertEquals("recording", state())

        // Called back to back, each promise settles with its own method's reply.
        val recorder = js.module("LVDAudioRecorder") as LVDAudioRecorder
        val (pausing, stopping) = JsSide.Call(true) to JsSide.Call(true)
        recorder.pauseRecorder(pausing)
        recorder.stopRecorder(stopping)
        js.settle { pausing.settled && stopping.settled }
        assertEquals("Recorder paused.", pausing.value)
        assertTrue((stopping.value as String).endsWith("/take.mp4"))
        assertEquals("stopped", state())
    }

    @Test
    fun rejectsTheRecordingWhenPermissionsAreDenied() {
        HostServices.userAllowsPermissions = false
        val start = js.call("LVDAudioRecorder.startRecorder(\"take.mp4\", null)")
        assertEquals("PERMISSION_DENIED", start.code)
        assertEquals("stopped", state())
    }

    @Test
    fun estimatesTheDurationOfAFile() {
        val file = File(app.filesDir, "take.mp4").apply { writeText("audio") }
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(file.path)), MediaMetadataRetriever.METADATA_KEY_DURATION, "12345")
        assertEquals(12.345, js.call("LVDAudioRecorder.estimateAudioFileDuration(\"${file.path}\")").value)
        assertEquals(0.0, js.call("LVDAudioRecorder.estimateAudioFileDuration(\" \")").value)
        assertEquals(0.0, js.call("LVDAudioRecorder.estimateAudioFileDuration(\"${file.path}.missing\")").value)
    }

    @Test
    fun pausesForLostAudioFocusAndPhoneCalls() {
        grantRecording()
        startRecording()
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        fun afterwards(expected: String, interruption: () -> Unit) {
            interruption()
            js.settle()
            assertEquals(expected, state())
        }
        afterwards("paused") { focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) }
        afterwards("recording") { focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN) }
        afterwards("paused") { telephony.setCallState(TelephonyManager.CALL_STATE_RINGING) }
        afterwards("recording") { telephony.setCallState(TelephonyManager.CALL_STATE_IDLE) }
    }

    @Test
    fun resetsWhenTheServiceIsTornDownAndStopsWhenTheHostIsDestroyed() {
        startRecording()
        HostServices.destroy(ComponentName(app, LVDAudioRecorderService::class.java))
        js.settle()
        assertEquals("stopped", state())

        startRecording()
        assertEquals("recording", state())
        js.activity.pause().stop().destroy()
        js.settle()
        assertEquals(listOf("recording", "stopped", "recording", "stopped"), states())
    }
}
