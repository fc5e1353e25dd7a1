/*
 * Lets the user pick one audio file, sends it to the native media module for vocal removal, and
 * opens a result page when the module reports completion. Both picking and processing run through
 * NativeMediaModule, and every reply comes back through the one listener registered in created().
 * That listener updates the observable srcPath, srcName and processing fields, which drive what
 * the page shows. The processing flag is set when a removal starts and cleared only on onDone or
 * onError; while it is set, both re-picking and a second start are ignored.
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

// 文件功能: 人声消除功能页面
class VocalRemovePage : BasePager() {

    // 已选择的源音频路径
    internal var srcPath by observable("")
    /**
     * Display name of the picked file, set together with srcPath on onAudioPicked; it labels the
     * choice row and becomes the single item passed to openTaskProcessing.
     */
    private var srcName by observable("")

    // 是否正在处理
    internal var processing by observable(false)

    // 媒体处理 Module
    private val mediaModuleLazy: Lazy<NativeMediaModule> = lazy {
        // Resolved on first access, so the module is fetched from the pager only when created() or
        // a later call first reads mediaModule.
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }
    private val mediaModule: NativeMediaModule get() = mediaModuleLazy.value

    override fun created() {
        super.created()
        // Without this registration no pick, progress, done or error callback reaches
        // onMediaEvent, srcPath stays empty and the start button never appears.
        mediaModule.setListener(::onMediaEvent)
    }

    override fun body(): ViewBuilder {
        // Captured so the builder lambdas below read and call this page's fields rather than the
        // receiver of the nested view scope.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground)
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                // 头部
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.primaryColor)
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
                                color(ThemeColors.secondaryColor)
                            }
                        }
                        event {
                            // The safe cast means the click does nothing when pager is not a
                            // BasePager.
                            click { (pager as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.secondaryColor)
                            text("人声消除")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }
                    View {
                        attr { height(16f) }
                    }

                    // 功能说明
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.primaryColor)
                                fontWeightBold()
                                text("一键弱化人声留伴奏")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("利用左右声道的相位差抵消居中人声，得到偏伴奏的音轨；对标准立体声歌曲效果最好，单声道音频无人声可消除。")
                            }
                        }
                    }

                    // 选择音频
                    ChoiceRow(
                        ctx,
                        "音频",
                        { ctx.srcName },
                        { ctx.srcPath.isNotEmpty() },
                        { if (!ctx.processing) ctx.mediaModule.pickAudio() }
                    )

                    // 开始按钮
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        // Rendered only while srcPath is non-empty, which first happens after an
                        // onAudioPicked event.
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
                                        ColorStop(ThemeColors.gradientStart, 0f),
                                        ColorStop(ThemeColors.gradientEnd, 1f)
                                    )
                                    titleAttr {
                                        // Re-evaluated from the observable processing flag, so the
                                        // label flips back to the start text once onDone or
                                        // onError clears it.
                                        text(if (this@VocalRemovePage.processing) "处理中…" else "开始消除")
                                        fontSize(16f)
                                        color(ThemeColors.primaryColor)
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Stops a second vocalRemove call while one is running;
                                        // the pick lambda passed to ChoiceRow checks the same
                                        // flag.
                                        if (this@VocalRemovePage.processing) return@click
                                        this@VocalRemovePage.startRemoval()
                                    }
                                }
                            }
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

    /**
     * Sets processing and shows the loading text before the native call, so any event the module
     * sends back finds the page already in its busy state.
     */
    private fun startRemoval() {
        processing = true
        showLoading("正在处理…")
        mediaModule.vocalRemove(srcPath)
        openTaskProcessing("vocalRemove", "人声消除", listOf(srcName))
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, format: String) {
        // Forwarded before the page reacts and for every event name, including ones the when below
        // does not handle.
        dispatchTaskEvent("vocalRemove", event, progress, path, name, size, format)
        when (event) {
            "onDone" -> {
                processing = false
                hideLoading()
                // The result payload copies the callback's fields directly, with format stored
                // under the key "kind", and is passed to the "toolResult" page.
                val item = JSONObject()
                item.put("funcTitle", "人声消除")
                item.put("name", name)
                item.put("path", path)
                item.put("size", size)
                item.put("kind", format)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", item)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the name argument is shown as the message, and an empty name falls back
                // to a generic failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onProgress" -> {
                // For example, progress 42 shows "处理中 42%"; processing stays true until onDone or
                // onError arrives.
                setLoadingText("处理中 $progress%")
            }
            "onAudioPicked" -> {
                // A new pick replaces any earlier selection; a cancelled pick leaves srcPath and
                // srcName unchanged, and unknown event names are ignored.
                srcPath = path
                srcName = name
            }
            "onPickCancel" -> {}
        }
    }

    companion object
}
