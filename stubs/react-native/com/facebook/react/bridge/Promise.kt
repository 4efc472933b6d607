// Stand-in for React Native's bridge (com.facebook.react.bridge.Promise): the JS side settles each
// call's promise through it.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String, message: String?)
    fun reject(code: String, message: String?, throwable: Throwable?)
}
