/*
 * Builds a page that combines one picked image and one picked audio file into a video, using a
 * native FFmpeg module for picking and encoding. Observable fields hold the picked paths and
 * names, the subtitle switch and a busy flag, and the page re-renders from them. startProcess
 * either submits a remote task when the network is up, or encodes on the device, first fetching
 * the subtitle model and font through ModelSync when subtitles are on. The module answers through
 * one listener, onFfmpegEvent, which updates the fields, clears the busy flag, and opens the
 * result or task page.
 */
package app.audio2

import avc.ModelSync
import app.ad.BasePager
import app.ad.buildPopup
import app.ad.setPagerTimeout
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Serves as both the state holder and the view. The action methods are called from click handlers
 * in body and report back only through module events.
 */
class VideoSynthesisPage : BasePager() {

    /**
     * Filled only by the onImagePicked event. An empty value means no image has been chosen, and
     * startProcess refuses to run until it is set.
     */
    internal var imagePath by observable("")
    internal var imageName by observable("")
    /**
     * Filled only by onAudioPicked. startProcess checks it after the image, so with both missing
     * the image prompt appears first.
     */
    internal var audioPath by observable("")
    internal var audioName by observable("")
    /**
     * Flipped only by the switch row while no job is running. It is read by startProcess to choose
     * the offline path and is passed to every image2Video call.
     */
    internal var subtitleOn by observable(false)
    /**
     * Busy flag that makes the pick and start actions return at once. It is set in startProcess
     * and cleared by onDone, onError, onTaskSubmitted, or a failed subtitle download.
     */
    internal var processing by observable(false)

    /**
     * Looked up by name and cast on first use, which is the listener setup in created, so later
     * calls reuse the same module instance.
     */
    private val ffmpegModule by lazy { pager.acquireModule("NativeFFmpegModule") as FFmpegModule }

    override fun created() {
        super.created()
        // Registers the listener before the user can trigger any pick or encode call, so every
        // result event reaches onFfmpegEvent.
        ffmpegModule.setListener(::onFfmpegEvent)
    }

