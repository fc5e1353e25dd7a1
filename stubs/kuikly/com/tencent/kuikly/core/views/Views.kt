// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.views

import com.tencent.kuikly.core.base.Attr
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.layout.FlexDirection
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

private fun JSONObject?.float(key: String): Float = this?.optDouble(key)?.toFloat() ?: 0f

// ---- View ("KRView") ----
open class DivAttr : ContainerAttr()
open class DivEvent : Event()

open class DivView : ViewContainer<DivAttr, DivEvent>() {
    override fun createAttr() = DivAttr()
    override fun createEvent() = DivEvent()
    override fun viewName(): String = BridgeProtocol.VIEW
}

fun ViewContainer<*, *>.View(init: DivView.() -> Unit) = addChild(DivView(), init)
/** Same as parent.View{} (callers written against the JVM form). */
@JvmName("ViewIn")
fun View(parent: ViewContainer<*, *>, init: DivView.() -> Unit) = parent.addChild(DivView(), init)

// ---- Text ("KRTextView") ----
open class TextAttr : Attr() {
    // Only the setters used here are defined. The Kuikly TextAttr offers many more text attributes
    // than these ten.
    fun text(value: String) = setProp("text", value)
    fun fontSize(size: Float) = setProp("fontSize", size)
    fun color(color: Color) = setProp("color", color)
    fun fontWeightBold() = setProp("fontWeight", "bold")
    fun fontWeightSemisolid() = setProp("fontWeight", "semibold")
    fun lineHeight(value: Float) = setProp("lineHeight", value)
    fun lines(value: Int) = setProp("lines", value)
    fun textAlignCenter() = setProp("textAlign", "center")
    fun textAlignRight() = setProp("textAlign", "right")
    fun textOverFlowTail() = setProp("textOverflow", "tail")
}

open class TextEvent : Event()

open class TextView : DeclarativeBaseView<TextAttr, TextEvent>() {
    override fun createAttr() = TextAttr()
    override fun createEvent() = TextEvent()
    override fun viewName(): String = BridgeProtocol.TEXT_VIEW
}

fun ViewContainer<*, *>.Text(init: TextView.() -> Unit) = addChild(TextView(), init)
/** Same as parent.Text{} (callers written against the JVM form). */
@JvmName("TextIn")
fun Text(parent: ViewContainer<*, *>, init: TextView.() -> Unit) = parent.addChild(TextView(), init)

// ---- Image ("KRImageView") ----
open class ImageAttr : Attr() {
    fun src(url: String) = setProp("src", url)
    fun src(uri: ImageUri) = setProp("src", uri.toUrl(pagerId))
    fun resizeStretch() = setProp("resize", "stretch")
    fun resizeContain() = setProp("resize", "contain")
    fun resizeCover() = setProp("resize", "cover")
}

class LoadFailureParams(val src: String, val errorCode: Int)

open class ImageEvent : Event() {
    fun loadFailure(handler: (LoadFailureParams) -> Unit) = register("loadFailure") {
        val o = it as? JSONObject
        handler(LoadFailureParams(o?.optString("src") ?: "", o?.optInt("errorCode") ?: 0))
    }
}

open class ImageView : DeclarativeBaseView<ImageAttr, ImageEvent>() {
    override fun createAttr() = ImageAttr()
    override fun createEvent() = ImageEvent()
    override fun viewName(): String = BridgeProtocol.IMAGE_VIEW
}

fun ViewContainer<*, *>.Image(init: ImageView.() -> Unit) = addChild(ImageView(), init)

// ---- Input ("KRTextFieldView") ----
open class InputAttr : Attr() {
    fun text(value: String) = setProp("text", value)
    fun fontSize(size: Float) = setProp("fontSize", size)
    fun color(color: Color) = setProp("color", color)
    fun placeholder(value: String) = setProp("placeholder", value)
    fun placeholderColor(color: Color) = setProp("placeholderColor", color)
    fun keyboardTypePassword() = setProp("keyboardType", "password")
    fun keyboardTypeNumber() = setProp("keyboardType", "number")
    fun editable(value: Boolean) = setProp("editable", value)
}

