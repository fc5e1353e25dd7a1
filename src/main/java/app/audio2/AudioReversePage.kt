/*
 * Lets the user pick an audio file, has the native media module reverse it, and opens a result
 * page when it finishes. The `created` hook registers `onMediaEvent` as the module listener, and
 * every later native callback goes through it. A pick event fills `srcPath` and `srcName`.
 * `startReverse` sets `processing` and shows the loading overlay. Progress, done and error events
 * then update or clear that state. `processing` is also the guard that blocks new picks and starts
 * while a job runs.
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
 * 音频倒放。
 */
internal class AudioReversePage : BasePager() {
    /**
     * An empty value means nothing is picked yet. Because it is observable, the `vif` that shows
     * the start button re-evaluates when a pick sets it.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * True from `startReverse` until an `onDone` or `onError` event. While true, taps on the
     * choice row and the start button are ignored, and the button reads "处理中…".
     */
    internal var processing by observable(false)

    /**
     * Acquired lazily on first use, which is at the latest the listener registration in `created`.
     */
    private val mediaModule: NativeMediaModule by lazy { getPager().acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Registering here, before any pick or reverse call, makes sure the callbacks for those
        // requests reach this page.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String
    ) {
        // Every event is forwarded first under the task key "audioReverse", including
        // `onPickCancel` and any event name not matched below.
        dispatchTaskEvent(this, "audioReverse", event, progress, path, name, size, kind)
        // `onPickCancel` keeps the earlier selection. `onError` reuses `name` as the message text
        // and falls back to "处理失败" when it is empty.
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onPickCancel" -> { }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // `processing` is cleared before navigating so the buttons work again if the user
                // returns to this page.
                processing = false
                hideLoading()
                // The result page receives the output's name, path, size and kind exactly as they
                // came in the event, plus a fixed title.
                val param = JSONObject()
                param.put("funcTitle", "音频倒放")
                param.put("name", name)
                param.put("path", path)
                param.put("size", size)
                param.put("kind", kind)
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", param)
            }
            "onError" -> { processing = false; hideLoading(); postEvent(if (name.length > 0) name else "处理失败") }
        }
    }

    private fun startReverse() {
        // `processing` is set before the native call so that a second tap during the request is
        // ignored.
        processing = true
        showLoading("正在处理…")
        mediaModule.reverseAudio(srcPath)
        // The task is recorded with the current file name as a one-element list.
        openTaskProcessing(this, "audioReverse", "音频倒放", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        // Captures the page because `this` inside the view builder lambdas refers to the views
        // being built.
        var ctx = this
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground); paddingTop(ctx.pagerData.statusBarHeight) }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.surface); flexDirectionRow(); alignItemsCenter() }
                    Button { attr { size(52f, 52f); allCenter(); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary) } }
                        // Closes only when the view's pager is a `BasePager`; otherwise the tap
                        // does nothing.
                        event { click { ((this.pager) as? BasePager)?.closePage() } } }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary); text("音频倒放") } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.cardShadow)
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.surface); fontWeightBold(); text("音频反向播放") } }
                        Text { attr { marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5)); text("把音频从头到尾倒过来播，用于趣味创作或逆序素材。") } }
                    }
                    // The label and the "picked" check are passed as lambdas so they read the
                    // current state at each render.
                    ChoiceRow.renderChoiceRow(this, ctx, "音频", { ctx.srcName }, { ctx.srcPath.length > 0 }) {
                        if (!ctx.processing) ctx.mediaModule.pickAudio()
                    }
                    vif({ ctx.srcPath.length > 0 }) {
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f); backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.gradientStart, 0f), ColorStop(ThemeColors.gradientEnd, 1f))
                                    titleAttr { text(if (ctx.processing) "处理中…" else "开始倒放"); fontSize(16f); color(ThemeColors.surface); fontWeightBold() }
                                }
                                event { click { if (!ctx.processing) ctx.startReverse() } }
                            }
                        }
                    }
                    View { attr { height(16f) } } }
                buildPopup(this, ctx)
            }
        }
    }

    companion object
}
