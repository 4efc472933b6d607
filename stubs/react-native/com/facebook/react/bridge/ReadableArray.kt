// Stand-in for React Native's bridge: the arrays that carry lists between JS and native code.
package com.facebook.react.bridge

interface ReadableArray {
    fun size(): Int
    fun getString(index: Int): String?
    fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
    fun pushMap(map: ReadableMap?)
}

class JavaOnlyArray(private val values: MutableList<Any?> = mutableListOf()) : WritableArray {
    override fun size() = values.size
    override fun getString(index: Int) = values[index] as String?
    override fun toArrayList() = ArrayList(values.map(::toJavaValue))
    override fun pushMap(map: ReadableMap?) { values.add(map) }

    override fun toString() = toArrayList().toString()
}
