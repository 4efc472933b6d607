package com.selvonex

import android.content.ComponentName
import com.facebook.react.js.HostServices
import com.facebook.react.js.JsSide
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploaderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(java.net.InetAddress.getByName("127.0.0.1"), 0) }
    private val file = File(app.filesDir, "take.mp4").apply { writeText("recorded audio") }
    private val js = JsSide()
    private val uploadService = ComponentName(app, UploadService::class.java)

    @After
    fun stopServer() = server.shutdown()

    private fun upload(): String {
        val call = js.call("RNBackgroundUploader.startUpload(\"file://${file.path}\", \"http://127.0.0.1:${server.port}/upload\", {\"title\": \"note\"}, {\"X-Key\": \"abc\"})")
        return (call.value as com.facebook.react.bridge.ReadableMap).getString("taskId")!!
    }

    private fun awaitEvent(name: String): JSONObject {
        repeat(100) {
            js.events.lastOrNull { it.first == name }?.let { return JSONObject(JsSide.json(it.second)) }
            js.waitFor(50)
        }
        throw AssertionError("no $name event")
    }

    @Test
    fun uploadsInTheForegroundAndReportsProgressAndCompletion() {
        server.enqueue(MockResponse().setHeadersDelay(500, TimeUnit.MILLISECONDS))
        val taskId = upload()
        assertNotNull(shadowOf(HostServices.service(uploadService)).lastForegroundNotification)
        val ongoing = JSONArray(JsSide.json(js.call("RNBackgroundUploader.getOngoingUploads()").value))
        assertEquals(taskId, ongoing.getJSONObject(0).getString("taskId"))
        assertEquals("uploading", js.call("RNBackgroundUploader.checkStatus(\"$taskId\")").value)

        assertEquals(taskId, awaitEvent("uploadComplete").getString("taskId"))
        assertEquals(1.0, awaitEvent("uploadProgress").getDouble("progress"), 0.0)
        val request = server.takeRequest()
        assertEquals("abc", request.getHeader("X-Key"))
        val body = request.body.readUtf8()
        assertTrue(body.contains("filename=\"take.mp4\"") && body.contains("recorded audio") && body.contains("note"))
        js.settle()
        assertEquals("completed", js.call("RNBackgroundUploader.checkStatus(\"$taskId\")").value)
        assertEquals("[]", JsSide.json(js.call("RNBackgroundUploader.getOngoingUploads()").value))
    }

    @Test
    fun cancelsAnUploadAndRejectsUnknownTasks() {
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        val taskId = upload()
        js.waitFor(100)
        js.call("RNBackgroundUploader.cancelUpload(\"$taskId\")")
        assertEquals("cancelled", js.call("RNBackgroundUploader.checkStatus(\"$taskId\")").value)
        assertEquals(null, HostServices.service(uploadService))
        // The running call ends with the cancel: no later result replaces the cancelled status.
        js.waitFor(1500)
        assertEquals("cancelled", js.call("RNBackgroundUploader.checkStatus(\"$taskId\")").value)
        assertTrue(js.events.none { it.first == "uploadComplete" || it.first == "uploadError" })
        assertEquals("TASK_NOT_FOUND", js.call("RNBackgroundUploader.checkStatus(\"nope\")").code)
    }

    @Test
    fun keepsTheServiceForAnUploadStillRunning() {
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        server.enqueue(MockResponse())
        val tasks = listOf(upload(), upload())
        val finished = awaitEvent("uploadComplete").getString("taskId")
        val ongoing = JSONArray(JsSide.json(js.call("RNBackgroundUploader.getOngoingUploads()").value))
        assertEquals(tasks.single { it != finished }, ongoing.getJSONObject(0).getString("taskId"))
        assertEquals(1, ongoing.length())
    }

    @Test
    fun reportsTheServersErrorBodyAndMissingFiles() {
        server.enqueue(MockResponse().setResponseCode(403).setBody("{\"detail\": \"LIMIT\"}"))
        val taskId = upload()
        val error = awaitEvent("uploadError")
        assertEquals(taskId, error.getString("taskId"))
        assertEquals(403, error.getInt("code"))
        assertEquals("{\"detail\":\"LIMIT\"}", error.getString("message"))
        assertEquals("error", js.call("RNBackgroundUploader.checkStatus(\"$taskId\")").value)

        file.delete()
        upload()
        js.waitFor(100)
        assertEquals(-1, awaitEvent("uploadError").getInt("code"))
        assertTrue(awaitEvent("uploadError").getString("message").startsWith("File not found"))
    }

    @Test
    fun simulatesAnUploadError() {
        js.call("RNBackgroundUploader.simulateUploadError()")
        assertEquals("{\"code\":403,\"message\":\"{\\\"detail\\\":\\\"TOTAL_MONTHLY_LIMIT_REACHED\\\"}\",\"taskId\":\"124\"}", JsSide.json(js.events.single().second))
    }
}
