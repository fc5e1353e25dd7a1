/*
 * Lets the user pick a video, run a stabilization job on it through a native media module, and
 * open a result page when the job finishes. The module reports back through one listener
 * registered in created(). onMediaEvent updates observable state (srcPath, srcName, processing),
 * and buildPage reads that state reactively to show or hide views and switch button labels. The
 * processing flag is set when a job starts and cleared on onDone or onError. While it is true,
 * clicks on both buttons are ignored, so only one job runs at a time from this page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.annotations.Page
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 视频防抖页面（选视频 → 开始防抖 → 进度/结果）。
 */
@Page("videoStabilize")
internal class VideoStabilizePage : BasePager() {

    /**
     * An empty string means no video has been picked yet. The vif blocks and the picker label test
     * this emptiness, and onPicked sets a non-empty value.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Becomes true only in the start button's click handler and false only on onDone or onError.
     * onPicked does not check it.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Acquired on first access, which is the listener registration in created(), so it exists
     * before any click handler uses it.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun body(): ViewBuilder = { buildPage() }

    override fun created() {
        super.created()
        // Registered before the page is interactive, so picker and progress callbacks always reach
        // onMediaEvent.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Every event is forwarded first, including unhandled ones such as onPickCancel. The
        // "stabilize" key matches the one passed to openTaskProcessing when a job starts.
        dispatchTaskEvent(this, "stabilize", event, progress, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                // A non-empty path reveals the start button and changes the picker label to
                // "re-select". A second pick simply overwrites both values.
                srcPath = path
                srcName = name
            }
            "onPickCancel" -> {}
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // The flag is cleared before navigating, so returning to this page allows another
                // run. On onDone, the path, name, size and kind parameters describe the output
                // file and are packed into the toolResult arguments. Earlier onProgress events
                // rewrite the loading text, for example progress 42 gives "处理中 42%".
                processing = false
                hideLoading()
                val p = JSONObject()
                p.put("funcTitle", "视频防抖")
                p.put("name", name)
                p.put("path", path)
                p.put("size", size)
                p.put("kind", kind)
                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("toolResult", p)
            }
            "onError" -> {
                // On error, the name parameter carries the message. If it is empty, the fixed
                // fallback text is posted instead.
                processing = false
                hideLoading()
                postEvent(name.ifEmpty { "处理失败" })
            }
            else -> {}
        }
    }

    private fun ViewContainer<*, *>.buildPage() {
        View {
            attr {
                flex(1f)
                backgroundColor(ThemeColors.pageBackground())
                // Pads the root by the status bar height so the top bar sits below it.
                paddingTop(pagerData.statusBarHeight)
            }
            // ── 顶栏 ──
            Row {
                attr {
                    height(52f)
                    backgroundColor(ThemeColors.surfaceColor())
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Button {
                    attr {
                        size(52f, 52f)
                        allCenter()
                        titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                    }
                    // If pager is not a BasePager, the cast yields null and the click does
                    // nothing.
                    event { click { (pager as? BasePager)?.closePage() } }
                }
                Text {
                    attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("视频防抖") }
                }
            }
            // ── 内容 ──
            Scroller {
                attr { flex(1f) }
                View {
                    attr { height(16f) }
                }
                // 说明卡
                View {
                    attr {
                        margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM_RIGHT,
                            ColorStop(Color(0xFF2A3140), 0f),
                            ColorStop(Color(0xFF3C465A), 1f),
                        )
                        boxShadow(ThemeColors.cardShadow())
                    }
                    Text {
                        attr { fontSize(16f); color(ThemeColors.surfaceColor()); fontWeightBold(); text("手持抖动一键稳住") }
                    }
                    Text {
                        attr {
                            marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                            text("两遍处理：先分析画面运动轨迹，再平滑补偿回正；适合手持、边走边拍等抖动素材。耗时较长，请耐心等待。")
                        }
                    }
                }
                // 視頻选择区
                View {
                    attr {
                        margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                        backgroundColor(ThemeColors.surfaceColor()); boxShadow(ThemeColors.cardShadow())
                    }
                    Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("源视频") } }
                    // This block and the next have opposite conditions, so exactly one of the two
                    // texts is shown at a time.
                    vif({ srcPath.isEmpty() }) {
                        Text { attr { marginTop(10f); fontSize(13f); color(ThemeColors.textSecondary()); text("尚未选择视频") } }
                    }
                    vif({ srcPath.isNotEmpty() }) {
                        Text {
                            attr {
                                marginTop(10f); fontSize(14f); color(ThemeColors.textPrimary())
                                lines(1); text(srcName)
                            }
                        }
                    }
                    Button {
                        attr {
                            marginTop(14f); padding(10f, 32f, 10f, 32f); borderRadius(20f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(ThemeColors.gradientStart(), 0f),
                                ColorStop(ThemeColors.gradientEnd(), 1f),
                            )
                            // Reevaluated when srcPath changes, so the label flips after the first
                            // successful pick.
                            titleAttr { text(if (srcPath.isEmpty()) "选择视频" else "重新选择"); fontSize(14f); color(ThemeColors.surfaceColor()) }
                        }
                        // Picking is blocked during a job, so srcPath cannot change while
                        // stabilizeVideo is working on it.
                        event { click { if (!processing) mediaModule.pickVideo() } }
                    }
                }
                // 开始
                vif({ srcPath.isNotEmpty() }) {
                    // This section exists only after a video is picked, so stabilizeVideo never
                    // receives an empty path from here.
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(50f); borderRadius(25f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.buttonGradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                titleAttr {
                                    text(if (processing) "处理中…" else "开始防抖")
                                    fontSize(16f); color(ThemeColors.surfaceColor()); fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // processing is set before anything else, so repeat clicks
                                    // during the run do nothing until onDone or onError resets it.
                                    // The loading overlay is shown before the job starts, so
                                    // onProgress has text to update.
                                    if (!processing) {
                                        processing = true
                                        showLoading("正在处理…")
                                        mediaModule.stabilizeVideo(srcPath)
                                        // The task is registered under the same "stabilize" key
                                        // used by dispatchTaskEvent, with the source name as its
                                        // only entry.
                                        openTaskProcessing("stabilize", "视频防抖", listOf(srcName))
                                    }
                                }
                            }
                        }
                    }
                }
                View { attr { height(16f) } }
            }
            // Added as the last child of the root view, after the top bar and scroller.
            buildPopup(this@VideoStabilizePage)
        }
    }
}
