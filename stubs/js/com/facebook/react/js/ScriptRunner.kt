// Part of the React Native stand-in's runs under Robolectric: runs a script of JS calls, one a line,
// and prints what JS would see. Started by surefire with -Dtest=ScriptRunner -Dscript=PATH; its name
// keeps it out of the normal test run.
//   Module.method(json, ...)  calls a module method; a Promise is added where it takes one
//   wait MS                   lets MS of clock time pass
//   notifications             prints what the app has posted (id, title, text)
//   push {"title", "body", "data"}  FCM delivers a message to the app
//   tap {"title", "body", "data"}   the user taps that message's notification; as the first line,
//                                   the tap launches MainActivity
//   media PATH MS             the device's media decoder: the file at PATH lasts MS milliseconds
// $FILES in a line stands for the app's files directory, where recordings go.
package com.facebook.react.js

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.firebase.messaging.FirebaseMessagingService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class ScriptRunner {
    @Test
    fun run() {
        val script = File(System.getProperty("script") ?: error("give the script's path as -Dscript=PATH"))
        val lines = script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        val err = System.err
        // Robolectric 4.18.1 prints a debug line to stderr for every broadcast; the rest goes through.
        System.setErr(PrintStream(object : OutputStream() {
            private val line = ByteArrayOutputStream()
            override fun write(b: Int) {
                line.write(b)
                if (b != '\n'.code) return
                if (!line.toString().startsWith("Intent = ")) line.writeTo(err)
                line.reset()
            }
        }, true))
        val firstTap = lines.firstOrNull()?.takeIf { it.startsWith("tap ") }
        val js = JsSide(firstTap?.let { JsSide.notificationTap(JSONObject(it.substringAfter(' '))) }, print = true)
        js.host.modules.forEach { println("module ${it.getName()} constants ${JsSide.json(it.getConstants())}") }
        val files = RuntimeEnvironment.getApplication().filesDir.absolutePath
        lines.drop(if (firstTap != null) 1 else 0).map { it.replace("\$FILES", files) }.forEach { line ->
            println("> $line")
            try {
                run(js, line)
            } catch (e: Exception) {
                println("  error ${e.cause ?: e}")
            }
        }
        js.activity.pause().stop().destroy()
        js.host.clear()
        js.settle()
    }

    private fun run(js: JsSide, line: String) {
        val words = line.split(Regex("\\s+"), limit = 3)
        val app = RuntimeEnvironment.getApplication()
        when (words[0]) {
            "wait" -> js.waitFor(words[1].toLong())
            "notifications" -> (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .activeNotifications.forEach {
                    val extras = it.notification.extras
                    println("  notification ${it.id} ${JsSide.json(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())} " +
                        JsSide.json(extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()))
                }
            "push" -> JSONObject(line.substringAfter(' ')).let {
                FirebaseMessagingService.deliver(app, it.optString("title", null), it.optString("body", null), JsSide.stringMap(it.optJSONObject("data")))
                js.settle()
            }
            "tap" -> {
                js.activity.newIntent(JsSide.notificationTap(JSONObject(line.substringAfter(' '))))
                js.settle()
            }
            "media" -> {
                // Robolectric's recorder writes no file, so the device's recording (silence) is made here when it is missing.
                File(words[1]).apply { if (!exists()) writeBytes(ByteArray(1024)) }
                ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(words[1])),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, words[2])
            }
            else -> js.call(line).let {
                when {
                    !it.promised -> {}
                    !it.settled -> println("  pending")
                    it.code != null -> println("  reject ${it.code} ${JsSide.json(it.message)}")
                    else -> println("  resolve ${JsSide.json(it.value)}")
                }
            }
        }
    }
}
