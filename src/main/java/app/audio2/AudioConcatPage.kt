/*
 * Lets the user pick one audio file, mark several time ranges of it on a draggable track, and send
 * the ordered ranges to a native media module to be joined into one new audio. Native events all
 * arrive in onMediaEvent: a pick resets the page and requests a probe, and the probe result sets
 * totalMs and stretches the slider over the whole file. updateDrag moves one of two handles,
 * addSegment appends the current range to segments and moves the slider on, and concatSegments
 * flattens the list into start/end pairs and starts the native job. Progress, done and error
 * events then update the loading text, clear processing, and open the result page or show a
 * message. The observable fields drive body()'s layout, and processing blocks picking, dragging,
 * editing and a second start while a job runs.
 */
package app.audio2

import app.ad.BasePager
import app.ad.addAdBannerView
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import app.media2.NativeMediaModule
import app.session.ThemeColors

/**
 * 音频段落拼接页 — 多段精选 → 一条新音频。
 * 一个滑块选片段 → 加入列表 → 多段按顺序拼接。
 */
class AudioConcatPage : BasePager() {
    /**
     * An empty path means no audio is chosen yet. concatSegments refuses to start in that case,
     * and the picker button label depends on it.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Audio duration in milliseconds. It stays 0 until a probe succeeds, and every ratio, drag and
     * add guard treats a value of 0 or less as no audio loaded. The track section is shown only
     * when it is positive.
     */
    internal var totalMs by observable(0L)

    // 当前正在编辑的滑块片段
    internal var startMs by observable(0L)
    /**
     * Dragging keeps this at least 1000 ms after startMs, as long as totalMs allows it.
     */
    internal var endMs by observable(0L)
    /**
     * Measured width of the track, set by the frame task in body(). It stays 0 until layout, and
     * updateDrag ignores gestures until it is positive.
     */
    internal var trackWidth by observable(0f)
    /**
     * Which handle the current pan gesture moves. It is chosen only on the pan's "start" state and
     * kept for the rest of that gesture. It is not observable because rendering does not read it.
     */
    private var draggingStart = true

    // 已加入的段落
    internal val segments by observableList<SegmentItem>()
    /**
     * True from the moment concatSegments starts a job until an onDone or onError event arrives.
     */
    internal var processing by observable(false)

    /**
     * Acquired lazily, so the first access, which is setListener in created(), obtains the module.
     */
    private val nativeMedia by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun created() {
        super.created()
        // The listener is registered once, at creation, so that picking, probing, progress and
        // result events all reach onMediaEvent.
        nativeMedia.setListener(::onMediaEvent)
    }

