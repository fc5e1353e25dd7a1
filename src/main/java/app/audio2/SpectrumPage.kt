package app.audio2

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

/**
 * Page that lets the user pick one audio file and start a spectrum-image job in the native media
 * module; the module's events then drive the processing flag, the loading overlay, toasts and
 * navigation.
 */
internal class SpectrumPage : BasePager() {
    /** 延迟获取的媒体模块实例 */
    private val mediaModule: NativeMediaModule by lazy {
        // Resolved on first access; created() is the first to touch it, so the module lookup
        // happens while the page is being created.
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    /** 选中的音频文件路径 */
    internal var srcPath: String by observable("")

    /** 选中音频的文件名 */
    private var srcName: String by observable("")

    /** 是否处于任务处理中 —— 驱动按钮文案/禁用。 */
    internal var processing: Boolean by observable(false)

    /**
     * The listener is registered on each page creation, and every module callback is passed
     * unchanged to onMediaEvent.
     */
    override fun created() {
        super.created()
        // 注册媒体事件监听器
        mediaModule.setListener { type, progress, path, name, size, kind -> onMediaEvent(type, progress, path, name, size, kind) }
    }

    /**
     * 处理来自原生媒体模块的事件
     *
     * @param type 事件类型（如 "onProgress", "onDone", "onError", "onAudioPicked", "onPickCancel"）
     * @param progress 进度百分比
     * @param path 结果文件路径（"onDone"）或选中音频的路径（"onAudioPicked"）
     * @param name 结果或选中音频的文件名；"onError" 时为错误信息
     * @param size 结果文件大小（字节数）
     * @param kind 结果文件类型标记
     */
    private fun onMediaEvent(type: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // 同步任务事件
        dispatchTaskEvent("spectrum", type, progress, path, name, size, kind)
        // The event has already been forwarded to dispatchTaskEvent under the "spectrum" key; any
        // type not matched below has no effect on this page.
        when (type) {
            // 进度更新事件：显示加载文本
            "onProgress" -> showLoading("处理中 ${progress}%")
            // 处理完成事件：隐藏加载，打开结果页
            "onDone" -> { processing = false; hideLoading()
                // Result payload for the "toolResult" page: the fixed title plus the name, path,
                // size in bytes and kind from the event, e.g. a 204800-byte file gives size
                // 204800.
                val data = JSONObject(); data.put("funcTitle", "频谱图生成"); data.put("name", name); data.put("path", path); data.put("size", size); data.put("kind", kind)
                // processing is reset and the overlay hidden before navigating, so the start
                // button is enabled again on return.
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", data)
            }
            // 错误事件：隐藏加载，使用吐司播报
            "onError" -> { processing = false; hideLoading(); showToast(name.ifEmpty { "处理失败" }) }
            // 音频选择成功：记录选中路径和文件名
            "onAudioPicked" -> { srcPath = path; this.srcName = name }
            // 用户取消选择：不做 UI 更新
            "onPickCancel" -> {}
        }
    }

    /** 页面所有视图的根构建入口。 */
    override fun body(): ViewBuilder {
        // Keeps an explicit reference to the page, because inside the nested view lambdas the
        // receiver is the view being built.
        val page = this@SpectrumPage
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background)
                    // Top padding equals the status bar height, so the header row starts below it.
                    paddingTop(page.pagerData.statusBarHeight)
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
                            // Closes the page only when the pager is a BasePager; otherwise the
                            // cast yields null and the click does nothing.
                            click { (getPager() as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary); text("频谱图生成")
                        }
                    }
                }
                // Scrollable area holding the intro card, the picker row and the start button,
                // with 16-high spacer views at the top and bottom.
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.shadow)
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.surface); fontWeightBold(); text("全曲时频域一览") } }
                        Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                            text("把整段音频的频率分布画成一张彩色频谱图，横轴时间、纵轴频率；比波形图更能看出音域与音色分布，也可当科技感封面。") } }
                    }
                    // The picker row shows srcName and is marked as chosen once srcPath is
                    // non-empty; tapping it opens the audio picker only while no job is running,
                    // and the else branch returns Unit so both branches have the same type.
                    ChoiceRow(page, "音频", { page.srcName }, { page.srcPath.isNotEmpty() }, {
                        if (!page.processing) page.mediaModule.pickAudio() else Unit
                    })
                    // The start button exists only after onAudioPicked has set a non-empty
                    // srcPath.
                    vif({ page.srcPath.isNotEmpty() }) {
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accentStart, 0f), ColorStop(ThemeColors.accentEnd, 1f))
                                    titleAttr {
                                        // Reads the observable processing flag, so the title
                                        // switches to the busy text when a job starts and back
                                        // after onDone or onError.
                                        text(if (page.processing) "处理中…" else "生成频谱图")
                                        fontSize(16f); color(ThemeColors.surface); fontWeightBold()
                                    }
                                }
                                // The processing check blocks duplicate submissions; the flag is
                                // set before the native call and is only cleared by an onDone or
                                // onError event.
                                event { click { if (!page.processing) { page.processing = true; showLoading("正在处理…")
                                    page.mediaModule.spectrumImage(page.srcPath)
                                    // The key "spectrum" matches the one passed to
                                    // dispatchTaskEvent, which ties this entry to later events.
                                    // The file name is passed as a one-item list.
                                    openTaskProcessing("spectrum", "频谱图生成", listOf(page.srcName))
                                } } }
                            }
                        }
                    }
                    // Bottom spacer matching the top one, so the last control keeps a 16 gap from
                    // the end of the scroll area.
                    View { attr { height(16f) } }
                }
                buildPopup(page)
            }
        }
    }

    companion object
}
