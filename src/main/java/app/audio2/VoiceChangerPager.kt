/*
 * Builds a voice-changer screen that lets the user pick an audio file through a native media
 * module, choose one of six voice presets, and start a conversion whose progress and result come
 * back as listener events. created() registers a listener that routes each event through the
 * companion's dispatchMediaEvent into onMediaEvent, which updates the observable fields, the
 * loading text or the result navigation. startConversion sets the shared processing flag, shows
 * loading and asks the module to change the voice with the preset's key. The companion's buildBody
 * reads the observable fields inside lambdas, so the choice row, preset card and start button
 * follow srcPath, presetIndex and processing as they change.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.audio2.VoiceEffectOptions.voiceEffects
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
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
 * Holds the picked file and the chosen preset as observable state, so the UI built in buildBody
 * reacts when a media event or a tap changes them.
 */
internal class VoiceChangerPager : BasePager() {

    /**
     * Empty means no audio picked yet; a non-empty value marks the choice row as selected and
     * makes the vif show the preset card and start button.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Index into voiceEffects; the chips set it to 0 through 5, and startConversion passes
     * voiceEffects[presetIndex].first to changeVoice.
     */
    internal var presetIndex by observable(0)
    /**
     * True from startConversion until an onDone or onError event arrives; while set, taps on the
     * audio row and the start button are ignored and the button title changes.
     */
    internal var processing by observable(false)

    /**
     * Acquired on first access, which is the setListener call in created().
     */
    private val mediaModule by lazy { createMediaModule(this) }

    override fun body(): ViewContainer<*, *>.() -> Unit {
        // Captures the page because inside the returned lambda this is the ViewContainer receiver,
        // not the pager.
        val cp = this
        return { buildBody(cp, this) }
    }

    override fun created() {
        super.created()
        // Registered in created() so that events triggered later by pickAudio and changeVoice
        // reach onMediaEvent.
        mediaModule.setListener { event, progress, path, name, size, kind ->
            dispatchMediaEvent(this, event, progress, path, name, size, kind)
        }
    }

