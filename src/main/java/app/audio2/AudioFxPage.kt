/*
 * Lets the user pick an audio file, choose one of five modulation effects and send the job to the
 * native media module, then opens a result page when the job finishes. created() registers
 * onMediaEvent as the native listener. A pick request leads to an "onAudioPicked" event, which
 * fills srcPath and srcName and reveals the effect panel. The chips change presetIndex, and
 * startProcessing sends the matching effect id. Later "onProgress", "onDone" and "onError" events
 * update the loading text and clear processing. All fields are observable, so changing them
 * rebuilds the views that read them.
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
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

/**
 * 音频特效器：合唱变厚实、镶边带金属感、移相嗖嗖穿气、颤音抖动、跳动忽强忽弱。
 *
 * 功能：
 * - 选择音频文件
 * - 选择五种音频特效之一（合唱、镶边、移相、颤音、跳动）
 * - 提交处理
 * - 完成后打开结果页
 */
internal class AudioFxPage : BasePager() {
    /**
     * Stays empty until an "onAudioPicked" event sets it; hasSrcPath and hasSrcPathCond treat a
     * non-empty value as "file chosen", which shows the effect panel and the choice row's selected
     * state.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    private var srcName by observable(ObservableThreadSafetyMode.NONE, String())
    /**
     * Only the select functions set this, always to a value from 0 to 4; startProcessing indexes
     * ModulationEffectOptions.effects with it without a bounds check.
     */
    internal var presetIndex by observable(ObservableThreadSafetyMode.NONE, 0) // ModulationEffectOptions.effects 中的序号
    /**
     * Set to true in startProcessing and back to false only on "onDone" or "onError"; while it is
     * true, both picking and submitting are ignored.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

    /**
     * Lazy, so the module is first acquired in created() when the listener is registered.
     */
    private val audioModule: NativeMediaModule by lazy {
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground)
                    // Top padding equals the status bar height so the title bar starts below it.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row { buildTitleBar(ctx) }
                Scroller { buildScroller(ctx) }
                buildPopup(ctx)
            }
        }
    }

    override fun created() {
        // The listener is set after the base setup and stays in place for the page's life, so
        // every native event from this module reaches onMediaEvent.
        super.created()
        // 设置原生事件监听器
        audioModule.setListener(::onMediaEvent)
    }

    /** 处理原生事件 */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event, including ones the when below ignores such as "onPickCancel", is first
        // forwarded under the "audioFx" tag used by openTaskProcessing.
        dispatchTaskEvent("audioFx", event, progress, path, name, size, kind)

        when (event) {
            "onAudioPicked" -> {
                // Path and name are stored together; the non-empty path makes vif build the effect
                // panel.
                srcPath = path
                srcName = name
            }
            "onPickCancel" -> {
                // 用户取消了文件选择
            }
            "onProgress" -> {
                // Shows the raw progress value as a percentage, e.g. 42 becomes "处理中 42%".
                setLoadingText("处理中 $progress%")
            }
            "onDone" -> {
                // Cleared before navigating, so the button accepts a new run when the user comes
                // back.
                processing = false
                hideLoading()

                // 任务完成，跳转到结果页面
                val params = JSONObject()
                // The output file's name, path, size and kind come straight from the "onDone"
                // event arguments.
                params.put("funcTitle", "音频特效器")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the name argument carries the message; if it is empty, a default
                // failure text is shown instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    /** 标题栏 */
    private fun RowView.buildTitleBar(ctx: AudioFxPage) {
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
                // The safe cast means nothing happens if the pager is not a BasePager.
                click {
                    (getPager() as? BasePager)?.closePage()
                }
            }
        }
        Text {
            attr {
                fontSize(17f)
                fontWeightBold()
                color(ThemeColors.textPrimary)
                text("音频特效器")
            }
        }
    }

    /** 滚动内容区 */
    private fun ScrollerView.buildScroller(ctx: AudioFxPage) {
        attr { flex(1f) }

        // 顶部留白
        View {
            attr { height(16f) }
        }
        sourceInfoSection()

        // 音频选择
        audioButton(ctx)

        // 特效选择与提交
        vif({ ctx.hasSrcPathCond() }) {
            // Built only while srcPath is non-empty, and the condition is re-checked when srcPath
            // changes.
            buildContentPanel(ctx)
        }

        // 底部留白
        View {
            attr { height(16f) }
        }
    }

    /** 音频选择行 */
    private fun ViewContainer<*, *>.audioButton(ctx: AudioFxPage) {
        // Lambdas rather than values are passed, so the row reads the current srcName and srcPath;
        // a tap goes through pickSourceAudio and its processing guard.
        ChoiceRow.renderChoiceRow(this, ctx, "音频", { ctx.readSrcName() }, { ctx.hasSrcPath() }, { ctx.pickSourceAudio() })
    }

    /** 特效面板与提交按钮 */
    private fun ConditionView.buildContentPanel(ctx: AudioFxPage) {
        // 特效面板
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundColor(ThemeColors.surface)
                boxShadow(ThemeColors.cardShadow)
            }
            Text {
                attr {
                    fontSize(15f)
                    fontWeightBold()
                    color(ThemeColors.textPrimary)
                    text("选择特效")
                }
            }

            // 第一行：三种特效
            Row {
                attr { flexDirectionRow() }
                // Chip positions map one to one to indices 0 to 4, so effects must hold at least
                // five pairs; each chip's label is the pair's second element.
                renderChip(this@AudioFxPage, ModulationEffectOptions.effects[0].second, { isFirstPreset() }) { selectFirstPreset() }
                renderChip(this@AudioFxPage, ModulationEffectOptions.effects[1].second, { isSecondPreset() }) { selectSecondPreset() }
                renderChip(this@AudioFxPage, ModulationEffectOptions.effects[2].second, { isThirdPreset() }) { selectThirdPreset() }
            }

            // 第二行：两种特效
            Row {
                attr { flexDirectionRow() }
                renderChip(this@AudioFxPage, ModulationEffectOptions.effects[3].second, { isFourthPreset() }) { selectFourthPreset() }
                renderChip(this@AudioFxPage, ModulationEffectOptions.effects[4].second, { isFifthPreset() }) { selectFifthPreset() }
            }
        }

        // 提交按钮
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
                        Direction.TO_BOTTOM,
                        ColorStop(ThemeColors.primaryGradientStart, 0f),
                        ColorStop(ThemeColors.primaryGradientEnd, 1f),
                    )
                    titleAttr {
                        // Reads ctx.processing, so the label switches to "处理中…" for the length of
                        // a job.
                        text(if (ctx.processing) "处理中…" else "开始处理")
                        fontSize(16f)
                        color(ThemeColors.surface)
                        fontWeightBold()
                    }
                }
                event {
                    click {
                        // Stops a second submission while a job is still running.
                        if (!ctx.processing) {
                            ctx.startProcessing()
                        }
                    }
                }
            }
        }
    }

    /**
     * Each select function sets the index of its chip position, and the matching is function
     * compares that same index, so exactly one chip counts as selected at a time.
     */
    private fun selectFirstPreset() {
        presetIndex = 0
    }

    private fun selectSecondPreset() {
        presetIndex = 1
    }

    private fun selectThirdPreset() {
        presetIndex = 2
    }

    private fun selectFourthPreset() {
        presetIndex = 3
    }

    private fun selectFifthPreset() {
        presetIndex = 4
    }

    private fun isFirstPreset(): Boolean {
        return presetIndex == 0
    }

    private fun isSecondPreset(): Boolean {
        return presetIndex == 1
    }

    private fun isThirdPreset(): Boolean {
        return presetIndex == 2
    }

    private fun isFourthPreset(): Boolean {
        return presetIndex == 3
    }

    private fun isFifthPreset(): Boolean {
        return presetIndex == 4
    }

    /** 特效说明卡片 */
    private fun ViewContainer<*, *>.sourceInfoSection() {
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM_RIGHT,
                    ColorStop(Color(0xFF2A3140), 0f),
                    ColorStop(Color(0xFF3C465A), 1f),
                )
                boxShadow(ThemeColors.cardShadow)
            }
            Text {
                attr {
                    fontSize(16f)
                    color(ThemeColors.surface)
                    fontWeightBold()
                    text("五种氛围特效一键加")
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(0xFFB0BEC5))
                    text("合唱变厚实、镶边带金属感、移相嗖嗖穿气、颤音抖动、跳动忽强忽弱；不确定就先试「合唱」。")
                }
            }
        }
    }

    /** 选择音频文件，处理中不响应 */
    private fun pickSourceAudio() {
        // Ignored during processing so the source cannot change under a running job.
        if (!processing) {
            audioModule.pickAudio()
        }
    }

    /**
     * Same check as hasSrcPath; this one drives the vif panel and the other drives the choice row.
     */
    private fun hasSrcPathCond(): Boolean = srcPath.isNotEmpty()

    private fun readSrcName(): String = srcName

    private fun hasSrcPath(): Boolean = srcPath.isNotEmpty()

    /** 开始处理 */
    private fun startProcessing() {
        // Set before the native call so clicks that arrive during submission are ignored.
        processing = true
        showLoading("正在处理…")

        // The effect id is the first element of the selected pair; e.g. presetIndex 2 sends
        // effects[2].first.
        val presetId = ModulationEffectOptions.effects[presetIndex].first
        audioModule.fxAudio(srcPath, presetId)
        // Uses the same "audioFx" tag that onMediaEvent passes to dispatchTaskEvent, and the
        // source name as the task's only item.
        openTaskProcessing("audioFx", "音频特效器", listOf(srcName))
    }

    companion object
}
