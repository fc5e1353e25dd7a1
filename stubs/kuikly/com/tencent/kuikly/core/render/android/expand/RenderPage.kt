// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.expand

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.IKRVideoView
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewListener
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import com.tencent.kuikly.core.render.android.exception.KuiklyRenderModuleExportException
import com.tencent.kuikly.core.render.android.expand.component.KRVideoPlayState
import com.tencent.kuikly.core.render.android.expand.component.KRVideoViewContentMode
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderModuleExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * One page's renderer: the core's view tree as plain Android views (no flexbox: LinearLayouts,
 * scroll views, text views, ...), its module calls, and clicks / text changes sent back. Everything
 * runs on the main looper; results of worker threads are posted there.
 */
internal class RenderPage(private val container: ViewGroup) : IKuiklyCoreEntry.Delegate {
    private val context: Context = container.context
    private val density = context.resources.displayMetrics.density
    private val main = Handler(Looper.getMainLooper())
    private val pagerId = "page_" + (++pageCount)
    private var entry: IKuiklyCoreEntry? = null
    private var destroyed = false

    private val moduleCreators = HashMap<String, () -> IKuiklyRenderModuleExport>()
    private val viewCreators = HashMap<String, (Context) -> IKuiklyRenderViewExport>()
    private val modules = HashMap<String, IKuiklyRenderModuleExport>()
    private val builtins = BuiltinModules(context, main)

    private class Node(val tag: Int, val name: String, var view: View) {
        var parent = NONE
        val children = ArrayList<Int>()
        var custom: IKuiklyRenderViewExport? = null
        var video: IKRVideoView? = null
        var width: Int? = null
        var height: Int? = null
        var flex = 0f
        var margin = IntArray(4) // top, left, bottom, right
        var background: Int? = null
        var radius = 0f
        var suppressText = false
        var paging = false
        var dragging = false
        /** A view with a zIndex (the app's dialog backdrops) lies over the page, as a modal does. */
        var over = false
        /** Placed absolutely without a right edge: as wide as its content (flexbox), not its parent. */
        var wraps = false
    }

    private val nodes = HashMap<Int, Node>()

    val export = object : IKuiklyRenderExport {
        override fun moduleExport(name: String, creator: () -> IKuiklyRenderModuleExport) {
            moduleCreators[name] = creator
        }

        override fun renderViewExport(name: String, viewCreator: (Context) -> IKuiklyRenderViewExport, shadowCreator: (() -> Any)?) {
            viewCreators[name] = viewCreator
        }
    }

    fun start(entry: IKuiklyCoreEntry, pageName: String, pageData: JSONObject) {
        this.entry = entry
        entry.delegate = this
        entry.callKotlinMethod(BridgeProtocol.CREATE_INSTANCE, pagerId, pageName, pageData.toString(), null, null, null)
    }

    fun update(event: String) = toCore(BridgeProtocol.UPDATE_INSTANCE, pagerId, event, "{}")

    fun destroy() {
        if (destroyed) return
        if (entry != null) toCore(BridgeProtocol.DESTROY_INSTANCE, pagerId)
        destroyed = true
        nodes.values.forEach { it.custom?.onDestroy(); it.video?.stop() }
        nodes.clear()
        modules.values.forEach { it.onDestroy() }
        modules.clear()
        container.removeAllViews()
    }

    // ---- core -> render ----

    override fun callNative(methodId: Int, param0: Any?, param1: Any?, param2: Any?, param3: Any?, param4: Any?, param5: Any?): Any? {
        if (destroyed) return null
        return when (methodId) {
            BridgeProtocol.CREATE_VIEW -> createView(param1.int(), param2 as String)
            BridgeProtocol.REMOVE_VIEW -> removeView(param1.int())
            BridgeProtocol.INSERT_SUB_VIEW -> insert(param1.int(), param2.int(), param3.int())
            BridgeProtocol.SET_VIEW_PROP -> setProp(param1.int(), param2 as String, param3)
            BridgeProtocol.CALL_VIEW_METHOD -> callView(param1.int(), param2 as String, param3 as String?, param4 as String?)
            BridgeProtocol.CALL_MODULE_METHOD ->
                callModule(param1 as String, param2 as String, param3 as String?, param4 as String?)
            else -> null
        }
    }

