// Stand-in for the CSJ (Pangle) SDK's plugin protocol type com.bykv.vk.openvk.api.proto.ValueSet: written from this project's callers.
package com.bykv.vk.openvk.api.proto

/** Typed values by int key, as the SDK's plugin bridge passes them. */
interface ValueSet {
    fun intValue(key: Int): Int

    fun floatValue(key: Int): Float

    fun booleanValue(key: Int): Boolean

    fun <T> objectValue(key: Int, clazz: Class<T>): T?
}
