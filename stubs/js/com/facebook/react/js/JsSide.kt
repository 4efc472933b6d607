// Part of the React Native stand-in's runs under Robolectric: the JS side. It launches MainActivity
// as Android does, sees the modules that the app's package gives the host, calls their methods as
// JS would (JSON arguments; a Promise added where the method takes one), and records each settled
// promise and each event emitted to JS. settle() runs the main looper and waits for background
// threads, bounded, so that recorder ticks reposted at once can never hang it.
package com.facebook.react.js

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.selvonex.MainActivity
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class JsSide(launchIntent: Intent? = null, private val print: Boolean = false) {
    val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java, launchIntent)
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    val events: MutableList<Pair<String, Any?>> = java.util.Collections.synchronizedList(mutableListOf())

    class Call(val promised: Boolean) : Promise {
        @Volatile var settled = false
        var value: Any? = null
        var code: String? = null
        var message: String? = null

        override fun resolve(value: Any?) = settle { this.value = value }
        override fun reject(code: String, message: String?) = reject(code, message, null)
        override fun reject(code: String, message: String?, throwable: Throwable?) = settle {
            this.code = code
            this.message = message
        }

        private fun settle(result: () -> Unit) {
            result()
            settled = true
        }
    }

    init {
        HostServices.reset()
        activity.create()
        host.reactContext!!.jsEventHandler = { name, data ->
            events += name to data
            if (print) println("  event $name ${json(data)}")
        }
        activity.start().resume()
        settle()
    }

    fun module(name: String): NativeModule = host.modules.first { it.getName() == name }

    /** Calls `Module.method(arg, ...)` as JS does and settles; the Call holds the promise's result. */
    fun call(line: String): Call {
        val moduleName = line.substringBefore('.')
        val methodName = line.substringAfter('.').substringBefore('(').trim()
        val args = JSONArray("[" + line.substringAfter('(').substringBeforeLast(')') + "]")
        val module = module(moduleName)
        val method = module.javaClass.methods.first { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
        val call = Call(Promise::class.java in method.parameterTypes)
        val values = method.parameterTypes.mapIndexed { index, type ->
            if (type == Promise::class.java) call else fromJson(args.opt(index), type)
        }
        method.invoke(module, *values.toTypedArray())
        settle { !call.promised || call.settled }
        return call
    }

    /** Runs the main looper and waits for background threads until nothing is left to do. */
    fun settle(done: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 2000
        var quietRounds = 0
        while (System.currentTimeMillis() < deadline && quietRounds < 5) {
            quietRounds = if (runDueTasks() == 0 && done()) quietRounds + 1 else 0
            Thread.sleep(5)
        }
    }

    /** Lets clock time pass in steps of 10 ms, on the device's clock and on the wall clock alike. */
    fun waitFor(millis: Long) {
        val end = SystemClock.uptimeMillis() + millis
        while (SystemClock.uptimeMillis() < end) {
            val step = minOf(10L, end - SystemClock.uptimeMillis())
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            runDueTasks()
            Thread.sleep(step)
        }
        settle()
    }

    private fun runDueTasks(): Int {
        val looper = shadowOf(Looper.getMainLooper())
        var ran = 0
        while (ran < 200 && !looper.isIdle) {
            looper.runOneTask()
            ran++
        }
        return ran
    }

    companion object {
        /** What a tap on an FCM notification hands MainActivity: its id, title, body and data as string extras. */
        fun notificationTap(message: JSONObject): Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).apply {
            putExtra("google.message_id", UUID.randomUUID().toString())
            listOf("title", "body").filter(message::has).forEach { putExtra(it, message.getString(it)) }
            stringMap(message.optJSONObject("data")).forEach { (key, value) -> putExtra(key, value) }
        }

        fun stringMap(json: JSONObject?): Map<String, String> =
            json?.keys()?.asSequence()?.associateWith { json.getString(it) } ?: emptyMap()

        fun fromJson(value: Any?, type: Class<*>): Any? = when (type) {
            Int::class.javaPrimitiveType -> (value as Number).toInt()
            Long::class.javaPrimitiveType -> (value as Number).toLong()
            Double::class.javaPrimitiveType -> (value as Number).toDouble()
            else -> fromJson(value)
        }

        /** Objects become ReadableMap, arrays ReadableArray and numbers Double, as on the bridge. */
        private fun fromJson(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONObject -> JavaOnlyMap(value.keys().asSequence().associateWithTo(LinkedHashMap()) { fromJson(value.get(it)) })
            is JSONArray -> JavaOnlyArray((0 until value.length()).map { fromJson(value.get(it)) }.toMutableList())
            is Number -> value.toDouble()
            else -> value
        }

        fun json(value: Any?): String = jsonText(value).replace("\\/", "/")

        private fun jsonText(value: Any?): String = when (value) {
            null -> "null"
            is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
            is ReadableArray -> JSONArray(value.toArrayList()).toString()
            is String -> JSONObject.quote(value)
            is Number -> JSONObject.numberToString(value)
            is Map<*, *> -> JSONObject(value).toString()
            else -> value.toString()
        }
    }
}
