/*
 * Shows a phone-call sound effect page where the user picks an audio file, chooses one of three
 * styles, and starts native processing. Four observable fields drive the UI: srcPath, srcName,
 * presetIndex and processing. The listener registered in created() updates these fields from
 * native events. startProcessing hands the path and preset to NativeMediaModule. Results come back
 * only through that listener, which either opens the toolResult page or posts an error. The
 * listener must be set before any pick or processing call, or those events are not handled here.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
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
 * 电话音效。
 */
class AudioPhonePage : BasePager() {

    /**
     * An empty srcPath means no file is picked yet; only the onAudioPicked event assigns it, and
     * both the choice row's picked state and the vif block read it.
     */
    private var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Index into PhoneStyleOptions.styles. The chips only assign 0, 1 or 2, so styles needs at
     * least three entries for startProcessing to read it safely.
     */
    private var presetIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Re-entry guard. startProcessing sets it to true, and onDone or onError clear it. While it is
     * true, pick and start clicks are ignored and the button title switches to 处理中….
     */
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Acquired lazily by name on first use, which is setListener in created(). The hard cast
     * throws if the module registered under that name has another type.
     */
    private val nativeMediaModule: NativeMediaModule by lazy {
        pager.acquireModule("NativeMediaModule") as NativeMediaModule
    }

    override fun body(): ViewContainer<*, *>.() -> Unit {
        // Captures the page, because inside the DSL lambdas `this` refers to the view being built.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.primaryColor())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.accentColor()) }
                        }
                        // Safe cast, so the click does nothing if the pager is not a BasePager.
                        event { click { (this.pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr { fontSize(17f); fontWeightBold(); color(ThemeColors.accentColor()); text("电话音效") }
                    }
                }
                Scroller {
                    attr { flex(1f) }

                    // 顶部留白
                    View { attr { height(16f) } }

                    // === 头部卡片（标题 + 描述） ===
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr { fontSize(16f); color(ThemeColors.primaryColor()); fontWeightBold(); text("秒变打电话的质感") }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5)); text("收窄频段模拟通话听感：普通电话日常整活，老式电话更复古沙哑，免提外放自带房间回声。")
                            }
                        }
                    }

                    // === 选择行 ===
                    ChoiceRow.renderChoiceRow(
                        this,
                        ctx = ctx,
                        label = "音频",
                        name = { ctx.srcName },
                        picked = { ctx.srcPath.isNotEmpty() },
                        onPick = { if (!ctx.processing) ctx.nativeMediaModule.pickAudio() }
                    )

                    // Re-evaluated when srcPath changes. The style card and start button exist
                    // only after a pick, so this UI never calls startProcessing with an empty
                    // srcPath.
                    vif({ ctx.srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.primaryColor())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.accentColor()); text("音效风格") } }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip gets its selected state as a lambda, so it re-renders
                                // when presetIndex changes. For example, tapping the third chip
                                // sets presetIndex to 2, and only that chip's provider then
                                // returns true.
                                ChipBuilder.renderChip(this, ctx, PhoneStyleOptions.styles[0].second, selectedProvider = { ctx.presetIndex == 0 }) { ctx.presetIndex = 0 }
                                ChipBuilder.renderChip(this, ctx, PhoneStyleOptions.styles[1].second, selectedProvider = { ctx.presetIndex == 1 }) { ctx.presetIndex = 1 }
                                ChipBuilder.renderChip(this, ctx, PhoneStyleOptions.styles[2].second, selectedProvider = { ctx.presetIndex == 2 }) { ctx.presetIndex = 2 }
                            }
                        }
                        // === 底部操作按钮 ===
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accentStart(), 0f),
                                        ColorStop(ThemeColors.accentEnd(), 1f)
                                    )
                                    titleAttr {
                                        // Reads processing inside attr so the title follows the
                                        // state reactively.
                                        text(if (ctx.processing) "处理中…" else "开始处理")
                                        fontSize(16f); color(ThemeColors.primaryColor()); fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Ignores taps while a job is running, so a double tap
                                        // cannot start a second phoneAudio call.
                                        if (!ctx.processing) ctx.startProcessing()
                                    }
                                }
                            }
                        }
                    }

                    // 底部留白
                    View { attr { height(16f) } }
                }

                buildPopup(this, ctx)
            }
        }
    }

    override fun created() {
        super.created()
        // Every native event is first forwarded to dispatchTaskEvent under task id "audioPhone".
        // Only then is it handled locally, and events not matched below are only forwarded.
        nativeMediaModule.setListener { event, progress, path, name, size, kind ->
            dispatchTaskEvent("audioPhone", event, progress, path, name, size, kind)
            // onProgress turns a progress of 40 into "处理中 40%". onError clears processing and the
            // loading state, then posts name as the message, or 处理失败 when name is empty.
            // onPickCancel deliberately does nothing.
            when (event) {
                "onAudioPicked" -> { srcPath = path; srcName = name }
                "onProgress" -> setLoadingText("处理中 ${progress}%")
                "onDone" -> {
                    // Clears the running state before navigating, so the start button works again
                    // when the user comes back to this page.
                    processing = false; hideLoading()
                    // Packs the result fields from the event into params for the toolResult route,
                    // together with the page's function title.
                    val params = JSONObject()
                    params.put("funcTitle", "电话音效")
                    params.put("name", name)
                    params.put("path", path)
                    params.put("size", size)
                    params.put("kind", kind)
                    (pager.acquireModule("KRRouterModule") as RouterModule).openPage("toolResult", params)
                }
                "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
                "onPickCancel" -> {}
            }
        }
    }

    /**
     * Sets processing, shows loading, then starts the native job. Progress and the final outcome
     * arrive only through the listener set in created().
     */
    private fun startProcessing() {
        processing = true
        showLoading("正在处理…")
        // Each styles entry is a pair: first is the preset passed to native code, and second is
        // the chip label.
        val preset = PhoneStyleOptions.styles[presetIndex].first
        nativeMediaModule.phoneAudio(srcPath, preset)
        // Uses the same task id "audioPhone" as dispatchTaskEvent in the listener, so the two
        // strings must stay in sync for events to match this task.
        openTaskProcessing(
            taskId = "audioPhone",
            funcTitle = "电话音效",
            files = listOf(srcName)
        )
    }
}