class InputParams(val text: String)

open class InputEvent : Event() {
    fun textDidChange(handler: (InputParams) -> Unit) = register("textDidChange") {
        handler(InputParams((it as? JSONObject)?.optString("text") ?: ""))
    }
}

open class InputView : DeclarativeBaseView<InputAttr, InputEvent>() {
    override fun createAttr() = InputAttr()
    override fun createEvent() = InputEvent()
    override fun viewName(): String = BridgeProtocol.TEXT_FIELD_VIEW

    fun setText(text: String) {
        attr.props["text"] = text
        callViewMethod("setText", text)
    }

    fun blur() { callViewMethod("blur") }
}

fun ViewContainer<*, *>.Input(init: InputView.() -> Unit) = addChild(InputView(), init)

// ---- Scroller ("KRScrollerView") ----
open class ScrollerAttr : ContainerAttr() {
    fun bouncesEnable(value: Boolean) = setProp("bouncesEnable", value)
    fun pagingEnable(value: Boolean) = setProp("pagingEnable", value)
    fun showScrollerIndicator(value: Boolean) = setProp("showScrollerIndicator", value)
}

class ScrollParams(val offsetX: Float, val offsetY: Float, val contentWidth: Float, val contentHeight: Float,
                   val viewWidth: Float, val viewHeight: Float)

open class ScrollerEvent : Event() {
    private fun scrollParams(it: Any?): ScrollParams {
        val o = it as? JSONObject
        return ScrollParams(o.float("offsetX"), o.float("offsetY"), o.float("contentWidth"), o.float("contentHeight"),
            o.float("viewWidth"), o.float("viewHeight"))
    }

    fun scroll(handler: (ScrollParams) -> Unit) = register("scroll") { handler(scrollParams(it)) }
    fun dragBegin(handler: (ScrollParams) -> Unit) = register("dragBegin") { handler(scrollParams(it)) }
    fun scrollEnd(handler: (ScrollParams) -> Unit) = register("scrollEnd") { handler(scrollParams(it)) }
    fun contentSizeChanged(handler: (Float, Float) -> Unit) = register("contentSizeChanged") {
        handler((it as? JSONObject).float("width"), (it as? JSONObject).float("height"))
    }
}

open class ScrollerView : ViewContainer<ScrollerAttr, ScrollerEvent>() {
    override fun createAttr() = ScrollerAttr()
    override fun createEvent() = ScrollerEvent()
    override fun viewName(): String = BridgeProtocol.SCROLLER_VIEW

    /** CALL_VIEW_METHOD "setContentOffset" {"offsetX","offsetY","animated"}. */
    fun setContentOffset(offsetX: Float, offsetY: Float, animated: Boolean = false) {
        callViewMethod("setContentOffset", JSONObject().put("offsetX", offsetX).put("offsetY", offsetY)
            .put("animated", animated).toString())
    }
}

fun ViewContainer<*, *>.Scroller(init: ScrollerView.() -> Unit) = addChild(ScrollerView(), init)

// ---- Slider ("KRSliderView") ----
open class SliderAttr : Attr() {
    fun currentProgress(value: Float) = setProp("currentProgress", value)
    fun trackColor(color: Color) = setProp("trackColor", color)
    fun progressColor(color: Color) = setProp("progressColor", color)
    fun thumbColor(color: Color) = setProp("thumbColor", color)
    fun thumbSize(size: Size) = setProp("thumbSize", "${size.width},${size.height}")
    fun trackThickness(value: Float) = setProp("trackThickness", value)
}

open class SliderEvent : Event() {
    fun progressDidChanged(handler: (Float) -> Unit) = register("progressDidChanged") {
        handler((it as? JSONObject).float("value"))
    }
}

