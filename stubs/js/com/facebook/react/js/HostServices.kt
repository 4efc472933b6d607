// Part of the React Native stand-in's runs under Robolectric: the Android host's part that
// Robolectric only records. A started service is created once and gets onStartCommand for each
// start; stopService destroys it once nothing binds it; bindService hands the connection the
// service's own binder; ActivityManager's running services follow what runs; a permission request
// is answered as the user would. All of it is delivered on the main looper, as Android does.
package com.facebook.react.js

import android.app.Activity
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowContextImpl

object HostServices {
    private class Running(val controller: ServiceController<out Service>) {
        var started = false
        var startId = 0
        val connections = mutableListOf<ServiceConnection>()
    }

    private val running = LinkedHashMap<ComponentName, Running>()

    /** Whether the user allows the permissions that the app asks for. */
    @JvmStatic
    var userAllowsPermissions = true

    fun reset() {
        running.clear()
        userAllowsPermissions = true
    }

    fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun resolve(intent: Intent): ComponentName? = intent.component
        ?: RuntimeEnvironment.getApplication().packageManager.resolveService(intent, 0)?.serviceInfo
            ?.let { ComponentName(it.packageName, it.name) }

    fun isStarted(component: ComponentName) = running[component]?.started == true

    fun service(component: ComponentName): Service? = running[component]?.controller?.get()

    private fun record(component: ComponentName): Running = running.getOrPut(component) {
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(component.className) as Class<Service>
        Running(Robolectric.buildService(serviceClass).create())
    }.also { syncRunningServices() }

    fun start(component: ComponentName, intent: Intent) {
        val service = record(component).apply { started = true }
        service.controller.get().onStartCommand(intent, 0, ++service.startId)
    }

    fun stop(component: ComponentName) {
        val service = running[component] ?: return
        service.started = false
        if (service.connections.isEmpty()) destroy(component)
    }

    fun bind(component: ComponentName, intent: Intent, connection: ServiceConnection) {
        val service = record(component)
        service.connections += connection
        connection.onServiceConnected(component, service.controller.get().onBind(intent))
    }

    fun unbind(connection: ServiceConnection) {
        val (component, service) = running.entries.firstOrNull { connection in it.value.connections } ?: return
        service.connections -= connection
        if (!service.started && service.connections.isEmpty()) destroy(component)
    }

    /** Destroys a service, as the system does when it stops or tears one down. */
    fun destroy(component: ComponentName) {
        running.remove(component)?.controller?.destroy()
        syncRunningServices()
    }

    private fun syncRunningServices() {
        val activityManager = RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setServices(running.keys.map { ActivityManager.RunningServiceInfo().apply { service = it } })
    }
}

@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
class HostContext : ShadowContextImpl() {
    @Implementation
    override fun startService(service: Intent): ComponentName? {
        super.startService(service)
        val component = HostServices.resolve(service) ?: return null
        HostServices.post { HostServices.start(component, service) }
        return component
    }

    @Implementation
    override fun stopService(name: Intent): Boolean {
        super.stopService(name)
        val component = HostServices.resolve(name) ?: return false
        HostServices.post { HostServices.stop(component) }
        return HostServices.isStarted(component)
    }

    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val component = HostServices.resolve(service) ?: return false
        HostServices.post { HostServices.bind(component, service, conn) }
        return true
    }

    @Implementation
    override fun unbindService(conn: ServiceConnection) = HostServices.post { HostServices.unbind(conn) }
}

@Implements(Activity::class)
class HostActivity : ShadowActivity() {
    @Implementation
    override fun requestPermissions(permissions: Array<String>, requestCode: Int) {
        super.requestPermissions(permissions, requestCode)
        HostServices.post {
            val allowed = HostServices.userAllowsPermissions
            if (allowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
            val result = if (allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            realActivity.onRequestPermissionsResult(requestCode, permissions, IntArray(permissions.size) { result })
        }
    }
}
