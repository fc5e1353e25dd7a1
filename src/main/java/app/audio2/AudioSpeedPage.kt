/*
 * Lets the user pick an audio file, choose one of five playback speeds and hand the file to a
 * native media module for speed change, then opens a result page when the module reports it is
 * done. In created() the page registers onMediaEvent as the module's listener, so pick, progress,
 * done and error events all come back through that method, which updates the observable state the
 * body reads. The processing flag is set by startProcessing and cleared only on a done or error
 * event. While it is set, the pick row and the start button ignore clicks.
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

class AudioSpeedPage : BasePager() {

    /**
     * Empty until an "onAudioPicked" event arrives. The speed panel and start button are built
     * only while it is non-empty, so startProcessing is never reached with an empty path.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Index used both to look up SpeedOptions.speeds and to highlight one of the five chips. The
     * default of 2 selects the chip labelled 1.25x.
     */
    internal var speedIndex by observable(2)
    internal var processing by observable(false)

    /**
     * Acquired lazily on first use, which is the listener registration in created().
     */
    private val nativeModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        nativeModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Each event goes to the task tracker before the page handles it, including event names
        // the when below does not match.
        dispatchTaskEvent("audioSpeed", event, progress, path, name, size, kind)
        // On "onError" the name argument carries the message to show. A cancelled pick leaves
        // any earlier selection in place.
        when (event) {
            "onAudioPicked" -> { srcPath = path; srcName = name }
            "onPickCancel" -> Unit
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Clearing processing re-enables the pick row and the start button, and switches
                // the button title back to its idle text.
                processing = false
                hideLoading()
                // Payload for the toolResult page. The name, path, size and kind values come
                // straight from the done event's arguments.
                val p = JSONObject()
                p.put("funcTitle", "音频变速"); p.put("name", name); p.put("path", path)
                p.put("size", size); p.put("kind", kind)
                (pager.acquireModule<RouterModule>("KRRouterModule")).openPage("toolResult", p)
            }
            "onError" -> {
                processing = false; hideLoading()
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    private fun startProcessing() {
        // Set before the native call so that a second tap during the same job is rejected by the
        // guard in the click handler.
        processing = true
        // This initial loading text is replaced by each onProgress event with the current
        // percentage.
        showLoading("正在处理…")
        nativeModule.speedAudio(srcPath, SpeedOptions.speeds[speedIndex])
        // Registers the task with srcName as its only entry, after the native job has already been
        // started.
        openTaskProcessing("audioSpeed", "音频变速", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.bg()); paddingTop(pagerData.statusBarHeight) }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.card()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f); allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textDark()) }
                        }
                        // Closes through the pager the click event belongs to
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textDark()); text("音频变速") } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    // 说明卡
                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f), ColorStop(Color(0xFF3C465A), 1f))
                            boxShadow(ThemeColors.softShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.card()); fontWeightBold(); text("倍速播放，音调不变") } }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f); color(Color(0xFFB0BEC5))
                                text("0.5x ~ 2.0x 倍速调整，只改快慢不变调，听书学习都能用。")
                            }
                        }
                    }
                    // 音频选择
                    renderChoiceRow(this@AudioSpeedPage, "音频", { srcName }, { srcPath.isNotEmpty() }, { if (!processing) nativeModule.pickAudio() })
                    // 选择好后的倍速面板 + 操作
                    vif({ srcPath.isNotEmpty() }) {
                        // 倍速面板
                        View {
                            attr {
                                margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                                backgroundColor(ThemeColors.card())
                                boxShadow(ThemeColors.softShadow())
                            }
                            Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textDark()); text("倍速") } }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip compares speedIndex against its own fixed index, so
                                // exactly one chip is highlighted. Tapping a chip reassigns the
                                // index, and the other chips re-evaluate reactively.
                                renderChip(this@AudioSpeedPage, "0.5x", { speedIndex == 0 }) { speedIndex = 0 }
                                renderChip(this@AudioSpeedPage, "0.75x", { speedIndex == 1 }) { speedIndex = 1 }
                                renderChip(this@AudioSpeedPage, "1.25x", { speedIndex == 2 }) { speedIndex = 2 }
                                renderChip(this@AudioSpeedPage, "1.5x", { speedIndex == 3 }) { speedIndex = 3 }
                                renderChip(this@AudioSpeedPage, "2.0x", { speedIndex == 4 }) { speedIndex = 4 }
                            }
                        }
                        // 操作区
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.eggYellow(), 0f), ColorStop(ThemeColors.peachYellow(), 1f))
                                    titleAttr {
                                        // Reads processing reactively. The label changes when
                                        // startProcessing sets the flag and again when a done or
                                        // error event clears it.
                                        text(if (processing) "处理中…" else "开始变速")
                                        fontSize(16f); color(ThemeColors.card()); fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Along with the guard in the pick callback, this check
                                        // keeps a new job or a new pick from starting while one is
                                        // running.
                                        if (!processing) startProcessing()
                                    }
                                }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }
                // The popup is added as the last child of the root view, after the header row and
                // the scroller.
                buildPopup(this@AudioSpeedPage)
            }
        }
    }

    companion object
}
