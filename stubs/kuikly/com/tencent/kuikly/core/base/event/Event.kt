// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.base.event

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.PagerScope
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * A view's event handlers. register(name) tells the render side (SET_VIEW_PROP "event"+name = true);
 * FIRE_VIEW_EVENT(tag, name, json) calls the handler with the parsed JSONObject (or null).
 */
open class Event : PagerScope() {
    internal var view: DeclarativeBaseView<*, *>? = null
    internal val handlers = LinkedHashMap<String, (Any?) -> Unit>()

    override val pagerId: String
        get() = view?.pagerId ?: ""

    open fun register(eventName: String, handler: (Any?) -> Unit) {
        handlers[eventName] = handler
        view?.sendProp(BridgeProtocol.EVENT_PROP_PREFIX + eventName, true)
    }

    /** Calls the handler registered for eventName; false if there is none. */
    internal fun fire(eventName: String, data: Any?): Boolean {
        val h = handlers[eventName] ?: return false
        h(data)
        return true
    }

    fun click(handler: (ClickParams) -> Unit) = register(CLICK) { handler(ClickParams.from(it)) }
    fun pan(handler: (PanGestureParams) -> Unit) = register("pan") { handler(PanGestureParams.from(it)) }

    companion object {
        const val CLICK = "click"
        const val DID_APPEAR = "didAppear"
        /** The render side's report of a view's new frame ({x, y, width, height} in dp), for Attr.setPropByFrameTask. */
        const val LAYOUT_FRAME_DID_CHANGE = "layoutFrameDidChange"
    }
}

/** Called by the core itself once the view has been built and inserted. */
fun Event.didAppear(handler: () -> Unit) = register(Event.DID_APPEAR) { handler() }

class ClickParams(val x: Float, val y: Float) {
    companion object {
        internal fun from(data: Any?): ClickParams {
            val o = data as? JSONObject
            return ClickParams(o?.optDouble("x")?.toFloat() ?: 0f, o?.optDouble("y")?.toFloat() ?: 0f)
        }
    }
}

/** state: "start" / "move" / "end". */
class PanGestureParams(val x: Float, val y: Float, val state: String) {
    companion object {
        internal fun from(data: Any?): PanGestureParams {
            val o = data as? JSONObject
            return PanGestureParams(o?.optDouble("x")?.toFloat() ?: 0f, o?.optDouble("y")?.toFloat() ?: 0f, o?.optString("state") ?: "")
        }
    }
}