    private fun createView(tag: Int, name: String) {
        val view: View = when (name) {
            BridgeProtocol.VIEW, BridgeProtocol.MODAL_VIEW, BridgeProtocol.REFRESH_VIEW -> LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            BridgeProtocol.TEXT_VIEW -> TextView(context)
            BridgeProtocol.IMAGE_VIEW -> ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            BridgeProtocol.SCROLLER_VIEW -> ScrollView(context).apply { addView(column(), FrameLayout.LayoutParams(-1, -2)) }
            BridgeProtocol.TEXT_FIELD_VIEW -> EditText(context).apply { isSingleLine = true }
            BridgeProtocol.SLIDER_VIEW -> SeekBar(context).apply { max = SLIDER_MAX }
            BridgeProtocol.VIDEO_VIEW -> FrameLayout(context)
            else -> viewCreators[name]?.invoke(context)?.let { custom ->
                nodes[tag] = Node(tag, name, custom as View).also { it.custom = custom }
                return
            } ?: LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                Log.w(TAG, "no render view '$name': shown as a plain container")
            }
        }
        nodes[tag] = Node(tag, name, view)
        if (view is ScrollView) reportScroll(tag, view)
        if (view is EditText) view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (nodes[tag]?.suppressText == false) fire(tag, "textDidChange", JSONObject().put("text", s.toString()))
            }
        })
        if (view is SeekBar) view.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) fire(tag, "progressDidChanged", JSONObject().put("value", progress.toDouble() / SLIDER_MAX))
            }
            override fun onStartTrackingTouch(bar: SeekBar) {}
            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    private fun column() = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    /**
     * A scroller tells the core where it is scrolled to (in dp): "scroll" as it moves, "dragBegin" when a
     * finger starts dragging it, "dragEnd" when the finger lifts, then "scrollEnd" once it has stopped,
     * with pagingEnable on a whole page: a page is the page's own size, which a paging scroller fills on
     * a phone (here the page's absolutely placed views take room beside it).
     */
    private fun reportScroll(tag: Int, view: FrameLayout) {
        view.setOnScrollChangeListener { v, _, _, _, _ -> fire(tag, "scroll", offsets(v as ViewGroup)) }
        view.setOnTouchListener { v, ev ->
            val node = nodes[tag]
            when (ev.actionMasked) {
                MotionEvent.ACTION_MOVE -> if (node?.dragging == false) {
                    node.dragging = true
                    fire(tag, "dragBegin", offsets(v as ViewGroup))
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (node?.dragging == true) {
                    node.dragging = false
                    fire(tag, "dragEnd", offsets(v as ViewGroup))
                    post { // after the scroller has taken the lift
                        if (node.paging && v is ScrollView) v.scrollTo(0, Math.round(v.scrollY.toFloat() / container.height) * container.height)
                        if (node.paging && v is HorizontalScrollView) v.scrollTo(Math.round(v.scrollX.toFloat() / container.width) * container.width, 0)
                        fire(tag, "scrollEnd", offsets(v))
                    }
                }
            }
            false
        }
    }

    private fun offsets(v: ViewGroup): JSONObject {
        val content = v.getChildAt(0)
        return JSONObject().put("offsetX", v.scrollX / density).put("offsetY", v.scrollY / density)
            .put("contentWidth", content.width / density).put("contentHeight", content.height / density)
            .put("viewWidth", v.width / density).put("viewHeight", v.height / density)
    }

    /** The view group a node's children go into (a scroller's inner column, a custom view group, ...). */
    private fun host(node: Node): ViewGroup? = when (val v = node.view) {
        is ScrollView -> v.getChildAt(0) as ViewGroup
        is HorizontalScrollView -> v.getChildAt(0) as ViewGroup
        is ViewGroup -> v
        else -> null
    }

    private fun insert(parentTag: Int, childTag: Int, index: Int) {
        val child = nodes[childTag] ?: return
        detach(child)
        child.parent = parentTag
        val siblings = if (parentTag == BridgeProtocol.ROOT_PARENT_TAG) null else nodes[parentTag]?.children
        if (siblings != null) {
            if (index < 0 || index > siblings.size) siblings.add(childTag) else siblings.add(index, childTag)
        }
        attach(child)
    }

    /** Puts the node's view into its parent's view group; a modal goes over the whole page. */
    private fun attach(node: Node) {
        val parent = nodes[node.parent]
        val modal = node.name == BridgeProtocol.MODAL_VIEW || node.over
        val group = if (node.parent == BridgeProtocol.ROOT_PARENT_TAG || modal) container else parent?.let { host(it) } ?: return
        val index = if (group === container || parent == null) -1 else
            parent.children.takeWhile { it != node.tag }.count { nodes[it]?.let { n -> n.view.parent === group } == true }
        // The page root goes under the modals that its subtree may already have put over the page.
        val at = if (node.parent == BridgeProtocol.ROOT_PARENT_TAG) 0 else if (index > group.childCount) -1 else index
        group.addView(node.view, at, layoutParams(node, group))
    }

    private fun detach(node: Node) {
        (node.view.parent as? ViewGroup)?.removeView(node.view)
        nodes[node.parent]?.children?.remove(node.tag)
    }

    private fun removeView(tag: Int) {
        val node = nodes[tag] ?: return
        detach(node)
        forget(node)
    }

    private fun forget(node: Node) {
        node.children.toList().forEach { child -> nodes[child]?.let { forget(it) } }
        // A modal sits in the page container, outside its parent's view: it goes with its parent.
        if (node.name == BridgeProtocol.MODAL_VIEW || node.over) (node.view.parent as? ViewGroup)?.removeView(node.view)
        node.custom?.onDestroy()
        node.video?.stop()
        nodes.remove(node.tag)
    }

    /**
     * Kuikly's own renderer puts each view at the frame that the core's flex layout computes and
     * sends. This stub instead turns the width, height, flex, margin and position props into
     * LinearLayout or FrameLayout params, so views can be sized and placed differently.
     */
    private fun layoutParams(node: Node, group: ViewGroup): ViewGroup.LayoutParams {
        val whole = group === container
        val row = (group as? LinearLayout)?.orientation == LinearLayout.HORIZONTAL
        val w = node.width ?: if (whole || (!row && group is LinearLayout && !node.wraps)) -1 else -2
        val h = node.height ?: if (whole) -1 else -2
        val lp = when (group) {
            is LinearLayout -> LinearLayout.LayoutParams(if (node.flex > 0 && row) 0 else w, if (node.flex > 0 && !row) 0 else h, node.flex)
            is FrameLayout -> FrameLayout.LayoutParams(w, h)
            else -> ViewGroup.MarginLayoutParams(w, h)
        }
        (lp as? ViewGroup.MarginLayoutParams)?.setMargins(node.margin[1], node.margin[0], node.margin[3], node.margin[2])
        return lp
    }

    private fun relayout(node: Node) {
        val group = node.view.parent as? ViewGroup ?: return
        node.view.layoutParams = layoutParams(node, group)
    }

    // ---- props ----

    private fun setProp(tag: Int, key: String, value: Any?) {
        val node = nodes[tag] ?: return
        if (key.startsWith(BridgeProtocol.EVENT_PROP_PREFIX) && key.length > BridgeProtocol.EVENT_PROP_PREFIX.length) {
            setEvent(node, key.substring(BridgeProtocol.EVENT_PROP_PREFIX.length), value == true)
            return
        }
        if (value != null && node.custom?.setProp(key, value) == true) return
        val view = node.view
        when (key) {
            "backgroundColor" -> { node.background = color(value); background(node) }
            "borderRadius" -> { node.radius = px(value).toFloat(); background(node) }
            "opacity" -> view.alpha = value.float() ?: 1f
            "visibility" -> view.visibility = if (value == false) View.GONE else View.VISIBLE
            "width" -> { node.width = value.float()?.let { px(it) }; relayout(node) }
            "height" -> { node.height = value.float()?.let { px(it) }; relayout(node) }
            "flex" -> { node.flex = value.float() ?: 0f; relayout(node) }
            "position" -> { node.wraps = value == "absolute"; relayout(node) }
            "right" -> { node.wraps = false; relayout(node) }
            "margin" -> { node.margin = edges(value); relayout(node) }
            "padding" -> edges(value).let { view.setPadding(it[1], it[0], it[3], it[2]) }
            "flexDirection" -> flexDirection(node, value == "row")
            "pagingEnable" -> node.paging = value == true
            "zIndex" -> node.over = value.int() > 0
            "text" -> (view as? TextView)?.let { setText(node, it, value?.toString() ?: "") }
            "fontSize" -> (view as? TextView)?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, value.float() ?: 14f)
            "color" -> color(value)?.let { (view as? TextView)?.setTextColor(it) }
            "fontWeight" -> (view as? TextView)?.setTypeface(null, if (value == "bold") Typeface.BOLD else Typeface.NORMAL)
            "fontFamily" -> (view as? TextView)?.let { tv ->
                KuiklyRenderAdapterManager.krFontAdapter?.getTypeface(value.toString()) { tf -> if (tf != null) tv.typeface = tf }
            }
            "lines" -> (view as? TextView)?.maxLines = value.int().takeIf { it > 0 } ?: Int.MAX_VALUE
            "textAlign" -> (view as? TextView)?.gravity = when (value) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> Gravity.START
            }
            "placeholder" -> (view as? EditText)?.hint = value?.toString()
            "placeholderColor" -> color(value)?.let { (view as? EditText)?.setHintTextColor(it) }
            "editable" -> (view as? EditText)?.isEnabled = value != false
            "keyboardType" -> (view as? EditText)?.inputType = when (value) {
                "password" -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                "number" -> InputType.TYPE_CLASS_NUMBER
                else -> InputType.TYPE_CLASS_TEXT
            }
            "src" -> when (view) {
                is ImageView -> loadImage(view, value?.toString() ?: "")
                else -> if (node.name == BridgeProtocol.VIDEO_VIEW) setVideo(node, value?.toString() ?: "")
            }
            "resize" -> (view as? ImageView)?.scaleType = when (value) {
                "cover" -> ImageView.ScaleType.CENTER_CROP
                "stretch" -> ImageView.ScaleType.FIT_XY
                else -> ImageView.ScaleType.FIT_CENTER
            }
            "currentProgress" -> (view as? SeekBar)?.progress = ((value.float() ?: 0f) * SLIDER_MAX).toInt()
            "playControl" -> node.video?.let { v ->
                when (value.int()) { 1 -> v.play(); 2 -> v.pause(); 3 -> v.stop() }
            }
            "resizeMode" -> node.video?.setVideoContentMode(when (value) {
                "cover" -> KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFill
                "stretch" -> KRVideoViewContentMode.KRVideoViewContentModeScaleToFill
                else -> KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFit
            })
            "muted" -> node.video?.setMuted(value == true)
            "rate" -> value.float()?.let { node.video?.setRate(it) }
        }
    }

    private fun setText(node: Node, view: TextView, text: String) {
        if (view.text.toString() == text) return
        node.suppressText = true
        view.text = text
        if (view is EditText) view.setSelection(text.length)
        node.suppressText = false
    }

    private fun background(node: Node) {
        val bg = node.background ?: Color.TRANSPARENT
        if (node.radius > 0) {
            node.view.background = GradientDrawable().apply { setColor(bg); cornerRadius = node.radius }
        } else if (node.background != null) {
            node.view.setBackgroundColor(bg)
        }
    }

    /** A scroller turns into a horizontal one for "row" (the view is swapped in place). */
    private fun flexDirection(node: Node, row: Boolean) {
        val view = node.view
        if (view is LinearLayout) {
            view.orientation = if (row) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            node.children.forEach { nodes[it]?.let(::relayout) }
            return
        }
        val horizontal = view is HorizontalScrollView
        if ((view !is ScrollView && view !is HorizontalScrollView) || horizontal == row) return
        val inner = (view as ViewGroup).getChildAt(0) as LinearLayout
        view.removeView(inner)
        inner.orientation = if (row) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val swapped: FrameLayout = if (row) HorizontalScrollView(context) else ScrollView(context)
        swapped.addView(inner, FrameLayout.LayoutParams(if (row) -2 else -1, if (row) -1 else -2))
        reportScroll(node.tag, swapped)
        val group = view.parent as? ViewGroup
        val index = group?.indexOfChild(view) ?: -1
        group?.removeView(view)
        node.view = swapped
        group?.addView(swapped, index, layoutParams(node, group))
        node.children.forEach { nodes[it]?.let(::relayout) }
    }

    private fun loadImage(view: ImageView, src: String) {
        view.contentDescription = src
        view.setImageDrawable(null)
        if (src.isEmpty()) return
        KuiklyRenderAdapterManager.krImageAdapter?.fetchDrawable(src) { drawable ->
            if (view.contentDescription == src) view.setImageDrawable(drawable)
        }
    }

    private fun setVideo(node: Node, src: String) {
        node.video?.stop()
        (node.view as ViewGroup).removeAllViews()
        node.video = null
        if (src.isEmpty()) return
        val tag = node.tag
        val listener = object : IKRVideoViewListener {
            override fun videoPlayStateDidChangedWithState(state: KRVideoPlayState, extInfo: Map<String, Any>) {
                val code = when (state) {
                    KRVideoPlayState.KRVideoPlayStatePlaying -> BridgeProtocol.PLAY_STATE_PLAYING
                    KRVideoPlayState.KRVideoPlayStatePaused -> BridgeProtocol.PLAY_STATE_PAUSED
                    KRVideoPlayState.KRVideoPlayStatePlayEnd -> BridgeProtocol.PLAY_STATE_PLAY_END
                    KRVideoPlayState.KRVideoPlayStateFaild -> BridgeProtocol.PLAY_STATE_ERROR
                }
                post { fire(tag, "playStateDidChanged", JSONObject(extInfo).put("state", code)) }
            }

            override fun videoFirstFrameDidDisplay() = post { fire(tag, "firstFrameDidDisplay", JSONObject()) }

            override fun playTimeDidChangedWithCurrentTime(current: Long, total: Long) =
                post { fire(tag, "playTimeDidChanged", JSONObject().put("curTime", current).put("totalTime", total)) }
        }
        val video = KuiklyRenderAdapterManager.krVideoViewAdapter?.createVideoView(context, src, listener) ?: return
        node.video = video
        (node.view as ViewGroup).addView(video as View, FrameLayout.LayoutParams(-1, -1))
    }

    // ---- events ----

    private fun setEvent(node: Node, name: String, on: Boolean) {
        val tag = node.tag
        val custom = node.custom
        if (name == "pan" && custom == null) node.view.setOnTouchListener(if (on) pan(tag) else null)
        if (name == "layoutFrameDidChange" && on) node.view.addOnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
            if (l != ol || t != ot || r != or || b != ob) post {
                fire(tag, name, JSONObject().put("x", l / density).put("y", t / density).put("width", v.width / density).put("height", v.height / density))
            }
        }
        if (custom != null && name != "click") {
            val cb: KuiklyRenderCallback = { data -> post { fire(tag, name, data) } }
            custom.setProp(name, if (on) cb else false)
            return
        }
        if (name == "click") {
            if (on) node.view.setOnClickListener { fire(tag, "click", JSONObject()) } else {
                node.view.setOnClickListener(null)
                node.view.isClickable = false
            }
        }
        // textDidChange, progressDidChanged and the video events are always sent (see createView / setVideo).
    }

    /**
     * A pan: once the finger has moved past the touch slop, "start" where it went down, "move" for each
     * move, "end" where it lifts, with x and y in dp inside the view. A touch that never moved is a click.
     */
    private fun pan(tag: Int): View.OnTouchListener {
        var downX = 0f
        var downY = 0f
        var panning = false
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        fun send(state: String, x: Float, y: Float) = fire(tag, "pan", JSONObject().put("state", state).put("x", x / density).put("y", y / density))
        return View.OnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x; downY = ev.y; panning = false
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_MOVE -> {
                    if (!panning && Math.hypot((ev.x - downX).toDouble(), (ev.y - downY).toDouble()) > slop) {
                        panning = true
                        send("start", downX, downY)
                    }
                    if (panning) send("move", ev.x, ev.y)
                }
                MotionEvent.ACTION_UP -> if (panning) send("end", ev.x, ev.y) else if (v.hasOnClickListeners()) v.performClick()
                MotionEvent.ACTION_CANCEL -> if (panning) send("end", ev.x, ev.y)
            }
            true
        }
    }

    private fun fire(tag: Int, name: String, data: Any?) {
        if (destroyed || !nodes.containsKey(tag)) return
        toCore(BridgeProtocol.FIRE_VIEW_EVENT, pagerId, tag, name, text(data) ?: "{}")
    }

    // ---- view methods ----

    private fun callView(tag: Int, method: String, params: String?, callbackId: String?): Any? {
        val node = nodes[tag] ?: return null
        val cb = callbackId?.let { id -> callback(id) }
        node.custom?.let { return text(it.call(method, params, cb)) }
        val view = node.view
        when (method) {
            "setText" -> (view as? TextView)?.let { setText(node, it, params ?: "") }
            "focus" -> view.requestFocus()
            "blur" -> {
                view.clearFocus()
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(view.windowToken, 0)
            }
            "setContentOffset" -> params?.let { JSONObject(it) }?.let { p ->
                view.scrollTo(px(p.optDouble("offsetX", 0.0)), px(p.optDouble("offsetY", 0.0)))
            }
            else -> node.video?.call(method, params ?: "")
        }
        return null
    }

    // ---- modules ----

    private fun callModule(name: String, method: String, params: String?, callbackId: String?): Any? {
        val cb = callbackId?.let { callback(it) }
        return try {
            val result = if (builtins.serves(name)) builtins.call(name, method, params, cb) else {
                val module = module(name)
                if (module is KuiklyRenderBaseModule) module.call(method, params as Any?, cb) else module.call(method, params, cb)
            }
            text(result)
        } catch (t: Throwable) {
            Log.e(TAG, "module call $name.$method failed", t)
            KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter?.uncaughtException(t)
            null
        }
    }

    private fun module(name: String): IKuiklyRenderModuleExport = modules.getOrPut(name) {
        val creator = moduleCreators[name] ?: throw KuiklyRenderModuleExportException("no render module '$name'")
        creator().also { (it as? KuiklyRenderBaseModule)?.activity = context as? Activity }
    }

    /** A module's callback: each answer goes to the core on the main looper (FIRE_CALLBACK). */
    private fun callback(callbackId: String): KuiklyRenderCallback = { result ->
        post { if (!destroyed) toCore(BridgeProtocol.FIRE_CALLBACK, pagerId, callbackId, text(result)) }
    }

    private fun toCore(id: Int, p0: Any?, p1: Any? = null, p2: Any? = null, p3: Any? = null) {
        val entry = entry ?: return
        if (destroyed) return
        try {
            entry.callKotlinMethod(id, p0, p1, p2, p3, null, null)
        } catch (t: Throwable) {
            Log.e(TAG, "core call $id failed", t)
            KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter?.uncaughtException(t)
        }
    }

    private fun post(block: () -> Unit) {
        main.post(block)
    }

    // ---- values ----

    private fun color(value: Any?): Int? = when (value) {
        is Number -> value.toLong().toInt()
        is String -> value.toLongOrNull()?.toInt() ?: KuiklyRenderAdapterManager.krColorParseAdapter?.toColor(value)
        else -> null
    }

    private fun px(value: Any?): Int = ((value.float() ?: 0f) * density + 0.5f).toInt()

    /** "t,l,b,r" (or one number) in dp to pixels. */
    private fun edges(value: Any?): IntArray {
        val parts = value?.toString()?.split(',')?.map { px(it.trim().toFloatOrNull() ?: 0f) } ?: emptyList()
        return if (parts.size >= 4) parts.take(4).toIntArray() else IntArray(4) { parts.firstOrNull() ?: 0 }
    }

    companion object {
        private const val TAG = "KuiklyRender"
        private const val NONE = Int.MIN_VALUE
        private const val SLIDER_MAX = 1000
        private var pageCount = 0

        private fun Any?.int(): Int = (this as? Number)?.toInt() ?: this?.toString()?.toIntOrNull() ?: -1

        private fun Any?.float(): Float? = (this as? Number)?.toFloat() ?: this?.toString()?.toFloatOrNull()

        /** Text the core gets: JSON text for maps, lists and JSON values, plain text otherwise. */
        fun text(value: Any?): String? = when (value) {
            null, is Unit -> null
            is String -> value
            is Map<*, *> -> JSONObject(value).toString()
            is Collection<*> -> JSONArray(value).toString()
            else -> value.toString()
        }
    }
}
