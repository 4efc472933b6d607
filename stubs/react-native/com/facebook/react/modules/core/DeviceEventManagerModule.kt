// Stand-in for React Native's DeviceEventManagerModule: the JS module that events are emitted to.
package com.facebook.react.modules.core

object DeviceEventManagerModule {
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
