// Stand-in for Firebase Cloud Messaging's client. With no FCM server here, the registration token is
// made on this device, once per process, and handed on as a completed Play services Task.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registrationToken: String by lazy { UUID.randomUUID().toString().replace("-", "") }

    val token: Task<String>
        get() = Tasks.forResult(registrationToken)

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
