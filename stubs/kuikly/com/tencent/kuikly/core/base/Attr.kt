// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.layout.Frame
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ReactiveObserver

/**
 * A view's properties. Every setter records the value and sends it to the render side
 * (SET_VIEW_PROP, only when it differs from what was sent last).
 */
open class Attr : PagerScope() {
    internal var view: DeclarativeBaseView<*, *>? = null
    internal val props = LinkedHashMap<String, Any?>()
    private val margins = floatArrayOf(0f, 0f, 0f, 0f)
    private val paddings = floatArrayOf(0f, 0f, 0f, 0f)

    override val pagerId: String
        get() = view?.pagerId ?: ""

    /** Sets a custom property (what custom views receive in setProp). */
    fun with(key: String, value: Any?): Attr {
        setProp(key, value)
        return this
    }

    fun setProp(key: String, value: Any?) {
        val v = when (value) {
            is Color -> value.toArgb()
            is Enum<*> -> value.name
            null, is String, is Boolean, is Int, is Long, is Float, is Double -> value
            is Number -> value.toDouble()
            else -> value.toString()
        }
        props[key] = v
        view?.sendProp(key, v)
    }

    internal fun getProp(key: String): Any? = props[key]

    // size and flex
    fun size(width: Float, height: Float) { width(width); height(height) }
    fun width(width: Float) = setProp("width", width)
    fun height(height: Float) = setProp("height", height)
    fun minWidth(value: Float) = setProp("minWidth", value)
    fun maxWidth(value: Float) = setProp("maxWidth", value)
    fun flex(value: Float) = setProp("flex", value)
    fun aspectRatio(value: Float) = setProp("aspectRatio", value)

    // margin / padding (sent as "t,l,b,r")
    fun margin(all: Float) = margin(all, all, all, all)
    fun margin(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) =
        edges("margin", margins, top, left, bottom, right)
    fun marginTop(value: Float) = margin(top = value)
    fun marginLeft(value: Float) = margin(left = value)
    fun marginBottom(value: Float) = margin(bottom = value)
    fun marginRight(value: Float) = margin(right = value)
    fun padding(all: Float) = padding(all, all, all, all)
    fun padding(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) =
        edges("padding", paddings, top, left, bottom, right)
    fun paddingTop(value: Float) = padding(top = value)
    fun paddingLeft(value: Float) = padding(left = value)
    fun paddingBottom(value: Float) = padding(bottom = value)
    fun paddingRight(value: Float) = padding(right = value)

    private fun edges(key: String, arr: FloatArray, vararg values: Float) {
        values.forEachIndexed { i, v -> if (!v.isNaN()) arr[i] = v }
        setProp(key, arr.joinToString(","))
    }

    // appearance
    fun backgroundColor(color: Color) = setProp("backgroundColor", color)
    fun backgroundColor(color: Long) = setProp("backgroundColor", Color(color))
    fun backgroundLinearGradient(direction: Direction, vararg colorStops: ColorStop) =
        setProp("backgroundImage", "linear-gradient(${direction.cssName},${colorStops.joinToString(",")})")
    fun borderRadius(value: Float) = setProp("borderRadius", value)
    fun border(border: Border) = setProp("border", border.toString())
    fun boxShadow(boxShadow: BoxShadow) = setProp("boxShadow", boxShadow.toString())
    fun opacity(value: Float) = setProp("opacity", value)
    fun zIndex(value: Int) = setProp("zIndex", value)
    fun overflow(clip: Boolean) = setProp("overflow", clip)
    fun consumeTouchDown(value: Boolean) = setProp("consumeTouchDown", value)
    fun transform(scale: Scale) = setProp("transform", scale.toString())
    fun transform(rotate: Rotate) = setProp("transform", rotate.toString())
    fun transform(translate: Translate) = setProp("transform", translate.toString())

    // position
    fun positionAbsolute() = setProp("position", "absolute")
    fun absolutePosition(top: Float = Float.NaN, left: Float = Float.NaN, bottom: Float = Float.NaN, right: Float = Float.NaN) {
        positionAbsolute()
        if (!top.isNaN()) top(top)
        if (!left.isNaN()) left(left)
        if (!bottom.isNaN()) bottom(bottom)
        if (!right.isNaN()) right(right)
    }
    fun absolutePositionAllZero() = absolutePosition(0f, 0f, 0f, 0f)
    fun top(value: Float) = setProp("top", value)
    fun left(value: Float) = setProp("left", value)
    fun bottom(value: Float) = setProp("bottom", value)
    fun right(value: Float) = setProp("right", value)
    fun alignSelfCenter() = setProp("alignSelf", "center")
    fun alignSelfStretch() = setProp("alignSelf", "stretch")
    fun alignSelfFlexStart() = setProp("alignSelf", "flex-start")

    /** The stand-in has no animator: the props set next to this call are applied at once (end state). */
    fun animate(animation: Animation, value: Any?) {
    }

    private val frameTasks = LinkedHashMap<String, (Frame) -> Unit>()
    private var laidOut: Frame? = null

    /**
     * Runs task with the view's frame, and again whenever the render side lays the view out anew (it
     * reports each new frame, in dp). There is no layout pass on the core side, so until the first
     * report the frame is the explicit width/height when set, else the page width and 0.
     */
    fun setPropByFrameTask(key: String, task: (Frame) -> Unit) {
        if (frameTasks.put(key, task) == null) view?.event?.register(Event.LAYOUT_FRAME_DID_CHANGE) { data ->
            val o = data as? JSONObject ?: return@register
            val frame = Frame(o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optDouble("width").toFloat(), o.optDouble("height").toFloat())
            laidOut = frame
            ReactiveObserver.untracked { frameTasks.values.toList().forEach { it(frame) } }
        }
        val w = (props["width"] as? Float) ?: runCatching { pageData.pageViewWidth }.getOrDefault(0f)
        val h = (props["height"] as? Float) ?: 0f
        ReactiveObserver.untracked { task(laidOut ?: Frame(0f, 0f, w, h)) }
    }
}

/** Attr of views that hold children (flexbox container props). */
open class ContainerAttr : Attr() {
    fun flexDirection(direction: FlexDirection) = setProp("flexDirection", direction.cssName)
    fun flexDirectionRow() = flexDirection(FlexDirection.ROW)
    fun flexDirectionColumn() = flexDirection(FlexDirection.COLUMN)
    fun alignItemsCenter() = setProp("alignItems", "center")
    fun alignItemsFlexEnd() = setProp("alignItems", "flex-end")
    fun justifyContentCenter() = setProp("justifyContent", "center")
    fun allCenter() {
        alignItemsCenter()
        justifyContentCenter()
    }
}

open class ComposeAttr : ContainerAttr()
