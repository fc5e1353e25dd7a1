/*
 * Lets the user pick one audio file, run vocal extraction on it through the native media module,
 * and open a result page with the output. The observable fields srcPath, srcName and processing
 * drive the UI: the choice row's label, whether the start button appears, and the button's text.
 * Control starts in created(), which routes every native callback into onMediaEvent. That method
 * updates these fields and the loading overlay. startExtract raises processing before calling
 * native code. Only an onDone or onError event lowers it again.
 */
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
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 人声提取工具页。
 *
 * 选择音频后点击"开始提取" → 调用 [NativeMediaModule.vocalExtractAudio]，结果经 [onMediaEvent]
 * 回调，完成后跳转工具结果页。
 */
internal class VocalExtractPage : BasePager() {

    // 选中的音频
    internal var srcPath by observable("")
    private var srcName by observable("")

    internal var processing by observable(false)

    /**
     * Resolved on first access and then reused, so the listener registration, the audio picker and
     * the extraction call all go through the same module instance.
     */
    private val module: NativeMediaModule by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.theme.background())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.theme.primary())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.theme.secondary()) }
                        }
                        // The safe cast means a click does nothing if the hosting pager is not a
                        // BasePager.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr { fontSize(17f); fontWeightBold(); color(ThemeColors.theme.secondary()); text("人声提取") }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    // 顶部间距
                    View { attr { height(16f) } }

                    // 说明卡片
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.theme.shadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.theme.primary()); fontWeightBold(); text("留下人声，去掉伴奏") } }
                        Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5)); text("提取立体声歌曲中居中人声，得到清唱音轨；与「人声消除」成对使用，一个留伴奏一个留人声。") } }
                    }

                    // 音频选择行：处理中不响应选择
                    ChoiceRow(ctx, "音频", { srcName }, { srcPath.isNotEmpty() }) {
                        if (!processing) module.pickAudio()
                    }

                    // 底部按钮：有选中音频才出现
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f)
                            }
                            Button {
                                attr {
                                    flex(1f)
                                    height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.theme.gradientStart(), 0f),
                                        ColorStop(ThemeColors.theme.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        // This text follows processing, so it reads "处理中…" from
                                        // startExtract until an onDone or onError event arrives.
                                        text(if (processing) "处理中…" else "开始提取")
                                        fontSize(16f)
                                        color(ThemeColors.theme.primary())
                                        fontWeightBold()
                                    }
                                }
                                // Ignoring clicks while processing keeps a second extraction from
                                // starting on top of a running one.
                                event { click { if (!processing) startExtract() } }
                            }
                        }
                    }

                    // 底部间距
                    View { attr { height(16f) } }
                }

                buildPopup(ctx)
            }
        }
    }

    override fun created() {
        super.created()
        // All six callback arguments are forwarded unchanged, so every event the module reports
        // for this page reaches onMediaEvent.
        module.setListener { event, progress, path, name, size, kind ->
            onMediaEvent(event, progress, path, name, size, kind)
        }
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // The event is forwarded before the branch below, so task tracking sees every event,
        // including ones this page does not handle.
        dispatchTaskEvent("vocalExtract", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> {
                // A later pick overwrites the earlier selection. If the picked path is empty, the
                // start button is hidden again because vif tests srcPath.isNotEmpty().
                srcPath = path; srcName = name
            }
            "onProgress" -> {
                // The progress value is inserted as given, so progress 42 shows "处理中 42%".
                setLoadingText("处理中 $progress%")
            }
            "onDone" -> {
                // On this event, path, name, size and kind describe the output file. They are
                // passed to the toolResult page under the same keys. processing is cleared first
                // so the start button is usable again when the user returns.
                processing = false
                hideLoading()
                val params = JSONObject()
                params.put("funcTitle", "人声提取")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error, the name argument is shown as the message. When it is empty, a generic
                // failure text is used instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    /**
     * processing and the loading overlay are set before the native call, so any callback that
     * arrives during or after the call finds them already set. The task is then registered with a
     * one-element list holding the source name.
     */
    private fun startExtract() {
        processing = true
        showLoading("正在处理…")
        module.vocalExtractAudio(srcPath)
        openTaskProcessing("vocalExtract", "人声提取", listOf(srcName))
    }

    companion object
}