open class SliderView : DeclarativeBaseView<SliderAttr, SliderEvent>() {
    override fun createAttr() = SliderAttr()
    override fun createEvent() = SliderEvent()
    override fun viewName(): String = BridgeProtocol.SLIDER_VIEW
}

fun ViewContainer<*, *>.Slider(init: SliderView.() -> Unit) = addChild(SliderView(), init)

// ---- Refresh ("KRRefreshView", a container) ----
enum class RefreshViewState { IDLE, PULLING, REFRESHING }

open class RefreshAttr : ContainerAttr()

open class RefreshEvent : Event() {
    /** {"state": "IDLE"|"PULLING"|"REFRESHING"} (or the Int 0/1/2). */
    fun refreshStateDidChange(handler: (RefreshViewState) -> Unit) = register("refreshStateDidChange") {
        val s = (it as? JSONObject)?.opt("state")
        val state = when (s) {
            is Number -> RefreshViewState.values().getOrNull(s.toInt())
            else -> RefreshViewState.values().firstOrNull { v -> v.name.equals(s?.toString(), true) }
        } ?: RefreshViewState.IDLE
        handler(state)
    }
}

open class RefreshView : ViewContainer<RefreshAttr, RefreshEvent>() {
    override fun createAttr() = RefreshAttr()
    override fun createEvent() = RefreshEvent()
    override fun viewName(): String = BridgeProtocol.REFRESH_VIEW

    fun endRefresh() { callViewMethod("endRefresh") }
}

fun ViewContainer<*, *>.Refresh(init: RefreshView.() -> Unit) = addChild(RefreshView(), init)

// ---- Video ("KRVideoView") ----
enum class VideoPlayControl(val value: Int) { NONE(0), PLAY(1), PAUSE(2), STOP(3) }

enum class PlayState(val value: Int) { UNKNOWN(0), PLAYING(1), PAUSED(2), PLAY_END(3), ERROR(4) }

open class VideoAttr : Attr() {
    fun src(url: String) = setProp("src", url)
    fun playControl(control: VideoPlayControl) = setProp("playControl", control.value)
    fun resizeModeToContain() = setProp("resizeMode", "contain")
}

open class VideoEvent : Event() {
    /** {"state": Int} (BridgeProtocol.PLAY_STATE_*); the second argument is the whole payload. */
    fun playStateDidChanged(handler: (PlayState, Any?) -> Unit) = register("playStateDidChanged") {
        val v = (it as? JSONObject)?.optInt("state") ?: 0
        handler(PlayState.values().firstOrNull { s -> s.value == v } ?: PlayState.UNKNOWN, it)
    }

    /** {"curTime": ms, "totalTime": ms}. */
    fun playTimeDidChanged(handler: (Int, Int) -> Unit) = register("playTimeDidChanged") {
        val o = it as? JSONObject
        handler(o?.optInt("curTime") ?: 0, o?.optInt("totalTime") ?: 0)
    }

    fun firstFrameDidDisplay(handler: () -> Unit) = register("firstFrameDidDisplay") { handler() }
}

open class VideoView : DeclarativeBaseView<VideoAttr, VideoEvent>() {
    override fun createAttr() = VideoAttr()
    override fun createEvent() = VideoEvent()
    override fun viewName(): String = BridgeProtocol.VIDEO_VIEW
}

fun ViewContainer<*, *>.Video(init: VideoView.() -> Unit) = addChild(VideoView(), init)

// ---- Modal ("KRModalView", a container shown above the page) ----
open class ModalAttr : ContainerAttr()
open class ModalEvent : Event()

open class ModalView : ViewContainer<ModalAttr, ModalEvent>() {
    override fun createAttr() = ModalAttr()
    override fun createEvent() = ModalEvent()
    override fun viewName(): String = BridgeProtocol.MODAL_VIEW
}

fun ViewContainer<*, *>.Modal(init: ModalView.() -> Unit) = addChild(ModalView(), init)
