/*
 * Lets the user pick a video, choose one of three sharpening strengths and send the job to the
 * native media module, then opens a result page when the job finishes. The observable fields drive
 * re-rendering: srcPath and srcName are filled only by the module's onPicked event, levelIndex
 * selects the strength factor, and processing locks both action buttons while a job runs.
 * created() registers onMediaEvent as the module's listener, and every callback comes through it.
 * Each callback updates state and the loading text, and is also forwarded to the shared task
 * tracking. startSharpen is the only place a job begins, and the operation panel that calls it is
 * shown only after a video is picked.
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
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class VideoSharpenPager : BasePager() {

    /**
     * An empty string means no video is chosen yet. It switches the two vif texts, the picker's
     * label and the whole operation panel.
     */
    private var srcPath: String by observable("")
    private var srcName: String by observable("")
    /**
     * Index into levelOptions. It must stay within 0..2, or levelOptions[levelIndex] in
     * startSharpen throws. The default of 1 gives a factor of 1.0f.
     */
    internal var levelIndex: Int by observable(1)   // 0:轻度/1:标准/2:强化
    /**
     * Set only by startSharpen and cleared only by onDone or onError. If neither event arrives,
     * both buttons stay locked.
     */
    internal var processing: Boolean by observable(false)

    /**
     * Lazy, so the module is acquired on first use. That first use is the setListener call in
     * created().
     */
    private val nativeMediaModule by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    /**
     * The float is the factor passed to sharpenVideo. For example, index 2 gives 1.5f. The same
     * labels and factors are repeated in the renderChoiceEntry calls below and must be kept in
     * step with this list.
     */
    private val levelOptions = listOf(Pair("轻度", 0.5f), Pair("标准", 1.0f), Pair("强化", 1.5f))

    override fun body(): ViewBuilder {
        // Captures the pager so the DSL closures below read its observable fields, because inside
        // them `this` is the view being built.
        val ctx = this
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(ctx.pagerData.statusBarHeight) }

                Row {
                    attr { height(52f); backgroundColor(ThemeColors.accent()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textMain()) }
                        }
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textMain()); text("视频锐化") }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    // 功能简介卡片
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.accent()); fontWeightBold(); text("增强画面清晰度") } }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                                text("对压缩后发糊的视频做锐化增强，细节更通透；输出统一 H264 编码，建议先选「轻度」对比效果。")
                            }
                        }
                    }

                    // 源视频面板
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundColor(ThemeColors.accent()); boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textMain()); text("源视频") } }

                        // The two vif conditions are complementary, so exactly one of the two
                        // texts is shown.
                        vif({ ctx.srcPath.isEmpty() }) {
                            Text { attr { marginTop(10f); fontSize(13f); color(ThemeColors.textHint()); text("尚未选择视频") } }
                        }
                        vif({ ctx.srcPath.isNotEmpty() }) {
                            Text { attr { marginTop(10f); fontSize(14f); color(ThemeColors.textMain()); lines(1); text(ctx.srcName) } }
                        }

                        Button {
                            attr {
                                marginTop(14f); padding(10f, 32f, 10f, 32f); borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr {
                                    // The label reads srcPath, so it switches to the re-pick text
                                    // once a video is set.
                                    text(if (ctx.srcPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f); color(ThemeColors.accent())
                                }
                            }
                            // Picking is ignored while a job runs, so the source cannot change
                            // mid-job. The chosen file arrives later as an onPicked event, not as
                            // a return value.
                            event { click { if (!ctx.processing) ctx.nativeMediaModule.pickVideo() } }
                        }
                    }

                    // 操作面板（选中视频后）
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.accent()); boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textMain()); text("锐化强度") } }
                            Row {
                                attr { marginTop(12f); flexDirectionRow() }
                                // The index arguments match the positions of the same entries in
                                // levelOptions.
                                renderChoiceEntry(ctx, "轻度", 0, 0.5f)
                                renderChoiceEntry(ctx, "标准", 1, 1.0f)
                                renderChoiceEntry(ctx, "强化", 2, 1.5f)
                            }
                        }

                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.buttonGradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text(if (ctx.processing) "处理中…" else "开始锐化")
                                        fontSize(16f); color(ThemeColors.accent()); fontWeightBold()
                                    }
                                }
                                // The guard stops a second tap from starting another job while one
                                // is running.
                                event { click { if (!ctx.processing) ctx.startSharpen() } }
                            }
                        }
                    }

                    // 兜底 spacer
                    View { attr { height(16f) } }
                }

                buildPopup(this, ctx)
            }
        }
    }

    /**
     * Registers the listener. This must happen before pickVideo or sharpenVideo are called, or
     * their events would not reach this page.
     */
    override fun created() {
        super.created()
        // 注册事件监听器（onPicked/onProgress/onDone/onError/onPickCancel）
        nativeMediaModule.setListener(::onMediaEvent)
    }

    /**
     * The parameter meanings depend on type: onProgress uses progress as a percent, onPicked and
     * onDone use path and name, and onError puts its message in name.
     */
    private fun onMediaEvent(type: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event, including onPickCancel, is forwarded under the "sharpen" key before local
        // handling. This is the same key that startSharpen passes to openTaskProcessing.
        dispatchTaskEvent("sharpen", type, progress, path, name, size, kind)
        when (type) {
            "onError" -> {
                // Both terminal branches clear processing and hide the loading overlay, which
                // unlocks the buttons again.
                processing = false
                hideLoading()
                // 出错时 name 携带错误信息
                postEvent(if (name.isEmpty()) "处理失败" else name)
            }
            "onDone" -> {
                processing = false
                hideLoading()
                // Builds the payload for the "toolResult" page from the finished file's name,
                // path, size and kind, plus a fixed title.
                val result = JSONObject()
                result.put("funcTitle", "视频锐化")
                result.put("name", name)
                result.put("path", path)
                result.put("size", size)
                result.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", result)
            }
            "onPickCancel" -> {
            }
            "onPicked" -> {
                // Setting srcPath to a non-empty value reveals the operation panel.
                srcPath = path; srcName = name
            }
            "onProgress" -> {
                // For example, a progress of 42 shows "处理中 42%".
                setLoadingText("处理中 $progress%")
            }
        }
    }

    /**
     * processing is set first so the button label changes and repeated taps are ignored. For
     * example, levelIndex 0 calls sharpenVideo with 0.5f, and the task entry is then opened under
     * the "sharpen" key with the source name.
     */
    private fun startSharpen() {
        processing = true; showLoading("正在处理…")
        nativeMediaModule.sharpenVideo(srcPath, levelOptions[levelIndex].second)
        openTaskProcessing("sharpen", "视频锐化", listOf(srcName))
    }

    companion object
}
