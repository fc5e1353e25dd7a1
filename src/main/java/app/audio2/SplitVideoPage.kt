/*
 * Shows a page where the user picks a video, chooses how many equal parts to cut it into and
 * starts a native split. Results come back only through the one listener registered in created().
 * That listener copies the picked file into observable fields, counts finished segments, stores
 * each segment in the cache database and, on completion, opens the result page. startSplit resets
 * the counter and hands srcPath and parts to the media module, so the listener has to be set
 * before any pick or split runs. The body reads the observable fields, so its labels re-render as
 * events arrive.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.CacheDbModule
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
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

/**
 * 视频分割页：选视频 → 按「分割段数」逐段导出 H264+AAC MP4，
 * 全部完成自动保存到处理结果、跳转 toolResult。
 *
 * 耗时操作走 NativeMediaModule。
 */
class SplitVideoPage : BasePager() {
    /**
     * An empty string means no video is chosen yet. The vif blocks in body switch on it between
     * the placeholder text and the details, settings and start-button cards.
     */
    private var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Filled from the size argument of the onPicked event, so on this page that argument carries a
     * duration in milliseconds. At zero, progressPercent and segmentDurationMs both return 0.
     */
    var srcDurationMs by observable(0L)
    /**
     * Starts at 2. It is the divisor in both helpers and also the count passed to splitVideo and
     * to the task list in startSplit.
     */
    internal var parts by observable(2)       // 分割段数
    /**
     * True from startSplit until onDone or onError. Both click handlers check it, so picking again
     * or starting a second split is ignored while a run is going.
     */
    internal var processing by observable(false)
    /**
     * Observable, so the progress label follows it. It counts onSegmentDone events and is reset by startSplit.
     */
    var completedSegments by observable(0)         // 已完成段数（进度）

    /**
     * Acquired on first use, which is the setListener call in created().
     */
    private val mediaModule by lazy { pager.acquireModule("NativeMediaModule") as NativeMediaModule }
    /**
     * Used only to insert one result row per finished segment.
     */
    private val sqliteModule by lazy { pager.acquireModule("NativeSQLiteModule") as CacheDbModule }
    /**
     * Holds the same counts that body passes one by one to SegmentButtonBuilder.renderButton.
     */
    val segmentOptions = listOf(2, 3, 4, 6)

    /**
     * Rounds the finished share to a whole percent: 1 of 3 gives 33.33, which becomes 33, and 2 of
     * 3 becomes 67. coerceIn keeps the value within 0..100 even if more onSegmentDone events
     * arrive than parts.
     */
    fun progressPercent(): Int {
        if (srcDurationMs <= 0) return 0
        return (completedSegments.toFloat() / parts * 100).roundToInt().coerceIn(0, 100)
    }

    fun segmentDurationMs(): Long {
        // Returns 0 while no duration is known, so the hint under the segment buttons shows 0 秒.
        if (srcDurationMs <= 0) return 0L
        // Integer division drops the remainder: 10000 ms split into 3 parts gives 3333 ms each.
        return srcDurationMs / parts
    }

    /**
     * Rounds to the nearest second before splitting into minutes and seconds. 125400 ms becomes
     * 125 s, shown as "2 分 5 秒", and 59600 ms becomes 60 s, shown as "1 分 0 秒". Below one minute,
     * only seconds are shown.
     */
    private fun formatDuration(ms: Long): String {
        val total = (ms / 1000.0).roundToInt()
        val m = total / 60
        val s = total % 60
        return if (m > 0) "$m 分 ${s} 秒" else "${s} 秒"
    }

    override fun created() {
        super.created()
        // Each event is first forwarded under the same "splitVideo" key that startSplit passes to
        // openTaskProcessing, and is then handled here.
        mediaModule.setListener { event, progress, path, name, size, kind ->
            dispatchTaskEvent("splitVideo", event, progress, path, name, size, kind)
            when (event) {
                "onPicked" -> {
                    // A new pick replaces the source; the size argument is used as the duration.
                    srcPath = path; srcName = name; srcDurationMs = size
                }
                "onProgress" -> setLoadingText("处理中 ${progress}%")
                "onSegmentDone" -> {
                    // Drives progressPercent and, through it, the start button's label.
                    completedSegments++
                    runCatching {
                        // runCatching discards a database failure, so one failed insert does not
                        // stop the counting of later segments.
                        sqliteModule.insertResult("视频分割", name, path, size, "video")
                    }
                }
                "onDone" -> {
                    // Cleared before navigating, so both buttons respond again afterwards.
                    processing = false
                    hideLoading()
                    // The message uses the current parts value, not the number of segments
                    // actually counted.
                    postEvent("已生成 $parts 段，全部保存到处理结果")
                    // The result page receives only the name, path, size and kind of the onDone
                    // event itself, not a list of every segment.
                    val params = JSONObject()
                    params.put("funcTitle", "视频分割")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", kind)
                    (pager.acquireModule("KRRouterModule") as RouterModule)
                        .openPage("toolResult", params)
                }
                "onError" -> {
                    // On error, the name argument carries the message shown to the user, and an
                    // empty name falls back to the generic failure text.
                    processing = false
                    hideLoading()
                    postEvent(name.ifEmpty { "处理失败" })
                }
                "onPickCancel" -> { /* 取消不提示 */ }
            }
        }
    }

