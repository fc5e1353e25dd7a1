/*
 * Sends and subscribes to named events through the NotifyModule of whichever pager is current at
 * call time. Every sender builds a CoreEventData and passes it to dispatch, which derives the
 * event name from the type plus an optional custom name and wraps the fields in a JSON object.
 * Listener registration derives names the same way, so a sender and a listener match only when
 * they use the same type and custom name.
 */
package event

import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 事件中心 - 统一管理事件分发和订阅
 *
 * 事件名称格式：
 * - "CoreLogin" (不带 customEventName)
 * - "CoreLogin.userLoggedIn" (带 customEventName)
 * - "CoreLogout" (不带 customEventName)
 * - "CoreLogout.userLoggedOut" (带 customEventName)
 * - "CustomEvent.MyCustomName" (自定义事件)
 */
object EventCenter {
    /** The object itself, for callers written as EventCenter.instance. */
    val instance: EventCenter get() = this


    /**
     * 构建事件名称
     */
    private fun buildEventName(type: EventType, customName: String): String {
        // A null or blank custom name gives the bare type name, so addListener with "" and
        // dispatch with no custom name both yield a name such as "CoreLogout".
        return if (customName.isNullOrBlank()) {
            type.name  // "CoreLogin"
        } else {
            "${type.name}.$customName"  // "CoreLogin.userLoggedIn"
        }
    }

    // ========== 发射事件 ==========

    /**
     * 发射自定义事件
     * 事件名：CustomEvent.{eventName}
     */
    fun sendCustomEvent(eventName: String, payload: JSONObject? = null) {
        dispatch(
            CoreEventData(
                type = EventType.CustomEvent,
                customEventName = eventName,
                payload = payload
            )
        )
    }

    /**
     * 发射事件到页面
     * @param data 事件数据
     */
    fun dispatch(data: CoreEventData) {
        // 1. 构建事件名称
        val eventName = buildEventName(data.type, data.customEventName ?: "")

        // 2. 构建 JSON 数据
        val jsonData = JSONObject().apply {
            // The JSON always carries eventType, and customEventName and payload are added only
            // when they are non-null.
            put("eventType", data.type.name)
            if (data.customEventName != null) {
                put("customEventName", data.customEventName)
            }
            if (data.payload != null) {
                put("payload", data.payload)
            }
        }

        // 3. 发送到 Kuikly 页面
        val notifyModule = getNotifyModule()
        notifyModule.postNotify(eventName, jsonData)
    }

    /**
     * 发送登录事件
     * 事件名：CoreLogin
     */
    fun postLogin(payload: JSONObject?) {
        dispatch(
            CoreEventData(
                type = EventType.CoreLogin,
                payload = payload
            )
        )
    }

    /**
     * 发送登出事件
     * 事件名：CoreLogout
     */
    fun postLogout(payload: JSONObject? = null) {
        dispatch(
            CoreEventData(
                type = EventType.CoreLogout,
                payload = payload
            )
        )
    }

    /**
     * 获取通知模块
     */
    private fun getNotifyModule(): NotifyModule {
        // The module is looked up on each call, so events reach the pager that is current at that
        // moment, not the one that was current when a listener was added.
        return PagerManager.getCurrentPager().acquireModule("KRNotifyModule")
    }

    // ========== 监听事件 ==========

    /**
     * 注册事件监听
     */
    fun addListener(type: EventType, callback: (JSONObject) -> Unit) {
        registerListener(type, "", callback)
    }

    /**
     * 注册自定义事件监听
     * 用于监听 CustomEvent.{eventName}
     */
    fun addCustomListener(eventName: String, callback: (JSONObject) -> Unit): String {
        // The returned reference is what removeCustomListener needs to detach this callback.
        return registerListener(EventType.CustomEvent, eventName, callback)
    }

    /**
     * 移除自定义事件监听，ref 为 addCustomListener 的返回值
     */
    fun removeCustomListener(eventName: String, ref: String) {
        getNotifyModule().removeNotify(buildEventName(EventType.CustomEvent, eventName), ref)
    }

    /**
     * 注册事件监听
     */
    fun registerListener(type: EventType, customName: String, callback: (JSONObject) -> Unit): String {
        val eventName = buildEventName(type, customName)
        // Returns the module's reference for this registration, but addListener discards it, so no
        // reference is kept for listeners added that way.
        return getNotifyModule().addNotify(eventName, false,callback)
    }
}
