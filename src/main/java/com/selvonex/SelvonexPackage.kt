package com.selvonex

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class SelvonexPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
        LVDAudioRecorder(reactContext),
        PushNotificationsModule(reactContext),
        RNBackgroundUploaderModule(reactContext)
    )
}
