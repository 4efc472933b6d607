// Stand-in for React Native's ReactNativeHost: builds one ReactApplicationContext when the first
// activity is created, creates the modules of the app's packages and starts them; clear() tears
// them down.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

abstract class ReactNativeHost(private val application: Application) {
    var reactContext: ReactApplicationContext? = null
        private set
    var modules: List<NativeModule> = emptyList()
        private set

    protected abstract fun getPackages(): List<ReactPackage>

    fun onActivityCreated(activity: Activity) {
        if (reactContext != null) {
            reactContext?.currentActivity = activity
            return
        }
        val context = ReactApplicationContext(application)
        context.currentActivity = activity
        reactContext = context
        modules = getPackages().flatMap { it.createNativeModules(context) }
        modules.forEach { it.initialize() }
    }

    fun clear() {
        modules.forEach { it.onCatalystInstanceDestroy() }
        modules = emptyList()
        reactContext = null
    }
}
