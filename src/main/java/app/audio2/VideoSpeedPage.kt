/*
 * Runs a video speed-change tool screen on top of a native FFmpeg module. The user picks a video,
 * chooses one of eight speeds from a grid and starts the job. The module answers through the
 * listener set in created(). Each answer goes to onFfmpegEvent, which updates the observable
 * fields, the loading overlay and the task record, and on success opens a result page. videoPath
 * decides whether the speed grid and start button are shown, processing blocks a second start
 * while a job runs, and selectedIndex indexes both speed lists.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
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
 * Every field that drives the UI is declared with observable, so the vif conditions and attr
 * blocks that read it are evaluated again when it changes.
 */
class VideoSpeedPage : BasePager() {
    companion object {
    }
    /**
     * speedOptions and speedLabels are parallel lists: entry i of one must describe entry i of the
     * other, because the grid shows speedLabels[idx] but startSpeedChange sends speedOptions[idx].
     * Eight entries exactly fill the two-by-four grid.
     */
    val speedOptions = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)
    val speedLabels = listOf("0.25x", "0.5x", "0.75x", "1.0x", "1.25x", "1.5x", "1.75x", "2.0x")

    /**
     * Only a grid click writes this field, and it always writes an idx the grid showed, so it
     * stays within 0..7 and indexing speedOptions with it stays in range.
     */
    var selectedIndex: Int by observable(3) // 默认 1.0x = index 3
    /**
     * An empty string means no video has been picked yet. onPicked fills it, and it then shows the
     * speed grid and start button and changes the pick button's title.
     */
    var videoPath: String by observable("")
    var videoName: String by observable("")
    /**
     * Set in startSpeedChange and cleared by onDone, onError or onPickCancel. While it is true the
     * start button ignores clicks and shows progress instead of its normal title.
     */
    var processing: Boolean by observable(false)
    /**
     * Reset to 0 at each start and updated by onProgress. It is only visible in the button label
     * while processing is true.
     */
    var progress: Int by observable(0)

    /**
     * Created lazily on first use, which is the setListener call in created(), so the listener is
     * in place before pickVideo or speedVideo can be called.
     */
    private val ffmpegModule: FFmpegModule by lazy {
        pager.acquireModule<FFmpegModule>("NativeFFmpegModule")
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Top padding of the status bar height keeps the header row below the system
                    // status bar.
                    paddingTop(pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.accent())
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
                        event {
                            // The safe cast means this click does nothing if the hosting pager is
                            // not a BasePager.
                            click {
                                (this.pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("视频变速")
                        }
                    }
                }
                // The scroller takes all the height left under the 52-point header and holds the
                // info card, the pick card, the speed grid and the start button.
                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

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
                                color(ThemeColors.accent())
                                fontWeightBold()
                                text("音画同步变速")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("支持 0.25x ~ 2.0x 倍速调整，视频与音频将同步变速，保持音画一致。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(24f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.accent())
                            boxShadow(ThemeColors.cardShadow())
                            allCenter()
                        }
                        // This vif and the one below test opposite conditions, so the card shows
                        // either the placeholder hint or the picked file's name, never both.
                        vif({ videoPath.isEmpty() }) {
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textSecondary())
                                    text("点击下方按钮选择视频")
                                }
                            }
                        }
                        vif({ videoPath.isNotEmpty() }) {
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textPrimary())
                                    text(videoName)
                                }
                            }
                        }
                        Button {
                            attr {
                                marginTop(16f)
                                padding(10f, 32f, 10f, 32f)
                                borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.selectedStart(), 0f),
                                    ColorStop(ThemeColors.selectedEnd(), 1f)
                                )
                                titleAttr {
                                    // Read inside attr, so the title switches to the re-pick text
                                    // as soon as onPicked sets videoPath.
                                    text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.accent())
                                }
                            }
                            // The result arrives later through the listener as onPicked or
                            // onPickCancel, not as a return value.
                            event { click { ffmpegModule.pickVideo() } }
                        }
                    }

                    // The speed grid exists only after a video has been picked, so a speed cannot
                    // be chosen with nothing to apply it to.
                    vif({ videoPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(24f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.accent())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.textPrimary())
                                    text("选择速度")
                                }
                            }

                            // Two rows of four speed options each
                            for (row in 0 until 2) {
                                Row {
                                    attr {
                                        marginTop(if (row == 0) 16f else 12f)
                                        flexDirectionRow()
                                    }
                                    for (col in 0 until 4) {
                                        // Maps a grid cell to a list position, for example row 1,
                                        // col 2 gives 1*4+2 = 6, which is 1.75f and the label
                                        // 1.75x. The size check skips cells past the end if the
                                        // lists hold fewer than eight entries.
                                        val idx = row * 4 + col
                                        if (idx < speedOptions.size) {
                                            View {
                                                attr {
                                                    // Comparing with selectedIndex inside attr makes the
                                                    // highlight gradient follow the selection. Exactly
                                                    // one cell matches, because idx values are unique.
                                                    val selected = selectedIndex == idx
                                                    flex(1f)
                                                    margin(4f)
                                                    padding(top = 12f, bottom = 12f)
                                                    borderRadius(12f)
                                                    backgroundLinearGradient(
                                                        Direction.TO_BOTTOM_RIGHT,
                                                        ColorStop(if (selected) ThemeColors.selectedStart() else ThemeColors.unselected(), 0f),
                                                        ColorStop(if (selected) ThemeColors.selectedEnd() else ThemeColors.unselected(), 1f)
                                                    )
                                                    allCenter()
                                                }
                                                Text {
                                                    attr {
                                                        fontSize(14f)
                                                        fontWeightBold()
                                                        color(if (selectedIndex == idx) ThemeColors.accent() else ThemeColors.textPrimary())
                                                        text(speedLabels[idx])
                                                    }
                                                }
                                                // Each cell captures its own idx, so clicking a cell
                                                // selects it. The choice is kept when a different
                                                // video is picked.
                                                event { click { selectedIndex = idx } }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    vif({ videoPath.isNotEmpty() }) {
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
                                        ColorStop(ThemeColors.verticalStart(), 0f),
                                        ColorStop(ThemeColors.selectedEnd(), 1f)
                                    )
                                    titleAttr {
                                        // With processing true and progress at 40, the label reads
                                        // 处理中 40%. It shows the same figure as the overlay text
                                        // set in onProgress.
                                        text(if (processing) "处理中 ${progress}%" else "开始变速")
                                        fontSize(16f)
                                        color(ThemeColors.accent())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Clicks during a running job are dropped, so speedVideo
                                        // cannot be started twice at once.
                                        if (!processing) {
                                            startSpeedChange()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Attaches the shared popup layer as the last child of the root view, after the
                // header and scroller.
                buildPopup(this, this@VideoSpeedPage)
            }
        }
    }

    /**
     * The listener is registered once per page, here, and sends every native callback, with all
     * six arguments, to onFfmpegEvent.
     */
    override fun created() {
        super.created()
        ffmpegModule.setListener { event, percent, path, name, size, kind ->
            onFfmpegEvent(event, percent, path, name, size, kind)
        }
    }

    private fun onFfmpegEvent(event: String, percent: Int, path: String, name: String, size: Long, kind: String) {
        // Every event is first reported under the task key "videoSpeed", matching the key given to
        // openTaskProcessing, before this page reacts to it. Event names not listed below are only
        // reported.
        dispatchTaskEvent("videoSpeed", event, percent, path, name, size, kind)
        when (event) {
            "onPicked" -> {
                // Only path and name are used here. A new pick replaces the previous video but
                // leaves the selected speed unchanged.
                videoPath = path
                videoName = name
            }
            "onPickCancel" -> {
                // Clears the flag so the start button accepts clicks again.
                processing = false
            }
            "onProgress" -> {
                // Progress updates the loading overlay text and the button label.
                progress = percent
                setLoadingText("处理中 ${percent}%")
            }
            "onDone" -> {
                // The flag is cleared and the overlay hidden before navigating, so the page is
                // ready for another run when the user returns from the result page.
                processing = false
                hideLoading()
                // name, path, size and kind come straight from the onDone event, and funcTitle
                // labels the tool. They are passed to the router page named toolResult.
                val params = JSONObject()
                params.put("funcTitle", "视频变速")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // For errors the name argument carries the message. An empty name falls back to
                // the generic failure text.
                postEvent(if (name.isEmpty()) "处理失败" else name)
            }
        }
    }

    /**
     * processing and progress are set before the native call, so the button label starts at 0%
     * even if the first onProgress arrives later. The speed comes from the current selection:
     * index 5, for example, sends 1.5f along with videoPath. openTaskProcessing then records the
     * task under the same "videoSpeed" key that onFfmpegEvent reports to.
     */
    private fun startSpeedChange() {
        processing = true
        progress = 0
        showLoading("正在处理…")
        val speed = speedOptions[selectedIndex]
        ffmpegModule.speedVideo(videoPath, speed)
        openTaskProcessing("videoSpeed", "视频变速")
    }
}
