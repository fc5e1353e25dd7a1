// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.adapter

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import com.tencent.kuikly.core.render.android.expand.component.KRVideoPlayState
import com.tencent.kuikly.core.render.android.expand.component.KRVideoViewContentMode
import org.json.JSONObject

/** The app's adapters; the activity installs them before the first page attaches. */
object KuiklyRenderAdapterManager {
    var krImageAdapter: IKRImageAdapter? = null
    var krLogAdapter: IKRLogAdapter? = null
    var krUncaughtExceptionHandlerAdapter: IKRUncaughtExceptionHandlerAdapter? = null
    var krFontAdapter: IKRFontAdapter? = null
    var krColorParseAdapter: IKRColorParserAdapter? = null
    var krRouterAdapter: IKRRouterAdapter? = null
    var krThreadAdapter: IKRThreadAdapter? = null
    var krVideoViewAdapter: IKRVideoViewAdapter? = null
}

/** Loads the picture of an image view's src (URL, file:// path or assets://name); callback on the main looper. */
interface IKRImageAdapter {
    fun fetchDrawable(src: String, callback: (Drawable?) -> Unit)
}

interface IKRLogAdapter {
    fun getAsyncLogEnable(): Boolean

    fun e(tag: String, msg: String)

    fun i(tag: String, msg: String)

    fun d(tag: String, msg: String)
}

/** Gets what the renderer catches from the core or a module. */
interface IKRUncaughtExceptionHandlerAdapter {
    fun uncaughtException(throwable: Throwable)
}

/** A text view's "fontFamily" prop: result gets the typeface (null = the default). */
interface IKRFontAdapter {
    fun getTypeface(fontFamily: String, result: (Typeface?) -> Unit)
}

/** Colours sent as text ("#RRGGBB", ...); null when the text is not a colour. */
interface IKRColorParserAdapter {
    fun toColor(colorStr: String): Int?
}

/** What the built-in KRRouterModule hands openPage/closePage to. */
interface IKRRouterAdapter {
    fun openPage(context: Context, pageName: String, pageData: JSONObject)

    fun closePage(context: Context)
}

interface IKRThreadAdapter {
    fun executeOnSubThread(task: () -> Unit)
}

/** Creates the player view behind a KRVideoView; the returned object is an android View. */
interface IKRVideoViewAdapter {
    fun createVideoView(context: Context, src: String, listener: IKRVideoViewListener): IKRVideoView
}

interface IKRVideoView {
    fun call(method: String, params: String)

    fun setProp(propKey: String, propValue: Any): Boolean

    fun preplay()

    fun play()

    fun pause()

    fun stop()

    fun seekToTime(milliseconds: Long)

    fun setVideoContentMode(videoViewContentMode: KRVideoViewContentMode)

    fun setMuted(muted: Boolean)

    fun setRate(rate: Float)
}

interface IKRVideoViewListener {
    fun videoPlayStateDidChangedWithState(state: KRVideoPlayState, extInfo: Map<String, Any>)

    fun videoFirstFrameDidDisplay()

    fun playTimeDidChangedWithCurrentTime(current: Long, total: Long)
}