    /**
     * Handles all module callbacks. Each event is first passed to dispatchTaskEvent under the
     * "videoSynthesis" key, then routed by name. The meaning of name depends on the event: it is a
     * file name for picks, an error message for onError, and a request id for onTaskSubmitted.
     */
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent("videoSynthesis", event, progress, path, name, size, kind)
        when (event) {
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onImagePicked" -> {
                // Updating the observable fields redraws the picker row with the chosen file name.
                imagePath = path
                imageName = name
            }
            "onAudioPicked" -> {
                audioPath = path
                audioName = name
            }
            "onDone" -> {
                // Clears the busy state before leaving, so the page is usable again if the user
                // navigates back from the result page.
                processing = false
                hideLoading()
                // Passes the finished file to the toolResult page. For example, name "a.mp4", size
                // 1024 and kind from the event are forwarded unchanged, along with a fixed title.
                val params = JSONObject().apply {
                    put("funcTitle", "图片合成视频")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                }
                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // An empty message falls back to the default failure text.
                postEvent(name.ifEmpty { "合成失败" })
            }
            "onTaskSubmitted" -> {
                // The remote task now runs elsewhere, so the page is freed right away. Loading is
                // not hidden here.
                processing = false
                postEvent("任务已提交")
                // Only non-empty names are listed. If audioName were empty, the list would hold
                // just the image name. The request id comes from the event's name field.
                openTaskProcessing("videoSynthesis", "图片合成视频", listOf(imageName, audioName).filter { it.isNotEmpty() }, requestId = name)
            }
            "onPickCancel" -> {
            }
        }
    }

    /**
     * Ignored while a job runs or when ensureLoggedIn fails. The picked result arrives later as
     * onImagePicked or onPickCancel.
     */
    fun pickImage() {
        if (processing) return
        if (!ensureLoggedIn()) return
        ffmpegModule.pickImage()
    }

    /**
     * Same guards as pickImage. The result arrives as onAudioPicked.
     */
    fun pickAudio() {
        if (processing) return
        if (!ensureLoggedIn()) return
        ffmpegModule.pickAudio()
    }

    /**
     * Runs the on-device encode. Empty strings are passed for the model and font when subtitles
     * are off. It does not clear processing; that waits for onDone or onError. The task page is
     * opened without a request id.
     */
    fun synthesizeVideo(subtitleModelPath: String, subtitleFontPath: String) {
        showLoading("正在合成视频…")
        ffmpegModule.image2Video(imagePath, audioPath, subtitleOn, subtitleModelPath, subtitleFontPath)
        openTaskProcessing(
            "videoSynthesis", "图片合成视频",
            listOf(imageName, audioName).filter { it.isNotEmpty() }
        )
    }

    /**
     * Checks run in a fixed order: busy, login, image, audio. Only after all pass does it pick
     * remote submission, offline with subtitles, or offline without them.
     */
    fun startProcess() {
        if (processing) return
        if (!ensureLoggedIn()) return
        if (imagePath.isEmpty()) {
            postEvent("请先选择图片")
            return
        }
        if (audioPath.isEmpty()) {
            postEvent("请先选择音频")
            return
        }
        // Set before any branch, including the asynchronous one, so repeated taps during model
        // download are ignored.
        processing = true
        // With a network, the three-argument image2Video submits a remote task. Its outcome comes
        // back as onTaskSubmitted or onError, not through synthesizeVideo.
        if (isNetworkAvailable()) {
            showLoading("正在提交任务…")
            ffmpegModule.image2Video(imagePath, audioPath, subtitleOn)
        } else if (subtitleOn) {
            // 需要字幕时先准备模型与字体
            showLoading("正在准备字幕资源…")
            // Downloads run off the page thread, so every later state change is posted back with
            // setPagerTimeout.
            GlobalScope.launch(Dispatchers.Default) {
                // Shows a whole-number percentage, for example cur 5 of total 20 gives 25%. When
                // total is 0 or less, only the plain text is shown.
                // Page state is touched only back on the page's thread, through setPagerTimeout(0).
                val modelPath = ModelSync.ensureModel { cur, total ->
                    setPagerTimeout(0) { setLoadingText(if (total > 0) "正在下载字幕模型 ${(cur * 100 / total).toInt()}%" else "正在下载字幕模型…") }
                }
                // A null path means the model could not be obtained. The busy flag and loading are
                // reset and the run stops before the font step.
                if (modelPath == null) {
                    setPagerTimeout(0) {
                    processing = false
                    hideLoading()
                    postEvent("字幕模型下载失败，请重试")
                    }
                    return@launch
                }
                // The font step gives no progress, so only a fixed label is shown while it runs.
                setPagerTimeout(0) { setLoadingText("正在准备字幕字体…") }
                // The progress callback is ignored, and null means the font could not be obtained.
                val fontPath = ModelSync.ensureFont { _, _ -> }
                if (fontPath == null) {
                    setPagerTimeout(0) {
                    processing = false
                    hideLoading()
                    postEvent("字幕字体下载失败，请重试")
                    }
                    return@launch
                }
                // Both resources are ready. Encoding starts on the page thread with the downloaded
                // model and font paths.
                setPagerTimeout(0) { synthesizeVideo(modelPath, fontPath) }
            }
        } else {
            // 无需字幕：直接合成
            synthesizeVideo("", "")
        }
    }

    /**
     * Lays out a top bar and a scrolling column of cards. Text and colors read the observable
     * fields, so picks, the switch and the busy state redraw them.
     */
    override fun body(): ViewBuilder {
        // Keeps a reference to the page, because inside the nested builders `this` is the view
        // being built.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pads the top by the status bar height so the top bar sits below it.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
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
                            // The as? cast makes the back button do nothing if the pager is not a
                            // BasePager.
                            click { (pager as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("图片合成视频")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    // 间距
                    View { attr { height(16f) } }

                    // 提示卡片
                    View {
                        attr {
                            margin(16f); marginTop(0f)
                            padding(16f); borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.surface())
                                fontWeightBold()
                                text("静态图片 + 音频合成视频")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xB3FFFFFF))
                                text("选择一张图片与一段音频，图片将循环展示至音频结束，本机合成 MP4。\n注意：音频最长仅支持 2 分钟，超出部分不会处理。")
                            }
                        }
                    }

                    // 文件选择卡片
                    View {
                        attr {
                            margin(16f); marginTop(0f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }

                        // 图片选择
                        Row {
                            attr {
                                height(64f)
                                paddingLeft(16f); paddingRight(16f)
                                flexDirectionRow(); alignItemsCenter()
                            }
                            event {
                                // Tapping anywhere on the row starts the image picker, subject to
                                // pickImage's guards.
                                click { ctx.pickImage() }
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary())
                                    fontWeightBold()
                                    text("静态图片")
                                }
                            }
                            Text {
                                attr {
                                    marginLeft(12f)
                                    flex(1f)
                                    fontSize(13f)
                                    // With no image picked, the row shows a placeholder in the
                                    // secondary color; otherwise it shows the file name in the
                                    // primary color.
                                    color(if (ctx.imageName.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                                    text(if (ctx.imageName.isEmpty()) "点击选择图片" else ctx.imageName)
                                }
                            }
                            Text {
                                attr {
                                    fontSize(16f)
                                    color(Color(0xFFC0C4CC))
                                    text("›")
                                }
                            }
                        }

                        // 分割线
                        View {
                            attr {
                                height(0.5f)
                                marginLeft(16f)
                                backgroundColor(Color(0xFFF0F1F4))
                            }
                        }

                        // 音频选择
                        Row {
                            attr {
                                height(64f)
                                paddingLeft(16f); paddingRight(16f)
                                flexDirectionRow(); alignItemsCenter()
                            }
                            event {
                                // Tapping anywhere on the row starts the audio picker, subject to
                                // pickAudio's guards.
                                click { ctx.pickAudio() }
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary())
                                    fontWeightBold()
                                    text("音频文件")
                                }
                            }
                            Text {
                                attr {
                                    marginLeft(12f)
                                    flex(1f)
                                    fontSize(13f)
                                    color(if (ctx.audioName.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                                    // The placeholder wording depends on isNetworkAvailable at
                                    // render time, matching the remote or local source the picker
                                    // uses.
                                    text(
                                        if (ctx.audioName.isEmpty())
                                            if (ctx.isNetworkAvailable()) "点击选择音频（从聊天文件中选择，最长 2 分钟）" else "点击选择音频（最长 2 分钟）"
                                        else
                                            ctx.audioName
                                    )
                                }
                            }
                            Text {
                                attr {
                                    fontSize(16f)
                                    color(Color(0xFFC0C4CC))
                                    text("›")
                                }
                            }
                        }
                    }

                    // 字幕开关
                    Row {
                        attr {
                            margin(16f); marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                            flexDirectionRow(); alignItemsCenter()
                        }
                        event {
                            // Ignored while processing, so the value used by a running job cannot
                            // change.
                            click { if (!ctx.processing) ctx.subtitleOn = !ctx.subtitleOn }
                        }
                        View {
                            attr { flex(1f) }
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary())
                                    fontWeightBold()
                                    text("自动生成字幕")
                                }
                            }
                            Text {
                                attr {
                                    marginTop(4f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    text("本机转写并烧录字幕，首次使用需下载模型，处理耗时较长")
                                }
                            }
                        }
                        // 开关
                        View {
                            attr {
                                size(44f, 24f)
                                borderRadius(12f)
                                // The track color follows subtitleOn, and the knob below moves
                                // with it.
                                backgroundColor(if (ctx.subtitleOn) ThemeColors.accent() else Color(0xFFD9DCE3))
                            }
                            View {
                                attr {
                                    positionAbsolute()
                                    top(2f)
                                    // The knob is 20 wide in a 44-wide track. The left offset of
                                    // 22 leaves the same 2 gap on the right as 2 leaves on the
                                    // left (44 - 20 - 2 = 22).
                                    left(if (ctx.subtitleOn) 22f else 2f)
                                    size(20f, 20f)
                                    borderRadius(10f)
                                    backgroundColor(ThemeColors.surface())
                                }
                            }
                        }
                    }

                    // 提交按钮
                    View {
                        attr {
                            margin(16f); marginTop(0f)
                        }
                        Button {
                            attr {
                                // Fills the row width at a fixed height. A radius of half the
                                // height (25 of 50) gives fully rounded ends.
                                flex(1f); height(50f)
                                borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.accent(), 0f),
                                    ColorStop(ThemeColors.accentEnd(), 1f)
                                )
                                titleAttr {
                                    text("开始合成视频")
                                    fontSize(16f)
                                    color(ThemeColors.surface())
                                    fontWeightBold()
                                }
                            }
                            event {
                                // All validation and branching happen in startProcess, so the
                                // button itself is never disabled.
                                click { ctx.startProcess() }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                // Added after the main content, inside the root view, with the page passed in as
                // context.
                buildPopup(this, ctx)
            }
        }
    }
}
