// Stand-in for React Native's bridge: the host's resume, pause and destroy, handed to modules.
package com.facebook.react.bridge

interface LifecycleEventListener {
    fun onHostResume()
    fun onHostPause()
    fun onHostDestroy()
}
