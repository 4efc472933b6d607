// Stand-in for React Native's bridge: the context that modules share. It keeps the current activity,
// hands the host's lifecycle to the listeners and each emitted event to the JS side.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.util.concurrent.CopyOnWriteArrayList

open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null

    /** The JS side: receives every event that modules emit. */
    var jsEventHandler: (eventName: String, data: Any?) -> Unit = { _, _ -> }

    private val deviceEventEmitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) = jsEventHandler(eventName, data)
    }
    private val lifecycleEventListeners = CopyOnWriteArrayList<LifecycleEventListener>()

    fun <T> getJSModule(jsModuleInterface: Class<T>): T = jsModuleInterface.cast(deviceEventEmitter)

    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleEventListeners.add(listener)
    }

    fun onHostResume(activity: Activity) {
        currentActivity = activity
        lifecycleEventListeners.forEach { it.onHostResume() }
    }

    fun onHostPause() = lifecycleEventListeners.forEach { it.onHostPause() }

    fun onHostDestroy() {
        lifecycleEventListeners.forEach { it.onHostDestroy() }
        currentActivity = null
    }
}

class ReactApplicationContext(context: Context) : ReactContext(context)
