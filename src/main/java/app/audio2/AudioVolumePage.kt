/*
 * Lets the user pick a video or an audio file, set a volume gain between 0.5 and 2.0 with optional
 * fade-in and fade-out, and then asks the FFmpeg module to process the file. Both native modules
 * report to one callback, onFfmpegEvent, which checks picked files by extension, stores their path
 * and name, updates the loading text, and on completion or error clears the processing flag. When
 * both a video and an audio file are set, the video wins, because sourcePath and displayName check
 * the video path first. The listeners are registered in created(), so they must be in place before
 * any pick or processing call.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Size
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Slider
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class AudioVolumePage : BasePager() {
    // 视频输入（二选一）
    private var videoPath          by observable(ObservableThreadSafetyMode.NONE, "")
    private var videoName          by observable(ObservableThreadSafetyMode.NONE, "")
    // 音频输入（二选一）
    private var audioPath          by observable(ObservableThreadSafetyMode.NONE, "")
    private var audioName          by observable(ObservableThreadSafetyMode.NONE, "")

    /**
     * Starts at 1.0. The 0.5 to 2.0 range is enforced only by the coerceIn in the slider's
     * progress handler, and the value is passed unchanged to adjustVolume.
     */
    private var volume             by observable(ObservableThreadSafetyMode.NONE, 1f)   // 音量倍数 0.5~2.0
    internal var fadeIn            by observable(ObservableThreadSafetyMode.NONE, false) // 前2秒淡入
    internal var fadeOut           by observable(ObservableThreadSafetyMode.NONE, false) // 后2秒淡出
    /**
     * Blocks a second start: set to true in startAdjust and cleared only by the onDone or onError
     * events.
     */
    internal var processing        by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Acquired lazily, so the module is first looked up in created(), when its listener is
     * registered.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }
    private val nativeMediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Both modules share one handler, so pick results from the media module and progress, done
        // and error events from the FFmpeg module all go through the same when block.
        nativeMediaModule.setListener(::onFfmpegEvent)
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // onProgress is forwarded here, while onDone and onError are forwarded inside their own
        // branches, so each of these three events reaches dispatchTaskEvent once and all other
        // events are not forwarded.
        if (event == "onProgress") dispatchTaskEvent("audioVolume", event, progress, path, name, size, kind)
        when (event) {
            "onPickCancel" -> {}
            "onPicked" -> {
                // 用扩展名判断是否为合法视频格式
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext !in videoExtensions) {
                    val hint = if (ext.isEmpty()) "请选择视频文件" else "文件不合法：请选择视频文件（当前为 $ext 文件）"
                    postEvent(hint); return
                }
                // Picking a video leaves any chosen audio in place; the video simply takes
                // priority in sourcePath.
                videoPath = path; videoName = name
            }
            "onAudioPicked" -> {
                val ext = name.substringAfterLast('.', "").lowercase()
                if (ext !in audioExtensions) {
                    val hint = if (ext.isEmpty()) "请选择音频文件" else "文件不合法：请选择音频文件（当前为 $ext 文件）"
                    postEvent(hint); return
                }
                audioPath = path; audioName = name
            }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone"   -> {
                dispatchTaskEvent("audioVolume", event, progress, path, name, size, kind)
                processing = false; hideLoading()
                val params = JSONObject()
                params.put("funcTitle", "音频音量调整"); params.put("name", name)
                params.put("path", path); params.put("size", size)
                // An empty kind from the module defaults to "audio" before the result page opens.
                params.put("kind", kind.ifEmpty { "audio" })
                pager.acquireModule<RouterModule>("KRRouterModule")
                    .openPage("toolResult", params)
            }
            "onError"  -> {
                dispatchTaskEvent("audioVolume", event, progress, path, name, size, kind)
                // The name argument is shown as the error text, with a default failure message
                // when it is empty.
                processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    /**
     * Follows the same video-first rule as sourcePath, so the task label matches the file that was
     * actually sent.
     */
    private val displayName get() = if (videoPath.isNotEmpty()) videoName else audioName
    private val sourcePath  get() = if (videoPath.isNotEmpty()) videoPath  else audioPath

    private fun startAdjust() {
        if (processing) return
        if (sourcePath.isEmpty()) { postEvent("请先选择视频或音频文件"); return }
        processing = true
        showLoading("正在调整音量…")
        // The native job is started before the task-processing entry is opened, and it uses the
        // current volume and fade flags.
        ffmpegModule.adjustVolume(sourcePath, volume, fadeIn, fadeOut)
        openTaskProcessing("audioVolume", "音频音量调整", listOf(displayName))
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View { attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(ctx.pagerData.statusBarHeight) }
                // 顶部
                Row { attr { backgroundColor(ThemeColors.surface()); height(52f); alignItemsCenter(); flexDirectionRow() }
                    Button { attr { allCenter(); size(52f, 52f); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) } }
                        event { click { (pager as? BasePager)?.closePage() } } }
                    Text { attr { text("音频音量调整"); fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()) } }
                }
                // 滚动内容
                Scroller { attr {
                    flex(1f)
                }
                    // top spacing (16pt)
                    View { attr { height(16f) } }

                    hintSection()

                    showMediaRow(
                        this, ctx, "视频：",
                        { videoName },
                        { videoPath.isNotEmpty() }
                    ) { pickVideo() }

                    showMediaRow(
                        this, ctx, "音频：",
                        { audioName },
                        { audioPath.isNotEmpty() }
                    ) { pickAudio() }

                    // The gain, fade and start controls appear only after a video or audio file
                    // has been chosen.
                    vif({ sourcePath.isNotEmpty() }) { adjustSection() }

                    // bottom padding (16pt)
                    View { attr { height(16f) } }
                }

                buildPopup(ctx)
            }
        }
    }

    private fun ViewContainer<*, *>.hintSection() {
        View { attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f)
            ); boxShadow(ThemeColors.cardShadow()) }
            Text { attr { text("调整音量大小"); fontSize(16f); color(ThemeColors.white()); fontWeightBold() } }
            Text { attr { text("支持视频或音频文件：输入视频时提取音频输出 MP3，输入音频时按原格式输出；可选前 2 秒淡入、末 2 秒淡出。")
                fontSize(12f); color(Color(0xFFB0BEC5)); lineHeight(18f); marginTop(8f) } }
        }
    }

    private fun pickVideo() {
        nativeMediaModule.pickVideo()
    }

    private fun pickAudio() {
        nativeMediaModule.pickAudio()
    }

    private fun ViewContainer<*, *>.adjustSection() {
        val ctx = this@AudioVolumePage
        // 音量调整
        View { attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow()) }
            Row { attr { flexDirectionRow(); alignItemsCenter() }
                Text { attr { text("音量增益"); fontSize(15f); color(ThemeColors.textPrimary()); fontWeightBold() } }
                // The label truncates the value: a volume of 1.257 shows as "125%".
                Text { attr { text("${(volume * 100).toInt()}%"); fontSize(12f); color(ThemeColors.textSecondary()); marginLeft(8f); flex(1f) } }
            }
            Slider { attr {
                // Subtracting 64 accounts for the card's 16pt margin and 16pt padding on each
                // side, so the slider fills the card's inner width.
                size(ctx.pagerData.pageViewWidth - 64f, 28f); marginTop(14f)
                // 将 0.5~2.0 映射到 0~1（volume=1.0 时 progress≈0.333）
                currentProgress((volume - 0.5f) / 1.5f)
                trackColor(Color(0xFFE7EBF2))
                progressColor(ThemeColors.primary()); thumbColor(ThemeColors.surface()); thumbSize(Size(22f, 22f))
            }
                // This is the inverse of the mapping above: progress 0.5 gives 0.5 + 0.75 = 1.25.
                // The clamp keeps any out-of-range progress inside 0.5 to 2.0.
                event { progressDidChanged { p -> ctx.volume = (0.5f + p * 1.5f).coerceIn(0.5f, 2.0f) } }
            }
            // 淡入淡出
            showCheckRow(this, ctx, "淡入（前 2 秒）", true)
            showCheckRow(this, ctx, "淡出（末 2 秒）", false)
        }

        View { attr { margin(16f); marginTop(0f) }
            Button { attr { flex(1f); height(50f); borderRadius(25f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM, ColorStop(ThemeColors.primary(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                )
                titleAttr { text("开始调整"); fontSize(16f); color(ThemeColors.white()); fontWeightBold() }
            }
                // Taps made while a job is running are ignored, because startAdjust returns early
                // when processing is true.
                event { click { ctx.startAdjust() } }
            }
        }
    }
}
