// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.export

import android.app.Activity
import android.content.Context

/** A module's answer to the core: a Map, JSON text, a String or null (called on the main looper). */
typealias KuiklyRenderCallback = (result: Any?) -> Unit

/** A render module the activity exports by name. */
interface IKuiklyRenderModuleExport {
    fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? = null

    fun onDestroy() {}
}

/** A custom view the activity exports by name: props, method calls and events of its core view. */
interface IKuiklyRenderViewExport {
    /** An event prop's value is a KuiklyRenderCallback that sends that event to the core. */
    fun setProp(propKey: String, propValue: Any): Boolean = false

    fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? = null

    fun onDestroy() {}
}

/**
 * Base of the project's render modules. The renderer calls call(method, params: Any?, callback),
 * which hands String params (JSON text) on to call(method, params: String?, callback).
 */
open class KuiklyRenderBaseModule : IKuiklyRenderModuleExport {
    /** The activity that hosts the page; set by the renderer before the first call. */
    var activity: Activity? = null
        internal set

    val context: Context?
        get() = activity

    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? = null

    open fun call(method: String, params: Any?, callback: KuiklyRenderCallback?): Any? =
        call(method, params as? String ?: params?.toString(), callback)

    override fun onDestroy() {}
}
