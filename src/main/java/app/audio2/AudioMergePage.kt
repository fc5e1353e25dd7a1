/*
 * Collects audio clips into an ordered list, hands their paths to the native media module to
 * merge, and reacts to the events the module reports back. created() registers onMediaEvent as the
 * module's listener. The add button asks the module to pick audio, and each "onAudioPicked" event
 * appends an item. startMerge then sends the paths in list order, and "onProgress", "onDone" and
 * "onError" update the reactive fields that body() reads, with "onDone" opening the result page.
 * The processing flag is shared state that gates the add, delete and start buttons, so the list
 * stays fixed while a merge runs.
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
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 音频合并页：多段音频按列表顺序合并为单个 MP3；媒体选取与合并经 NativeMediaModule。
 */
class AudioMergePage : BasePager() {

    /**
     * List order is merge order: picks append to the end, delete removes an entry, and each change
     * replaces the contents through diffUpdate so the rows re-render.
     */
    private val items by observableList<AudioMergeItem>(ObservableThreadSafetyMode.NONE)
    /**
     * Set to true in startMerge and cleared by "onDone", "onError" or "onPickCancel"; while true,
     * the add, delete and start clicks are ignored.
     */
    private var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Holds the last percentage from "onProgress", shown on the start button, and is reset to 0 at
     * each startMerge.
     */
    private var progress by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Lazy, so the module is first acquired in created() when the listener is registered.
     */
    private val mediaModule by lazy { pager.acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Must run before any pick or merge, otherwise the module's results never reach this page.
        mediaModule.setListener(::onMediaEvent)
    }

    private fun onMediaEvent(
        event: String,
        progressVal: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Every event, including picks and cancels, is forwarded to dispatchTaskEvent under the
        // "audioMerge" key before this page handles it.
        dispatchTaskEvent("audioMerge", event, progressVal, path, name, size, kind)
        when (event) {
            "onProgress" -> {
                // For example, progressVal 40 makes both the loading text and the start button
                // read "处理中 40%".
                progress = progressVal
                setLoadingText("处理中 $progressVal%")
            }
            "onDone" -> {
                // processing is cleared before navigating, so the buttons work again if the user
                // comes back to this page.
                processing = false
                hideLoading()
                // The event's name, path, size and kind, together with a fixed title, become the
                // parameters of the "toolResult" page.
                val params = JSONObject().apply {
                    put("funcTitle", "音频合并")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                }
                (pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)).openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // For this event the name argument carries the message; when it is empty, a
                // generic failure text is posted instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onAudioPicked" -> {
                // 追加到列表末尾，保留添加顺序
                items.diffUpdate(items + AudioMergeItem(path = path, name = name))
            }
            "onPickCancel" -> { processing = false }
        }
    }

    private fun startMerge() {
        // processing is raised before the native call, so the buttons are gated at once.
        processing = true
        progress = 0
        showLoading("正在处理…")
        // Paths go in list order; the start button only appears with two or more items, so at
        // least two paths are sent.
        mediaModule.mergeAudios(items.map { it.path })
        // Names are passed in the same order as the paths sent to mergeAudios.
        openTaskProcessing("audioMerge", "音频合并", items.map { it.name })
    }

    override fun body(): ViewBuilder {
        // The page is kept in ctx because inside the builder lambdas `this` refers to the view
        // being built.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Padding by the status bar height keeps the title bar below the system status
                    // bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                // 标题栏
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        // If the pager is not a BasePager, the safe cast yields null and the click
                        // does nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("音频合并") } }
                }

                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    // 说明横幅
                    View {
                        attr {
                            margin(16f); marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text { attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("多段音频按顺序合并") } }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f)
                                color(Color(0xFFB0BEC5)); text("至少添加 2 个音频，按列表顺序合并为单个 MP3；MP3 / M4A / AAC / WAV 等格式均可混拼。")
                            }
                        }
                    }

                    // 待合并音频列表
                    View {
                        attr {
                            margin(16f); marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        // items.size is read inside attr, so the count updates whenever the list
                        // changes.
                        Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary()); text("待合并音频（${items.size}）") } }
                        // The placeholder shows only while the list is empty; the rows below take
                        // its place once items exist.
                        vif({ items.isEmpty() }) {
                            View {
                                attr { marginTop(16f); allCenter() }
                                Text { attr { fontSize(13f); color(ThemeColors.textSecondary()); text("点击下方按钮添加音频") } }
                            }
                        }
                        // Each row captures its own item, which the delete button uses.
                        vforIndex({ items }) { item, _, _ ->
                            Row {
                                attr {
                                    marginTop(12f)
                                    padding(12f)
                                    borderRadius(12f)
                                    backgroundColor(ThemeColors.itemBackground())
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                Text { attr { fontSize(15f); color(ThemeColors.accent()); text("♪") } }
                                Text {
                                    attr { marginLeft(8f); flex(1f); fontSize(14f); color(ThemeColors.textPrimary()); lines(1); text(item.name) }
                                }
                                Button {
                                    attr {
                                        marginLeft(8f)
                                        padding(6f, 14f, 6f, 14f)
                                        borderRadius(14f)
                                        backgroundColor(Color(0xFFFFECE8))
                                        titleAttr { text("删除"); fontSize(12f); color(Color(0xFFE64545)) }
                                    }
                                    event {
                                        click {
                                            // 处理中不允许修改列表
                                            if (!processing) {
                                                // Minus builds a new list without the first element
                                                // equal to item, and diffUpdate applies it.
                                                items.diffUpdate(items - item)
                                            }
                                        }
                                    }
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
                                    ColorStop(ThemeColors.accentLight(), 0f),
                                    ColorStop(ThemeColors.accentDark(), 1f),
                                )
                                titleAttr { text("添加音频"); fontSize(14f); color(ThemeColors.surface()) }
                            }
                            // Picking leaves processing false; the chosen file arrives later as
                            // "onAudioPicked".
                            event { click { if (!processing) mediaModule.pickAudio() } }
                        }
                    }

                    // 开始合并
                    vif({ items.size >= 2 }) {
                        // Only shown with at least two items, the same minimum the banner text
                        // states.
                        View {
                            attr { margin(16f); marginTop(0f) }
                            Button {
                                attr {
                                    flex(1f); height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        direction = Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.accent(), 0f),
                                        ColorStop(ThemeColors.accentDark(), 1f),
                                    )
                                    titleAttr {
                                        // The label reads processing and progress, so it switches
                                        // to the percentage during a merge and back afterwards.
                                        text(if (processing) "处理中 $progress%" else "开始合并")
                                        fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                    }
                                }
                                // Clicks are ignored while processing, so a second merge cannot
                                // start on top of a running one.
                                event { click { if (!processing) ctx.startMerge() } }
                            }
                        }
                    }
                    View { attr { height(16f) } }
                }
                buildPopup(ctx)
            }
        }
    }
}
