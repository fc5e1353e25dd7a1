/*
 * Lets the user pick a video through the native FFmpeg module, shows its name and duration, and
 * reverses it only when the duration is at most 60,000 ms. created() registers onFfmpegEvent as
 * the module listener, so pick results, progress, completion and errors all arrive there and
 * update the observable fields. The reactive body reads those fields to refresh the labels, button
 * titles and the conditional reverse section. startReverse sets processing before it calls
 * reverseVideo, and that flag blocks new picks and starts until onDone or onError clears it. A
 * finished reversal is handed to the "toolResult" page through the router.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 整段视频倒放：画面与音轨同时反向，输出 MP4。
 *
 * 倒放需要完整载入视频，因此只支持 60 秒以内的源视频。
 * 由 `NativeFFmpegModule` 的 `reverseVideo(path)` 完成；进度与输出通过 [onFfmpegEvent] 回调。
 */
internal class ReverseVideoPage : BasePager() {

    /** 倒放输入视频路径；由选择视频回调回填。 */
    private var videoPath: String by observable("")

    /** 视频文件名（用于显示）。 */
    private var videoName: String by observable("")

    /** 视频总时长（毫秒）；由选择视频回调回填。 */
    private var totalMs: Long by observable(0L)

    /** 是否正在倒放。 */
    private var processing: Boolean by observable(false)

    /** 倒放进度（百分比）。 */
    private var progress: Int by observable(0)