    /**
     * One callback handles every native event, and the meaning of out, name, size and kind depends
     * on e. For a pick, out is the path and name is the display name. For a probe, name holds JSON
     * text. For done, all four describe the output file. For an error, name is the message.
     */
    private fun onMediaEvent(e: String, p: Int, out: String, name: String, size: Long, kind: String) {
        // Every event, including pick and probe events, is forwarded under the task tag before it
        // is handled locally.
        dispatchTaskEvent("audioSegConcat", e, p, out, name, size, kind)
        when (e) {
            "onMediaProbed" -> {
                hideLoading()
                // Malformed JSON gives null instead of throwing, so it falls through to the
                // failure message below.
                val info = runCatching { JSONObject(name) }.getOrNull()
                // The duration is read as a string from the "format" object. A missing or
                // non-numeric value becomes 0.0.
                val duration = info?.optJSONObject("format")?.optString("duration", "")?.toDoubleOrNull() ?: 0.0
                if (duration > 0) {
                    // Example: "12.3456" seconds gives 12345 ms, because toLong drops the fraction
                    // of a millisecond.
                    totalMs = (duration * 1000).toLong()
                    // A fresh probe resets the slider to cover the whole file.
                    startMs = 0L
                    endMs = totalMs
                } else postEvent("读取音频时长失败，请重新选择")
            }

            "onAudioPicked" -> {
                srcPath = out
                srcName = name
                totalMs = 0L
                // Old segments are cleared because their times refer to the previous file. Setting
                // totalMs to 0 above hides the track until the probe answers.
                segments.diffUpdate(emptyList())
                showLoading("正在读取音频…")
                // The result comes back as an onMediaProbed event, which also hides this loading
                // state.
                nativeMedia.probeMediaInfo(out)
            }

            "onPickCancel" -> {}
            "onProgress" -> setLoadingText("拼接中 $p%")
            "onDone" -> {
                // processing is cleared before navigating, so the page is usable again when the
                // user comes back.
                processing = false
                hideLoading()
                // The output file's name, path, size and kind are passed to the "toolResult" page
                // together with the tool title.
                val rp = JSONObject(); rp.put("funcTitle", "音频段落拼接"); rp.put("name", name); rp.put("path", out)
                rp.put("size", size); rp.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", rp)
            }

            "onError" -> {
                processing = false
                hideLoading()
                // An empty error message falls back to a generic failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    override fun body(): ViewBuilder {
        // The page is captured as ctx because, inside the builder lambdas, this refers to the view
        // being built.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f); backgroundColor(ThemeColors.pageBackground())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f); backgroundColor(ThemeColors.white()); flexDirectionRow(); alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f); allCenter(); titleAttr {
                            text("‹"); fontSize(28f); color(ThemeColors.textPrimary())
                        }
                        }
                        // The safe cast means the click does nothing if the pager is not a
                        // BasePager.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary())
                            text("音频段落拼接")
                        }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    // 入门说明
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.white()); fontWeightBold(); text("多段精选，一键拼成一条") } }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                                text("拖动滑块选出精彩片段，点「添加片段」逐段加入列表，至少两段后按顺序拼接输出。")
                            }
                        }
                    }
                    // 工作区
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.white()); boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            View {
                                attr {
                                    size(44f, 44f); borderRadius(12f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                    ); allCenter()
                                }
                                Text { attr { fontSize(18f); color(ThemeColors.white()); text("♪") } }
                            }
                            View {
                                attr { marginLeft(12f); flex(1f) }
                                Text {
                                    attr { fontSize(14f); fontWeightBold(); color(ThemeColors.textPrimary()); text(if (ctx.srcName.isEmpty()) "尚未选择音频" else ctx.srcName) }
                                }
                                Text { attr { marginTop(4f); fontSize(12f); color(ThemeColors.textSecondary()); text(if (ctx.totalMs > 0) "总时长 ${TimeFormatter.formatDuration(ctx.totalMs)}" else "支持 MP3 / M4A / AAC / WAV / OGG 等格式") } }
                            }
                            Button {
                                attr {
                                    width(84f); height(34f); borderRadius(17f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text(if (ctx.srcPath.isEmpty()) "选择音频" else "重新选择"); fontSize(13f); color(
                                        ThemeColors.white()
                                    ); fontWeightBold()
                                    }
                                }
                                event { click { ctx.openPicker() } }
                            }
                        }
                        // The track, time labels and add button appear only after a probe has set
                        // a positive duration.
                        vif({ ctx.totalMs > 0 }) {
                            View {
                                attr {
                                    // The callback writes the width only when it is positive and
                                    // different from the stored value, so writing the same width
                                    // does not trigger another update.
                                    marginTop(18f); height(56f); setPropByFrameTask("segConcatTrackW") { f ->
                                        if (f.width > 0f && f.width != ctx.trackWidth) ctx.trackWidth = f.width
                                    }
                                }
                                // The pan x is relative to this container. It is passed, together
                                // with the gesture state, to updateDrag.
                                event { pan { p -> ctx.updateDrag(p.x, p.state) } }
                                // 轨道背景
                                View {
                                    attr {
                                        positionAbsolute(); left(0f); top(10f); width(ctx.trackWidth); height(36f)
                                        borderRadius(8f); backgroundColor(ThemeColors.mutedBackground())
                                    }
                                }
                                // 已保存片段在轨道上的条
                                vforIndex({ ctx.segments }) { seg, _, _ ->
                                    View {
                                        attr {
                                            // A saved segment's bar starts at its start fraction
                                            // of the track. Example: total 60000 ms, start 15000
                                            // ms and width 300 give left 75.
                                            positionAbsolute(); left(ctx.trackWidth * (seg.startMs.toFloat() / ctx.totalMs).coerceIn(0f, 1f))
                                            top(14f)
                                            // The bar width is the segment's share of the track,
                                            // clamped to the track width and kept at least 2, so
                                            // very short segments stay visible.
                                            width(
                                                (ctx.trackWidth * ((seg.endMs - seg.startMs).toFloat() / ctx.totalMs)).coerceIn(
                                                    0f,
                                                    ctx.trackWidth
                                                ).coerceAtLeast(2f)
                                            )
                                            height(28f); borderRadius(6f); backgroundColor(Color(0x332F6BFF))
                                        }
                                    }
                                }
                                // 当前滑块
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The current selection spans from startRatio to endRatio
                                        // of the track and is at least 2 wide.
                                        left(ctx.startRatio * ctx.trackWidth)
                                        top(10f); width(((ctx.endRatio - ctx.startRatio) * ctx.trackWidth).coerceAtLeast(2f))
                                        height(36f); borderRadius(8f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                    }
                                }
                                View {
                                    attr {
                                        // Each handle is 14 wide and centred on its boundary by
                                        // subtracting 7. The start handle is clamped at 0.
                                        positionAbsolute(); left((ctx.startRatio * ctx.trackWidth - 7f).coerceAtLeast(0f)); top(4f)
                                        width(14f); height(48f); borderRadius(7f); backgroundColor(ThemeColors.white()); boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                                View {
                                    attr {
                                        // The end handle is also kept inside the right edge.
                                        // Example: width 300 and endRatio 1 give 293, which is
                                        // clamped to 286.
                                        positionAbsolute(); left((ctx.endRatio * ctx.trackWidth - 7f).coerceIn(0f, (ctx.trackWidth - 14f).coerceAtLeast(0f))); top(4f)
                                        width(14f); height(48f); borderRadius(7f); backgroundColor(ThemeColors.white()); boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow(); alignItemsCenter() }
                                Text { attr { fontSize(12f); color(ThemeColors.textSecondary()); text(TimeFormatter.formatDuration(ctx.startMs)) } }
                                View {
                                    attr { flex(1f); allCenter() }
                                    Text {
                                        attr {
                                            fontSize(12f); color(ThemeColors.primary()); fontWeightBold(); text(
                                            "当前片段 ${TimeFormatter.formatDuration(ctx.segmentLength)}"
                                        )
                                        }
                                    }
                                }
                                Text { attr { fontSize(12f); color(ThemeColors.textSecondary()); text(TimeFormatter.formatDuration(ctx.endMs)) } }
                            }
                            // 添加段落
                            Button {
                                attr {
                                    marginTop(12f); flex(1f); height(42f); borderRadius(21f)
                                    backgroundColor(Color(0x1A2F6BFF))
                                    titleAttr {
                                        // The count in the label follows segments.size as segments
                                        // are added or removed.
                                        text("添加片段（已加 ${ctx.segments.size} 段）"); fontSize(14f)
                                        color(ThemeColors.primary()); fontWeightBold()
                                    }
                                }
                                event { click { ctx.addSegment() } }
                            }
                        }
                        // This placeholder shows exactly when the track section above is hidden.
                        vif({ ctx.totalMs <= 0 }) {
                            View {
                                attr {
                                    marginTop(18f); height(56f); borderRadius(8f); backgroundColor(ThemeColors.mutedBackground()); allCenter()
                                }
                                Text { attr { fontSize(12f); color(ThemeColors.textSecondary()); text("选择音频后可拖动滑块选取片段") } }
                            }
                        }
                    }

                    // 已加列表
                    vif({ ctx.segments.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.white()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text(
                                    "待拼接片段（按顺序）"
                                )
                                }
                            }
                            vforIndex({ ctx.segments }) { seg, _, _ ->
                                Row {
                                    attr {
                                        marginTop(12f); padding(12f); borderRadius(12f); backgroundColor(
                                        ThemeColors.mutedBackground()
                                    ); flexDirectionRow(); alignItemsCenter()
                                    }
                                    Text {
                                        attr {
                                            // The label is the item's 1-based position, found with
                                            // indexOf.
                                            fontSize(13f); color(ThemeColors.primary()); fontWeightBold(); text(
                                            "片段 ${ctx.segments.indexOf(seg) + 1}"
                                        )
                                        }
                                    }
                                    Text {
                                        attr {
                                            marginLeft(10f); flex(1f); fontSize(14f)
                                            color(ThemeColors.textPrimary())
                                            // Seconds use float division. Example: a range of 2500
                                            // ms shows as 2.5.
                                            text("${TimeFormatter.formatDuration(seg.startMs)} ~ ${TimeFormatter.formatDuration(seg.endMs)}｜${((seg.endMs - seg.startMs) / 1000f)} 秒")
                                        }
                                    }
                                    Button {
                                        attr {
                                            marginLeft(8f); padding(
                                            6f, 14f, 6f, 14f
                                        ); borderRadius(14f); backgroundColor(Color(0xFFFFECE8))
                                            titleAttr { text("删除"); fontSize(12f); color(Color(0xFFE64545)) }
                                        }
                                        // Deleting is ignored while a job is running; see
                                        // removeSegment.
                                        event { click { ctx.removeSegment(seg) } }
                                    }
                                }
                            }
                        }
                    }
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.primary(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr {
                                    // Only the label changes while processing. Clicks still reach
                                    // concatSegments, which returns early in that case.
                                    text(if (ctx.processing) "处理中…" else "开始拼接"); fontSize(16f)
                                    color(ThemeColors.white()); fontWeightBold()
                                }
                            }
                            event { click { ctx.concatSegments() } }
                        }
                    }
                    View { attr { height(16f) } }
                }
                // The banner sits below the scroller, outside the scrolling area.
                addAdBannerView { attr { setPlace("common") } }
            }
        }
    }

    internal fun openPicker() {
        // Picking is blocked during a job, because a new pick would replace srcPath and clear
        // segments.
        if (processing) return
        nativeMedia.pickAudio()
    }

    // 0~1 比例
    internal val startRatio: Float
        get() = if (totalMs > 0) (startMs.toFloat() / totalMs).coerceIn(
            0f,
            1f
        ) else 0f
    /**
     * Without a duration, startRatio falls back to 0 and this to 1, so the selection spans the
     * whole track.
     */
    internal val endRatio: Float
        get() = if (totalMs > 0) (endMs.toFloat() / totalMs).coerceIn(
            0f,
            1f
        ) else 1f
    /**
     * Clamped at 0, so a reversed range never shows a negative length.
     */
    internal val segmentLength: Long
        get() = (endMs - startMs).coerceAtLeast(0)

    /**
     * Converts a touch x into a time. Example: x 150 on a 300-wide track of 60000 ms gives 30000
     * ms.
     */
    internal fun updateDrag(x: Float, state: String) {
        if (totalMs <= 0 || trackWidth <= 0f || processing) return
        val ratio = (x / trackWidth).coerceIn(0f, 1f)
        // When a gesture starts, the handle nearer to the touch is chosen, and a tie goes to the
        // start handle. Example: with handles at 0.2 and 0.8, a touch at 0.5 moves the start
        // handle.
        if (state == "start") draggingStart = kotlin.math.abs(ratio - startRatio) <= kotlin.math.abs(ratio - endRatio)
        val value = (ratio * totalMs).toLong()
        // The start handle stays at least 1000 ms before the end, and the end handle stays at
        // least 1000 ms after the start but within totalMs. Example: with the end at 20000 ms,
        // dragging the start to 19800 ms clamps it to 19000 ms.
        if (draggingStart) startMs = value.coerceIn(0L, (endMs - 1000L).coerceAtLeast(0))
        else endMs = value.coerceIn((startMs + 1000L).coerceAtMost(totalMs), totalMs)
    }

    // 加入当前滑块段落，并把滑块推进到下一段
    internal fun addSegment() {
        // Nothing happens during a job or before a duration is known.
        if (processing || totalMs <= 0) return
        // Ranges under one second are rejected. Example: 10000 to 10800 ms gives 800 ms, so only
        // the message is shown.
        if (segmentLength < 1000L) {
            postEvent("片段至少 1 秒"); return
        }
        // The range is appended as it is, with no check against overlap or order relative to
        // earlier segments.
        segments.add(SegmentItem(startMs, endMs))
        // 下一段从当前结尾开始，延伸到总时长
        if (endMs < totalMs) {
            startMs = endMs; endMs = totalMs
        }
    }

    internal fun removeSegment(item: SegmentItem) {
        if (processing) return
        // minus removes the first element equal to item, and diffUpdate replaces the list with the
        // result.
        segments.diffUpdate(segments.minus(item))
    }

    internal fun concatSegments() {
        if (processing) return
        // A pick alone is not enough; the probe must also have set a positive duration.
        if (srcPath.isEmpty() || totalMs <= 0) {
            postEvent("请先选择音频"); return
        }
        // At least two segments are required before a job starts.
        if (segments.size < 2) {
            postEvent("至少添加两个片段"); return
        }
        processing = true
        showLoading("正在拼接…")
        // The list is flattened into start/end pairs. Example: (0, 5000) and (20000, 30000) become
        // [0, 5000, 20000, 30000].
        val seg = segments.flatMap { listOf(it.startMs, it.endMs) }
        nativeMedia.segConcatAudio(srcPath, seg)
        // The task is registered under the same tag that onMediaEvent uses when forwarding events.
        openTaskProcessing("audioSegConcat", "音频段落拼接", listOf(srcName))
    }
}