    /**
     * The order matters here. processing is set first, so further clicks are ignored. The counter
     * is reset, so the label starts at 0%. Then the native split starts, and the task list gets
     * one label per part: 3 parts give 第 1 段, 第 2 段, 第 3 段.
     */
    private fun startSplit() {
        processing = true
        completedSegments = 0
        showLoading("正在处理…")
        mediaModule.splitVideo(srcPath, parts)
        openTaskProcessing("splitVideo", "视频分割", (1..parts).map { "第 $it 段" })
    }

    override fun body(): ViewBuilder {
        // Captures the page so that lambdas inside the view DSL, where this refers to a view, can
        // still reach page fields and methods.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Keeps the title bar below the system status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    // Closes the page through BasePager; the safe cast means a click does nothing
                    // if pager is some other type.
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
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("视频分割")
                        }
                    }
                }

                // Takes the remaining height under the title bar, so the cards can scroll when
                // they exceed the screen.
                Scroller {
                    attr { flex(1f) }

                    View {
                        attr { height(16f) }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140.toLong()), 0f),
                                ColorStop(Color(0xFF3C465A.toLong()), 1f),
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                fontWeightBold()
                                color(ThemeColors.surface())
                                text("按段数等分切割")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5.toLong()))
                                text("选择视频后设定段数，整段视频按时长均分为多个 MP4（H264 + AAC）；全部分段自动保存到处理结果。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.textPrimary())
                                text("源视频")
                            }
                        }
                        // This condition and the next one are exact opposites, so exactly one of
                        // the two blocks is shown.
                        vif({ ctx.srcPath.isEmpty() }) {
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(13f)
                                    color(ThemeColors.textSecondary())
                                    text("尚未选择视频")
                                }
                            }
                        }
                        vif({ ctx.srcPath.isNotEmpty() }) {
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(14f)
                                    color(ThemeColors.textPrimary())
                                    lines(1)
                                    text(ctx.srcName)
                                }
                            }
                            Text {
                                attr {
                                    marginTop(4f)
                                    fontSize(11f)
                                    color(ThemeColors.textSecondary())
                                    // Re-renders when a new pick updates srcDurationMs.
                                    text("时长 ${ctx.formatDuration(ctx.srcDurationMs)}")
                                }
                            }
                        }
                        Button {
                            attr {
                                marginTop(14f)
                                padding(10f, 32f, 10f, 32f)
                                borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.accentStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                titleAttr {
                                    // The caption switches to 重新选择 once a video is chosen.
                                    text(if (ctx.srcPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.surface())
                                }
                            }
                            event {
                                click {
                                    // A pick answers through the listener as onPicked or
                                    // onPickCancel, and the cancel case shows nothing.
                                    if (!ctx.processing) ctx.mediaModule.pickVideo()
                                }
                            }
                        }
                    }

                    // The segment settings and the start button exist only after a video has been
                    // picked, so startSplit never runs with an empty srcPath.
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("分割段数")
                                }
                            }
                            Row {
                                attr {
                                    marginTop(12f)
                                    flexDirectionRow()
                                }
                                // One call per option, with the same values as segmentOptions. ctx
                                // gives the builder access to the page.
                                SegmentButtonBuilder.renderButton(this, ctx, 2)
                                SegmentButtonBuilder.renderButton(this, ctx, 3)
                                SegmentButtonBuilder.renderButton(this, ctx, 4)
                                SegmentButtonBuilder.renderButton(this, ctx, 6)
                            }
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    // Reads parts and srcDurationMs through segmentDurationMs, so
                                    // the hint changes whenever either one changes.
                                    text("每段约 ${ctx.formatDuration(ctx.segmentDurationMs())}")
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
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.primaryStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f),
                                    )
                                    titleAttr {
                                        // While a run is going, the button doubles as the progress
                                        // display driven by completedSegments.
                                        text(
                                            if (ctx.processing) "处理中 ${ctx.progressPercent()}%"
                                            else "开始分割"
                                        )
                                        fontSize(16f)
                                        color(ThemeColors.surface())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Ignored while processing, so one run has to finish or
                                        // fail before another can start.
                                        if (!ctx.processing) ctx.startSplit()
                                    }
                                }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                // Added as the last child of the root view, after the title bar and the scroll
                // area.
                buildPopup(ctx)
            }
        }
    }
}
