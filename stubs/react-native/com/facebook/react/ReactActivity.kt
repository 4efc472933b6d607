// Stand-in for React Native's ReactActivity: starts the app's React host when created, passes on
// resume, pause and destroy, and hands permission results to the listener of the request.
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

/**
 * Passes lifecycle steps to the app's React host and permission results to the request's listener;
 * unlike React Native's ReactActivity, it extends plain Activity and shows no view.
 */
open class ReactActivity : Activity(), PermissionAwareActivity {
    private var permissionListener: PermissionListener? = null

    private val reactNativeHost: ReactNativeHost
        get() = (application as ReactApplication).reactNativeHost

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactNativeHost.onActivityCreated(this)
    }

    override fun onResume() {
        super.onResume()
        reactNativeHost.reactContext?.onHostResume(this)
    }

    override fun onPause() {
        super.onPause()
        reactNativeHost.reactContext?.onHostPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        reactNativeHost.reactContext?.onHostDestroy()
    }

    override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) {
        permissionListener = listener
        requestPermissions(permissions, requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (permissionListener?.onRequestPermissionsResult(requestCode, permissions, grantResults) == true) {
            permissionListener = null
        }
    }
}
