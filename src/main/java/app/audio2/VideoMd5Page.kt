/*
 * A page that takes a video, either from the "path" page parameter or from the native FFmpeg
 * module's picker, and asks that module to change the video's MD5. created registers onFfmpegEvent
 * as the module's listener, so every result comes back through that one handler. The processing
 * flag blocks a second start until a cancel, done, error or task-submitted event clears it. When
 * the network is available, login is required and the work is submitted as a task. Without a
 * network the change runs locally, and progress is shown in the loading text.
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
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class VideoMd5Page : BasePager() {

    /**
     * An empty value means no video is chosen yet. The two vif branches and the button title in
     * body both read it.
     */
    private var videoPath by observable("")
    private var videoName by observable("")
    /**
     * Set to true before the module is called. Only onPickCancel, onDone, onError and
     * onTaskSubmitted set it back, so onPicked and onProgress leave it true.
     */
    private var processing by observable(false)

    /**
     * Acquired on first use, which is the setListener call in created.
     */
    private val ffmpegModule: FFmpegModule by lazy {
        pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    // 处理原生 FFmpeg 模块回调的事件
    private fun onFfmpegEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event, unknown ones included, is forwarded under "changeMd5" before this page
        // handles it.
        dispatchTaskEvent("changeMd5",event,progress,path,name,size,kind)
        when (event) {
            "onPickCancel" -> {
                processing = false
            }
            "onPicked" -> {
                // Here the name comes from the module, whereas processVideo derives it from the
                // path.
                videoPath = path
                videoName = name
                // Online, the loading text reports submission and the processing page waits for
                // onTaskSubmitted. Offline, it reports the local change and the processing page
                // opens right away with the video name.
                showLoading(if(isNetworkAvailable())"正在提交任务…" else "正在修改 MD5…")
                ffmpegModule.changeMd5(path)
                if(!isNetworkAvailable()){
                    openTaskProcessing("changeMd5", "修改视频 MD5", listOf(videoName))
                }
            }
            "onProgress" -> {
                // Progress only updates the loading text when offline; online, the event still
                // reaches dispatchTaskEvent above.
                if(!isNetworkAvailable()) {
                    setLoadingText("处理中 ${progress}%")
                }
            }
            "onDone" -> {
                // The result page gets this event's name, path, size and kind, which describe the
                // output, not videoPath.
                processing = false
                hideLoading()
                val json = JSONObject()
                json.put("funcTitle", "修改视频 MD5")
                json.put("name", name)
                json.put("path", path)
                json.put("size", size)
                json.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", json)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // In this event the name argument carries the error message; an empty one falls
                // back to a generic failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onTaskSubmitted" -> {
                // The event's name is passed on as an extra argument to openTaskProcessing, along
                // with the stored videoName.
                processing = false
                postEvent("任务已提交")
                openTaskProcessing("changeMd5", "修改视频 MD5", listOf(videoName),name)
            }
            else -> {}
        }
    }

    override fun created() {
        super.created()
        // The listener must be set before the initial path is processed, or callbacks from that
        // first changeMd5 call would have no handler.
        ffmpegModule.setListener(::onFfmpegEvent)
        // For example, opening the page with path "/sdcard/a/clip.mp4" starts processing at once.
        // A missing or empty path leaves the page waiting for the button.
        val initial = pagerData.params.optString("path", "")
        if (initial.isNotEmpty()) processVideo(initial)
    }

    /**
     * Skips the picker and feeds the path straight to the module. If the login check fails it
     * returns before processing is set, so a later attempt is not blocked.
     */
    fun processVideo(path: String) {
        if (processing) return
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        processing = true
        videoPath = path
        // "/sdcard/a/clip.mp4" gives "clip.mp4"; a path with no '/' is used whole.
        videoName = path.substringAfterLast('/')
        showLoading(if(isNetworkAvailable())"正在提交任务…" else "正在修改 MD5…")
        ffmpegModule.changeMd5(path)
        if(!isNetworkAvailable()){
            openTaskProcessing("changeMd5", "修改视频 MD5", listOf(videoName))
        }
    }

    /**
     * Only opens the picker; the outcome arrives later as onPicked or onPickCancel. It returns
     * early while a job is running, and also when online without a login.
     */
    fun startProcessing() {
        if (processing) return
        if (isNetworkAvailable() && !ensureLoggedIn()) return
        processing = true
        ffmpegModule.pickVideo()
    }

    override fun body(): ViewBuilder {
        // Captures the page so the builder lambdas below can reach its members and pagerData.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background)
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface)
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
                                color(ThemeColors.textPrimary)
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
                            color(ThemeColors.textPrimary)
                            text("修改视频 MD5 值")
                        }
                    }
                }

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
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(4280955200), 0f),
                                ColorStop(Color(4282140250), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.surface)
                                fontWeightBold()
                                text("一键修改视频 MD5 值")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(4289773253))
                                text("选择视频后自动生成新的文件标识，画面与声音保持不变，便于多平台分发管理。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(24f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface)
                            boxShadow(ThemeColors.cardShadow)
                            allCenter()
                        }
                        // This branch and the next test opposite conditions on videoPath, so
                        // exactly one of them is shown.
                        vif({ videoPath.isEmpty() }) {
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textSecondary)
                                    text("点击下方按钮选择视频")
                                }
                            }
                        }
                        vif({ videoPath.isNotEmpty() }) {
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary)
                                    lines(1)
                                    text(videoName)
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary)
                                    text("已开始处理，可在处理中页查看进度")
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
                                    ColorStop(ThemeColors.gradientStart, 0f),
                                    ColorStop(ThemeColors.gradientEnd, 1f),
                                )
                                titleAttr {
                                    // The title changes to re-select once a path is set. Clicks
                                    // still go through startProcessing, so they are ignored while
                                    // a job runs.
                                    text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.surface)
                                }
                            }
                            event {
                                click {
                                    ctx.startProcessing()
                                }
                            }
                        }
                    }

                    // The bottom spacer matches the top one, so the last card does not sit flush
                    // with the end of the scroll area.
                    View { attr { height(16f) } }
                }

                // Added as the last child of the root view and given this page as its context.
                buildPopup(ctx)
            }
        }
    }

    companion object
}
