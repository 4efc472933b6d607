package com.selvonex

import android.os.Bundle
import com.facebook.react.bridge.ReadableMap

object ReadableMapUtils {
    /**
     * Copies a JS object into a Bundle: strings, booleans and numbers (JS numbers are doubles) as
     * they are, nested objects as Bundles, arrays as ArrayLists and null as a null string.
     */
    fun toBundle(map: ReadableMap): Bundle = toBundle(map.toHashMap())

    private fun toBundle(map: Map<*, *>): Bundle = Bundle().apply {
        map.forEach { (key, value) ->
            val name = key as String
            when (value) {
                is String -> putString(name, value)
                is Boolean -> putBoolean(name, value)
                is Number -> putDouble(name, value.toDouble())
                is Map<*, *> -> putBundle(name, toBundle(value))
                is List<*> -> putSerializable(name, ArrayList(value))
                else -> putString(name, null)
            }
        }
    }
}
