// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.module

import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ReactiveObserver

typealias CallbackFn = (JSONObject?) -> Unit

/**
 * Core half of a module: its calls go to the render module of the same name (CALL_MODULE_METHOD);
 * async results come back by FIRE_CALLBACK.
 */
abstract class Module : PagerScope() {
    private var ownPagerId = ""
    override val pagerId: String
        get() = ownPagerId

    abstract fun moduleName(): String

    internal fun attach(pagerId: String) {
        ownPagerId = pagerId
    }

    /**
     * Calls method on the render module. param is sent as text (JSON text by convention);
     * callback gets the result parsed as a JSONObject (a result that is not a JSON object comes as
     * {"data": text}). Returns the sync result (String or null).
     */
    fun toNative(keepCallbackAlive: Boolean, methodName: String, param: Any? = null, callback: CallbackFn? = null,
                 syncCall: Boolean = false): Any? {
        val callbackId = callback?.let { CallbackRegistry.add(pagerId, keepCallbackAlive, it) }
        var flags = 0
        if (syncCall) flags = flags or BridgeProtocol.FLAG_SYNC_CALL
        if (keepCallbackAlive) flags = flags or BridgeProtocol.FLAG_KEEP_CALLBACK_ALIVE
        val result = BridgeManager.callNative(pagerId, BridgeProtocol.CALL_MODULE_METHOD, pagerId, moduleName(),
            methodName, param?.toString(), callbackId, flags)
        return result?.toString()
    }

    fun syncToNativeMethod(methodName: String, paramsJSONObject: JSONObject? = null, callback: CallbackFn? = null): String? =
        toNative(false, methodName, paramsJSONObject?.toString(), callback, true) as String?
}

/** Pending module callbacks by id; FIRE_CALLBACK resolves them. */
object CallbackRegistry {
    private class Entry(val pagerId: String, val keepAlive: Boolean, val fn: CallbackFn)

    private val callbacks = HashMap<String, Entry>()
    private var nextId = 0

    fun add(pagerId: String, keepAlive: Boolean, fn: CallbackFn): String {
        val id = "cb_" + (++nextId)
        callbacks[id] = Entry(pagerId, keepAlive, fn)
        return id
    }

    fun fire(callbackId: String, result: String?) {
        val entry = callbacks[callbackId] ?: return
        if (!entry.keepAlive) callbacks.remove(callbackId)
        val data = when {
            result == null -> null
            else -> BridgeManager.parseObject(result) ?: JSONObject().put("data", result)
        }
        ReactiveObserver.batch { entry.fn(data) }
    }

    internal fun removePager(pagerId: String) {
        callbacks.entries.removeAll { it.value.pagerId == pagerId }
    }
}

class RouterModule : Module() {
    override fun moduleName() = MODULE_NAME

    fun openPage(pageName: String, pageData: JSONObject) {
        toNative(false, "openPage", JSONObject().put("pageName", pageName).put("pageData", pageData))
    }

    fun closePage() {
        toNative(false, "closePage")
    }

    companion object {
        const val MODULE_NAME = BridgeProtocol.ROUTER_MODULE
    }
}

/** Core-only notifications: postNotify reaches the listeners of every live page. */
class NotifyModule : Module() {
    override fun moduleName() = MODULE_NAME

    fun addNotify(eventName: String, flag: Boolean = false, cb: (JSONObject) -> Unit): String {
        val id = "notify_" + (++nextId)
        listeners.add(Listener(id, pagerId, eventName, cb))
        return id
    }

    fun removeNotify(eventName: String, callbackRef: String) {
        listeners.removeAll { it.eventName == eventName && it.id == callbackRef }
    }

    fun postNotify(eventName: String, data: JSONObject) {
        ReactiveObserver.batch {
            listeners.filter { it.eventName == eventName && PagerManager.hasPager(it.pagerId) }
                .forEach { if (listeners.contains(it)) it.cb(data) }
        }
    }

    private class Listener(val id: String, val pagerId: String, val eventName: String, val cb: (JSONObject) -> Unit)

    companion object {
        const val MODULE_NAME = BridgeProtocol.NOTIFY_MODULE
        private val listeners = ArrayList<Listener>()
        private var nextId = 0

        internal fun removePager(pagerId: String) {
            listeners.removeAll { it.pagerId == pagerId }
        }
    }
}

/** Key/value store served by the render side (sync calls). */
class SharedPreferencesModule : Module() {
    override fun moduleName() = MODULE_NAME

    fun getItem(key: String): String =
        toNative(false, "getItem", JSONObject().put("key", key), null, true) as String? ?: ""

    fun setItem(key: String, value: String) {
        toNative(false, "setItem", JSONObject().put("key", key).put("value", value), null, true)
    }

    /** Reads JSON text stored by setObject; null when there is none or it is not a JSON object. */
    fun getObject(key: String): JSONObject? {
        val text = toNative(false, "getObject", JSONObject().put("key", key), null, true) as String?
        if (text.isNullOrEmpty()) return null
        return BridgeManager.parseObject(text)
    }

    /** Stores value's JSON text under key ("value" is a String holding the JSON text). */
    fun setObject(key: String, value: JSONObject) {
        toNative(false, "setObject", JSONObject().put("key", key).put("value", value.toString()), null, true)
    }

    companion object {
        const val MODULE_NAME = BridgeProtocol.SHARED_PREFERENCES_MODULE
    }
}

/** Response headers and status of an httpRequest. */
class NetworkResponse(val headerFields: JSONObject, val statusCode: Int)

/** HTTP done by the render side's KRNetworkModule. */
class NetworkModule : Module() {
    override fun moduleName() = MODULE_NAME

    /** cb(data = body parsed as a JSON object (empty if it is not one), success, errorMsg, response). */
    fun httpRequest(url: String, isPost: Boolean, param: JSONObject, headers: JSONObject? = null, cookie: String? = null,
                    timeout: Int = 30, responseCallback: (JSONObject, Boolean, String, NetworkResponse) -> Unit) {
        val args = JSONObject()
            .put("url", url)
            .put("method", if (isPost) "POST" else "GET")
            .put("param", param)
            .put("headers", headers ?: JSONObject())
            .put("cookie", cookie ?: "")
            .put("timeout", timeout)
        toNative(false, "httpRequest", args, { res ->
            val body = res?.optString("data") ?: ""
            val data = BridgeManager.parseObject(body) ?: JSONObject()
            val success = res?.opt("success").let { it == true || (it as? Number)?.toInt() == 1 }
            val response = NetworkResponse(res?.optJSONObject("headers") ?: JSONObject(), res?.optInt("statusCode") ?: 0)
            responseCallback(data, success, res?.optString("errorMsg") ?: "", response)
        })
    }

    companion object {
        const val MODULE_NAME = BridgeProtocol.NETWORK_MODULE
    }
}