    override fun body(): ViewBuilder {
        // Captures the page so nested builder lambdas, whose receivers are view objects, can still
        // reach the page's fields and functions.
        val ctx = this
        return {
            View {
                attr { applyRootStyle(ctx) }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.primaryTextColor)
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
                                color(ThemeColors.accentColor)
                            }
                        }
                        event {
                            // Closing works only when pager is a BasePager; otherwise the safe
                            // cast yields null and the click does nothing.
                            click { (pager as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.accentColor)
                            text("视频倒放")
                        }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    buildHeaderSection()
                    buildPickerSection(ctx)
                    // The reverse button exists only after onPicked has stored a path, and vif
                    // re-evaluates it whenever videoPath changes.
                    vif({ videoPath.isNotEmpty() }) {
                        buildReverseSection(ctx)
                    }
                    View { attr { height(16f) } }
                }
                buildPopup(ctx)
            }
        }
    }

    private fun ViewContainer<*, *>.buildHeaderSection() {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundLinearGradient(
                    direction = Direction.TO_BOTTOM_RIGHT,
                    ColorStop(Color(0xFF2A3140), 0f),
                    ColorStop(Color(0xFF3C465A), 1f),
                )
                boxShadow(ThemeColors.cardShadow)
            }
            Text {
                attr {
                    fontSize(16f)
                    color(ThemeColors.primaryTextColor)
                    fontWeightBold()
                    text("整段视频倒序播放")
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(0xB3FFFFFF))
                    text("画面与音轨同时反向，输出 MP4 视频。倒放需要完整载入视频，仅支持 60 秒以内的源视频。")
                }
            }
        }
    }

    private fun ViewContainer<*, *>.buildPickerSection(ctx: ReverseVideoPage) {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(24f)
                borderRadius(16f)
                backgroundColor(ThemeColors.primaryTextColor)
                boxShadow(ThemeColors.cardShadow)
                allCenter()
            }
            Text {
                attr {
                    fontSize(15f)
                    // Color and text both depend on whether a path was picked, so after a pick the
                    // file name replaces the grey hint.
                    color(if (ctx.videoPath.isEmpty()) ThemeColors.mutedColor else ThemeColors.accentColor)
                    text(if (ctx.videoPath.isEmpty()) "点击下方按钮选择视频" else ctx.videoName)
                }
            }
            // The duration line appears only once onPicked has stored a positive duration; a zero
            // duration keeps it hidden.
            vif({ ctx.totalMs > 0L }) {
                Text {
                    attr {
                        marginTop(6f)
                        fontSize(12f)
                        // The check is strict: 60,000 ms still passes and shows the muted colour,
                        // while 60,001 ms turns the text red.
                        color(
                            if (ctx.isOverMaxDuration) Color(0xFFE53935L)
                                else ThemeColors.mutedColor
                        )
                        // The message uses the same isOverMaxDuration test as startReverse, so a
                        // label reading "within limit" always matches a start that is allowed.
                        text(
                            if (ctx.isOverMaxDuration)
                                "时长 ${TimeFormatter.formatDuration(ctx.totalMs)}，超出 60 秒限制"
                            else
                                "时长 ${TimeFormatter.formatDuration(ctx.totalMs)}，符合倒放要求"
                        )
                    }
                }
            }
            Button {
                attr {
                    marginTop(16f)
                    padding(10f, 32f, 10f, 32f)
                    borderRadius(20f)
                    backgroundLinearGradient(
                        direction = Direction.TO_BOTTOM_RIGHT,
                        ColorStop(ThemeColors.buttonGradientStart, 0f),
                        ColorStop(ThemeColors.buttonGradientEnd, 1f),
                    )
                    titleAttr {
                        text(if (ctx.videoPath.isEmpty()) "选择视频" else "重新选择")
                        fontSize(14f)
                        color(ThemeColors.primaryTextColor)
                    }
                }
                event {
                    click {
                        // Picking is ignored while a reversal runs, so videoPath and totalMs
                        // cannot change under an active job.
                        if (!ctx.processing) {
                            ctx.ffmpegModule.pickVideo()
                        }
                    }
                }
            }
        }
    }

    private fun ViewContainer<*, *>.buildReverseSection(ctx: ReverseVideoPage) {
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
                        direction = Direction.TO_BOTTOM,
                        ColorStop(ThemeColors.actionGradientStart, 0f),
                        ColorStop(ThemeColors.buttonGradientEnd, 1f),
                    )
                    titleAttr {
                        // The title shows the live percentage that onProgress writes into
                        // progress. startReverse resets it, so it starts at 0%.
                        text(if (ctx.processing) "倒放中 ${ctx.progress}%" else "开始倒放")
                        fontSize(16f)
                        color(ThemeColors.primaryTextColor)
                        fontWeightBold()
                    }
                }
                event {
                    click {
                        // This guard prevents a second reverseVideo call while one is still in
                        // progress.
                        if (!ctx.processing) {
                            ctx.startReverse()
                        }
                    }
                }
            }
        }
    }

    // ─── FFmpeg 事件回调 ───────────────────────────────────────

    /** NativeFFmpegModule 事件分发。 */
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is first forwarded to the shared task tracking under the "reverseVideo" id,
        // the same id that openTaskProcessing registers, before the page handles it. Event names
        // not listed below get no page-specific handling.
        dispatchTaskEvent("reverseVideo", event, progress, path, name, size, kind)
        when (event) {
            "onDone" -> {
                // Clearing processing re-enables both buttons before the page navigates to the
                // result page.
                processing = false
                hideLoading()
                val pageData = JSONObject()
                pageData.put("funcTitle", "视频倒放")
                pageData.put("name", name)
                pageData.put("path", path)
                pageData.put("size", size)
                // An empty kind from the native side falls back to "video", so the result page
                // always receives a non-empty kind.
                pageData.put("kind", kind.ifEmpty { "video" })
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", pageData)
            }
            "onProgress" -> {
                // The qualifier is required because the progress parameter shadows the field of
                // the same name.
                this.progress = progress
                setLoadingText("倒放中 ${progress}%")
            }
            "onError" -> {
                processing = false
                hideLoading()
                // For errors the name argument carries the message text. An empty message falls
                // back to a generic failure string.
                showToast(if (name.isEmpty()) "处理失败" else name)
            }
            "onPickCancel" -> {
                // 用户取消不视为错误，沉默返回。
                processing = false
            }
            "onPicked" -> {
                // For this event the size argument carries the video's duration in milliseconds,
                // and it is stored in totalMs to drive the 60-second check.
                videoPath = path
                videoName = name
                totalMs = size
            }
        }
    }

    // ─── 倒放主动作 ───────────────────────────────────────────

    private fun startReverse() {
        // For example, a 75,000 ms video is rejected here with a toast, and no state changes and
        // no native call is made.
        if (isOverMaxDuration) {
            showToast("视频时长超过 60 秒，请先用「视频剪切」截短后再倒放")
            return
        }
        // Setting processing before the native call disables the pick and start buttons at once.
        // Resetting progress stops a previous run's percentage from showing.
        processing = true
        progress = 0
        showLoading("正在倒放…")
        // The reversal runs in the native module; its results come back only through the listener
        // registered in created().
        ffmpegModule.reverseVideo(videoPath)
        // The task is registered after the native call, under the same "reverseVideo" id that
        // onFfmpegEvent uses when it forwards events.
        openTaskProcessing(
            taskId = "reverseVideo",
            funcTitle = "视频倒放",
            files = listOf(videoName),
        )
    }

    // ─── FFmpegModule 模块 ──────────────────────────────────────

    private val ffmpegModule: FFmpegModule by lazy {
        // The module is fetched lazily on first access, which in practice happens in created()
        // when the listener is set.
        pager.acquireModule("NativeFFmpegModule")
    }

    override fun created() {
        super.created()
        // Without this registration, pick results and progress would never reach the page, and
        // processing would never be cleared.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /** 视频时长是否超过 60 秒上限。 */
    val isOverMaxDuration: Boolean get() = totalMs > 60_000L
}

/**
 * Root style for the page: it fills the available space and takes the theme background.
 */
private fun DivAttr.applyRootStyle(ctx: ReverseVideoPage) {
    flex(1f)
    backgroundColor(ThemeColors.pageBackground)
    // The top padding equals the status bar height, so the custom title row starts below the
    // system status bar.
    paddingTop(ctx.pagerData.statusBarHeight)
}
