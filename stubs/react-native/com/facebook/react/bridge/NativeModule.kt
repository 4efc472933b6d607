// Stand-in for React Native's bridge: a native module as the host creates, starts and tears it down,
// and as JS sees it (its name and constants).
package com.facebook.react.bridge

import android.app.Activity

interface NativeModule {
    fun getName(): String
    fun getConstants(): Map<String, Any>? = null
    fun initialize() {}
    fun onCatalystInstanceDestroy() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactApplicationContext.currentActivity
}
