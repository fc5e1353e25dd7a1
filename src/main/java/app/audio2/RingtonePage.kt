/*
 * Lets the user pick an audio file, read its length, drag two handles over a track to choose a
 * 1–40 second segment, and hand that segment to the native media module to be cut into a ringtone.
 * Control runs in a loop: openAudioPicker asks the module for a file, and its "onAudioPicked"
 * event triggers probeMediaInfo. The "onMediaProbed" event then fills totalMs, startMs and endMs,
 * which reveal the track. Pan gestures go through dragSelection, and startProduction sends
 * ringtoneAudio, whose progress, done and error events return through onMediaEvent. The observable
 * fields drive every re-render, and processing locks picking, dragging and starting while a job
 * runs.
 */
package app.audio2

import app.audio2.TimeFormatter.formatDuration
import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.abs

class RingtonePage : BasePager() {
    /**
     * Path of the picked audio; empty means nothing has been picked, which startProduction rejects
     * and which switches the picker button's label.
     */
    internal var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Probed length in milliseconds; 0 means no usable duration, which hides the track, disables
     * dragging and blocks production.
     */
    internal var totalMs: Long by observable(0L)
    /**
     * Selection bounds in milliseconds; dragSelection keeps endMs - startMs between 1 000 and 40
     * 000, but a track shorter than 1 s leaves a shorter initial selection that isDurationValid
     * rejects.
     */
    internal var startMs: Long by observable(0L)
    internal var endMs: Long by observable(0L)
    /**
     * Measured pixel width of the track view; it stays 0 until layout reports a width, and
     * dragSelection ignores input until then.
     */
    internal var trackWidth: Float by observable(0f)

    // Whether the current pan gesture moves the start handle (otherwise the end handle)
    private var draggingStart = true
    /**
     * True from startProduction until "onDone" or "onError"; while set, picking, dragging and
     * starting again are all ignored.
     */
    internal var processing: Boolean by observable(false)