    // Callback from the native media module: picking, progress, result and errors.
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        // Every event, including ones not matched below, is first forwarded under the
        // "voiceChange" key, the same key openTaskProcessing uses.
        dispatchTaskEvent("voiceChange", event, progress, path, name, size, kind)
        when (event) {
            "onAudioPicked" -> {
                // A picked file makes srcPath non-empty, which reveals the preset card and start
                // button.
                srcPath = path
                srcName = name
            }
            "onProgress" -> {
                // Appends the percentage to the loading text, so a progress of 42 shows the prefix
                // followed by "42%".
                setLoadingText("处理中 " + progress + "%")
            }
            "onDone" -> {
                // Clears the flag and the loading overlay before leaving, then sends the output's
                // name, path, size and kind to the "toolResult" page.
                processing = false
                hideLoading()
                val result = JSONObject()
                // Uses the same title string as the header Text.
                result.put("funcTitle", "变声器")
                result.put("name", name)
                result.put("path", path)
                result.put("size", size)
                result.put("kind", kind)
                (pager.acquireModule<RouterModule>("KRRouterModule")).openPage("toolResult", result)
            }
            "onError" -> {
                // On failure the name argument is used as the message; when it is empty a default
                // failure text is posted instead.
                processing = false
                hideLoading()
                postEvent(if (name.isEmpty()) "处理失败" else name)
            }
        }
    }

    /**
     * Has no guard of its own: both callers check processing first, and the only button that calls
     * it exists only once srcPath is non-empty.
     */
    private fun startConversion() {
        // Set before the native call so the button title and the pick guard switch to the busy
        // state at once.
        processing = true
        showLoading("正在处理…")
        mediaModule.changeVoice(srcPath, voiceEffects[presetIndex].first)
        // Opened after changeVoice is requested, under the same "voiceChange" key that
        // onMediaEvent passes to dispatchTaskEvent.
        openTaskProcessing("voiceChange", "变声器")
    }

    companion object {
        private fun dispatchMediaEvent(cp: VoiceChangerPager, event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
            // Forwards all six arguments unchanged to the private event handler.
            cp.onMediaEvent(event, progress, path, name, size, kind)
        }

        fun createMediaModule(cp: VoiceChangerPager): app.media2.NativeMediaModule {
            // Looks the module up on the pager by the registered name "NativeMediaModule".
            return cp.pager.acquireModule<app.media2.NativeMediaModule>("NativeMediaModule")
        }

        /**
         * Lays out, top to bottom, a header with back button and title, a scroller with the banner
         * card, audio row, conditional preset card and start button, and finally the popup built
         * by buildPopup.
         */
        fun buildBody(cp: VoiceChangerPager, container: ViewContainer<*, *>) {
            container.View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes the header below the status bar by its reported height.
                    paddingTop(cp.pagerData.statusBarHeight)
                }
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
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(ThemeColors.textPrimary())
                            }
                        }
                        // Closes the page only when the pager is a BasePager; otherwise the safe
                        // cast yields null and the tap does nothing.
                        event {
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("变声器")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View {
                        attr {
                            height(16f)
                        }
                    }

                    // Static banner card whose text needs no state; the gradient runs from the
                    // top-left to the bottom-right corner.
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.surface())
                                fontWeightBold()
                                // The count in this heading matches the six chips rendered below.
                                text("6 种音色一键变声")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("花栗鼠 / 可爱 / 大叔 / 怪兽 / 机器人 / 水下，选好音色即可变声，适合配音整活。")
                            }
                        }
                    }

                    // Passes the name, the selected test and the tap handler as lambdas so the row
                    // re-reads the observable fields instead of fixed values.
                    renderChoiceRow(
                        cp,
                        "音频",
                        { cp.srcName },
                        { cp.srcPath.isNotEmpty() },
                        {
                            // Ignores taps while a conversion runs, so the source cannot change
                            // mid-task.
                            if (!cp.processing) {
                                cp.mediaModule.pickAudio()
                            }
                        }
                    )

                    // Until an audio file is picked, neither the preset card nor the start button
                    // exists.
                    vif({ cp.srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("音色")
                                }
                            }
                            // Two rows of three chips cover indices 0 to 2 and 3 to 5; each chip
                            // is selected when presetIndex equals its index and sets presetIndex
                            // to it on tap.
                            Row {
                                attr {
                                    flexDirectionRow()
                                }
                                renderChip(
                                    cp,
                                    voiceEffects[0].second,
                                    { cp.presetIndex == 0 }
                                ) { cp.presetIndex = 0 }
                                renderChip(
                                    cp,
                                    voiceEffects[1].second,
                                    { cp.presetIndex == 1 }
                                ) { cp.presetIndex = 1 }
                                renderChip(
                                    cp,
                                    voiceEffects[2].second,
                                    { cp.presetIndex == 2 }
                                ) { cp.presetIndex = 2 }
                            }
                            Row {
                                attr {
                                    flexDirectionRow()
                                }
                                renderChip(
                                    cp,
                                    voiceEffects[3].second,
                                    { cp.presetIndex == 3 }
                                ) { cp.presetIndex = 3 }
                                renderChip(
                                    cp,
                                    voiceEffects[4].second,
                                    { cp.presetIndex == 4 }
                                ) { cp.presetIndex = 4 }
                                renderChip(
                                    cp,
                                    voiceEffects[5].second,
                                    { cp.presetIndex == 5 }
                                ) { cp.presetIndex = 5 }
                            }
                        }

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
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        // Reads processing reactively, so the title switches as
                                        // soon as startConversion sets the flag and switches back
                                        // on onDone or onError.
                                        text(if (cp.processing) "处理中…" else "开始变声")
                                        fontSize(16f)
                                        color(ThemeColors.surface())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Blocks a second conversion while one is still running.
                                        if (!cp.processing) {
                                            cp.startConversion()
                                        }
                                    }
                                }
                            }
                        }
                    }

                    View {
                        attr {
                            height(16f)
                        }
                    }
                }

                // Added as the last child of the root view, after the scroller.
                buildPopup(cp)
            }
        }
    }
}
