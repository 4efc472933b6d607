// Stand-in for React Native's bridge: the maps that carry objects between JS and native code.
// Numbers from JS arrive as Double, as on the real bridge.
package com.facebook.react.bridge

interface ReadableMap {
    fun hasKey(name: String): Boolean
    fun getString(name: String): String?
    fun getBoolean(name: String): Boolean
    fun getDouble(name: String): Double
    fun getMap(name: String): ReadableMap?
    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
    fun putInt(key: String, value: Int)
    fun putDouble(key: String, value: Double)
    fun putBoolean(key: String, value: Boolean)
    fun putMap(key: String, value: ReadableMap?)
}

class JavaOnlyMap(private val values: MutableMap<String, Any?> = LinkedHashMap()) : WritableMap {
    override fun hasKey(name: String) = values.containsKey(name)
    override fun getString(name: String) = values[name] as String?
    override fun getBoolean(name: String) = values[name] as Boolean
    override fun getDouble(name: String) = (values[name] as Number).toDouble()
    override fun getMap(name: String) = values[name] as ReadableMap?
    override fun toHashMap() = HashMap(values.mapValues { (_, value) -> toJavaValue(value) })

    override fun putString(key: String, value: String?) { values[key] = value }
    override fun putInt(key: String, value: Int) { values[key] = value }
    override fun putDouble(key: String, value: Double) { values[key] = value }
    override fun putBoolean(key: String, value: Boolean) { values[key] = value }
    override fun putMap(key: String, value: ReadableMap?) { values[key] = value }

    override fun toString() = toHashMap().toString()
}

/** Nested maps and arrays become HashMap and ArrayList, as toHashMap and toArrayList give them. */
internal fun toJavaValue(value: Any?): Any? = when (value) {
    is ReadableMap -> value.toHashMap()
    is ReadableArray -> value.toArrayList()
    else -> value
}