    /**
     * Acquired on first use, which is the listener registration in created().
     */
    private val mediaModule by lazy { getPager().acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Registering here, before any picker or probe call, ensures no native event is missed.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * Every native event is first forwarded to dispatchTaskEvent under the "ringtone" tag and then
     * handled by type; unlisted types fall through the when and do nothing.
     */
    private fun onMediaEvent(type: String, progress: Int, path: String, info: String, size: Long, kind: String) {
        dispatchTaskEvent("ringtone", type, progress, path, info, size, kind)
        when (type) {
            "onMediaProbed" -> {
                hideLoading()
                // The info string is parsed as JSON and format.duration is read as seconds, e.g.
                // "12.5" becomes 12 500 ms; a parse failure, a missing key or non-numeric text all
                // yield 0.0.
                val duration = runCatching { JSONObject(info) }.getOrNull()
                    ?.optJSONObject("format")
                    ?.optString("duration", "")?.toDoubleOrNull() ?: 0.0
                if (duration > 0) {
                    totalMs = (duration * 1000).toLong()
                    startMs = 0
                    // The initial selection starts at 0 and is capped at 40 s, e.g. a 95 000 ms
                    // track selects 0–40 000 and a 12 500 ms track selects 0–12 500.
                    endMs = totalMs.coerceAtMost(40_000)
                } else {
                    // totalMs stays 0 from the "onAudioPicked" reset, so the track remains hidden
                    // until another file probes successfully.
                    postEvent("读取音频时长失败，请重新选择")
                }
            }
            "onDone" -> {
                // Clearing processing first re-enables the page before the result page is opened
                // with the output's name, path, size and kind.
                processing = false
                hideLoading()
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", JSONObject().apply {
                    put("funcTitle", "铃声制作")
                    put("name", info)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                })
            }
            "onProgress" -> setLoadingText("制作中 $progress%")
            "onError" -> {
                processing = false
                hideLoading()
                // An empty error text falls back to a generic failure message.
                postEvent(info.ifEmpty { "处理失败" })
            }
            "onAudioPicked" -> {
                srcPath = path
                srcName = info
                // Resetting the duration hides the old track while the new file is probed; startMs
                // and endMs keep old values until a successful probe overwrites them.
                totalMs = 0
                showLoading("正在读取音频…")
                mediaModule.probeMediaInfo(path)
            }
            "onPickCancel" -> Unit
        }
    }

    /**
     * Converts a pan position into a new start or end time. A gesture's "start" state chooses the
     * nearer handle, with ties going to start, and later states keep moving that handle. Example:
     * trackWidth 300, totalMs 60 000, start 0, end 40 000, x 150 gives ratio 0.5. The distances
     * are 0.5 to start and about 0.167 to end, so end moves; ms is 30 000, clamped to [1 000, 40
     * 000], and endMs becomes 30 000.
     */
    fun dragSelection(x: Float, state: String) {
        if (totalMs <= 0 || trackWidth <= 0f || processing) return
        val ratio = (x / trackWidth).coerceIn(0f, 1f)
        if (state == "start") {
            draggingStart = abs(ratio - startRatio()) <= abs(ratio - endRatio())
        }
        val ms = (ratio * totalMs).toLong()
        if (draggingStart) {
            // The start may sit at most 40 s and at least 1 s before the end, never below 0, e.g.
            // end 50 000 allows start 10 000–49 000; both bounds are clamped at 0 so the lower
            // never exceeds the upper.
            startMs = ms.coerceIn((endMs - 40_000).coerceAtLeast(0L), (endMs - 1_000).coerceAtLeast(0L))
        } else {
            // The end must lie 1–40 s after the start and not past totalMs; if start + 1 000
            // exceeds totalMs both bounds collapse to totalMs.
            endMs = ms.coerceIn((startMs + 1_000).coerceAtMost(totalMs), (startMs + 40_000).coerceAtMost(totalMs))
        }
    }

    /**
     * Clamped so a reversed or unset selection reads as 0 rather than negative.
     */
    fun selectedMs() = (endMs - startMs).coerceAtLeast(0L)
    /**
     * Both ratios are clamped to 0..1; with no duration they default to 0 and 1, so the highlight
     * would span the whole track.
     */
    private fun startRatio() = if (totalMs > 0) (startMs.toFloat() / totalMs).coerceIn(0f, 1f) else 0f
    private fun endRatio() = if (totalMs > 0) (endMs.toFloat() / totalMs).coerceIn(0f, 1f) else 1f
    /**
     * Both ends are inclusive, so exactly 1 s or exactly 40 s is accepted.
     */
    fun isDurationValid() = selectedMs() in 1_000L..40_000L

    fun openAudioPicker() {
        if (processing) return
        mediaModule.pickAudio()
    }

    /**
     * Checks run in order: busy, no file or duration, then segment length, each with its own
     * message. processing is set before the native call so repeated taps are ignored.
     */
    fun startProduction() {
        if (processing) return
        if (srcPath.isEmpty() || totalMs <= 0) { postEvent("请先选择音频"); return }
        if (!isDurationValid()) { postEvent("片段需在 1~40 秒之间"); return }
        processing = true
        showLoading("正在制作…")
        mediaModule.ringtoneAudio(srcPath, startMs, endMs)
        // The task-processing entry is labelled with the source file's display name.
        openTaskProcessing("ringtone", "铃声制作", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        // The page is captured so the builder lambdas can reach its pagerData.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Top padding keeps the header clear of the status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.accent())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(ThemeColors.textPrimary())
                            }
                        }
                        event {
                            click {
                                (getPager() as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("铃声制作")
                        }
                    }
                }

                // Everything below the header scrolls, taking the remaining height via flex.
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.accent())
                                fontWeightBold()
                                text("选段即出铃声")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("拖动滑块选出最精彩的一段（1~40 秒），自动加首尾淡入淡出；导出后设为铃声，起止不突兀。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.accent())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Row {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            View {
                                attr {
                                    size(44f, 44f)
                                    borderRadius(12f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.primaryStart(), 0f),
                                        ColorStop(ThemeColors.primaryEnd(), 1f))
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(18f)
                                        color(ThemeColors.accent())
                                        text("♪")
                                    }
                                }
                            }
                            View {
                                attr {
                                    marginLeft(12f)
                                    flex(1f)
                                }
                                Text {
                                    attr {
                                        fontSize(14f)
                                        fontWeightBold()
                                        color(ThemeColors.textPrimary())
                                        // Shows the picked file's name, or a placeholder until one
                                        // is chosen.
                                        text(srcName.ifEmpty { "尚未选择音频" })
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(4f)
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        // Before a duration is known, this line lists supported
                                        // formats instead of the total length.
                                        text(if (totalMs > 0) "总时长 ${formatDuration(totalMs)}" else "支持 MP3 / M4A / AAC / WAV / OGG 等格式")
                                    }
                                }
                            }
                            Button {
                                attr {
                                    width(84f)
                                    height(34f)
                                    borderRadius(17f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.primaryStart(), 0f),
                                        ColorStop(ThemeColors.primaryEnd(), 1f))
                                    titleAttr {
                                        text(if (srcPath.isEmpty()) "选择音频" else "重新选择")
                                        fontSize(13f)
                                        color(ThemeColors.accent())
                                        fontWeightBold()
                                    }
                                }
                                event { click { openAudioPicker() } }
                            }
                        }

                        // The interactive track and time labels render only once a positive
                        // duration is known; the block below covers the opposite case.
                        vif({ totalMs > 0 }) {
                            View {
                                attr {
                                    marginTop(18f)
                                    height(56f)
                                    // The laid-out width is copied into trackWidth only when it is
                                    // positive and different, so a frame of the same size does not
                                    // reassign the observable.
                                    setPropByFrameTask("ringtoneTrackW") { f -> if (f.width > 0 && f.width != trackWidth) trackWidth = f.width }
                                }
                                event {
                                    // Pan reports x and a gesture state, which dragSelection uses
                                    // to pick and move a handle.
                                    pan { dragSelection(it.x, it.state) }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // Full-width background bar that the selection and handles
                                        // are drawn over.
                                        left(0f); top(10f); width(trackWidth); height(36f)
                                        borderRadius(8f)
                                        backgroundColor(ThemeColors.surface())
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        left(startRatio() * trackWidth); top(10f)
                                        // Highlight spans from startRatio to endRatio in pixels,
                                        // with a 2 px minimum so a tiny selection stays visible.
                                        width(((endRatio() - startRatio()) * trackWidth).coerceAtLeast(2f)); height(36f)
                                        borderRadius(8f)
                                        backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(ThemeColors.primaryStart(), 0f),
                                            ColorStop(ThemeColors.primaryEnd(), 1f))
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The 14 px handle is centred on the start position by
                                        // subtracting 7 and is clamped so it never goes past the
                                        // left edge.
                                        left((startRatio() * trackWidth - 7f).coerceAtLeast(0f)); top(4f)
                                        width(14f); height(48f)
                                        borderRadius(7f)
                                        backgroundColor(ThemeColors.accent())
                                        boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                                View {
                                    attr {
                                        positionAbsolute()
                                        // The end handle is kept inside the track, e.g. trackWidth
                                        // 300 at endRatio 1 gives 293, clamped to 286 so its 14 px
                                        // fit.
                                        left((endRatio() * trackWidth - 7f).coerceIn(0f, (trackWidth - 14f).coerceAtLeast(0f))); top(4f)
                                        width(14f); height(48f)
                                        borderRadius(7f)
                                        backgroundColor(ThemeColors.accent())
                                        boxShadow(ThemeColors.cardShadow())
                                    }
                                }
                            }
                            Row {
                                attr {
                                    marginTop(10f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        text(formatDuration(startMs))
                                    }
                                }
                                View {
                                    attr {
                                        flex(1f)
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(12f)
                                            color(ThemeColors.accentText())
                                            fontWeightBold()
                                            // Middle label shows the selected length from
                                            // selectedMs.
                                            text("铃声 ${formatDuration(selectedMs())}")
                                        }
                                    }
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        text(formatDuration(endMs))
                                    }
                                }
                            }
                        }

                        // Placeholder shown until a duration is known, in place of the track.
                        vif({ totalMs <= 0 }) {
                            View {
                                attr {
                                    marginTop(18f)
                                    height(56f)
                                    borderRadius(8f)
                                    backgroundColor(ThemeColors.surface())
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        text("选择音频后可拖动滑块选取铃声片段")
                                    }
                                }
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                        }
                        Button {
                            attr {
                                flex(1f)
                                height(50f)
                                borderRadius(25f)
                                backgroundLinearGradient(Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.accentText(), 0f),
                                    ColorStop(ThemeColors.primaryEnd(), 1f))
                                titleAttr {
                                    // The label reflects processing, but taps are still routed to
                                    // startProduction, which ignores them while busy.
                                    text(if (processing) "处理中…" else "开始制作")
                                    fontSize(16f)
                                    color(ThemeColors.accent())
                                    fontWeightBold()
                                }
                            }
                            event { click { startProduction() } }
                        }
                    }

                    View {
                        attr { height(16f) }
                    }
                }

                buildPopup(ctx)
            }
        }
    }
}
