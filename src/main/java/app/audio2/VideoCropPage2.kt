/*
 * Lets the user pick a video through a native FFmpeg module, choose one of five aspect-ratio
 * presets and start a crop, then opens a result page when the crop finishes. Picking and cropping
 * are asynchronous: created() registers one listener, and every module callback goes through
 * onFfmpegEvent. That method updates the observable fields videoPath, videoName, processing and
 * progress, and the reactive UI redraws from them. The ratio panel and the crop button appear only
 * once a video has been picked. While processing is true, clicks on both the pick button and the
 * crop button are ignored.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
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
 * Each entry in ratioPresets is a Pair of (width to height) and a label, because infix `to`
 * associates left: `16 to 9 to "横屏通用"` becomes Pair(Pair(16, 9), "横屏通用"). The tiles below address
 * the entries by index, so reordering or resizing the list also changes which tile shows which
 * preset.
 */
class VideoCropPage2 : BasePager() {

    // 裁剪比例预设
    private val ratioPresets = listOf(
        16 to 9 to "横屏通用",
        9 to 16 to "竖屏短视频",
        1 to 1 to "方形",
        4 to 3 to "传统横屏",
        3 to 4 to "传统竖屏",
    )

    /**
     * Holds the index into ratioPresets of the highlighted tile. The default 0 selects 16:9. Tile
     * clicks set it, the tile colours read it, and startCrop reads it when building the crop
     * request. Picking a new video does not reset it.
     */
    private var selectedIndex by observable(0)
    /**
     * An empty string means no video has been picked yet. Only the "onPicked" event sets this
     * field, and it decides the picker card text, the pick button title and whether the vif block
     * is shown.
     */
    private var videoPath by observable("")
    private var videoName by observable("")
    /**
     * Set to true only in startCrop. It goes back to false on "onDone", "onError" or
     * "onPickCancel", so a crop that never reports back leaves both buttons disabled.
     */
    private var processing by observable(false)
    /**
     * Holds the last percent reported by "onProgress". startCrop resets it to 0 so the button does
     * not show a stale value from the previous run.
     */
    private var progress by observable(0)

    /**
     * The module is acquired on first access. In practice that is created(), which reads it to
     * install the listener before any click can call pickVideo or cropVideo.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }

    override fun body(): ViewContainer<*, *>.() -> Unit {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes the toolbar below the status bar, using the height the pager reports.
                    paddingTop(pagerData.statusBarHeight)
                }

                // Toolbar
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.accent())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    // Back button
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
                            // The safe cast means nothing happens on click if the pager is not a
                            // BasePager.
                            click {
                                (this@event.pager as? BasePager)?.closePage()
                            }
                        }
                    }
                    // Title
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.textPrimary())
                            text("画面裁剪")
                        }
                    }
                }

                // Content area
                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    // Hint card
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
                                text("按比例模板居中裁剪")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("选择目标比例后从画面中心裁剪多余区域；常用于横屏转竖屏、竖屏转方形等平台适配场景。")
                            }
                        }
                    }

                    // Picker card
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

                        Text {
                            attr {
                                fontSize(15f)
                                // The secondary colour and the prompt text mark the empty state;
                                // after a pick, the picked file's name is shown in the primary
                                // colour.
                                color(if (videoPath.isEmpty()) ThemeColors.textSecondary() else ThemeColors.textPrimary())
                                text(if (videoPath.isEmpty()) "点击下方按钮选择视频" else videoName)
                            }
                        }

                        Button {
                            attr {
                                marginTop(16f)
                                padding(10f, 32f, 10f, 32f)
                                borderRadius(20f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f)
                                )
                                titleAttr {
                                    text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
                                    fontSize(14f)
                                    color(ThemeColors.accent())
                                }
                            }
                            event {
                                click {
                                    // The pick result arrives later as "onPicked" or
                                    // "onPickCancel" in onFfmpegEvent, not as a return value.
                                    if (!processing) ffmpegModule.pickVideo()
                                }
                            }
                        }
                    }

                    // The condition is re-evaluated whenever videoPath changes, so the ratio panel
                    // and crop button appear after the first successful pick and stay for later
                    // picks.
                    vif({ videoPath.isNotEmpty() }) {
                        // Ratio selection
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
                                    text("选择目标比例")
                                }
                            }

                            Row {
                                attr {
                                    marginTop(16f)
                                    flexDirectionRow()
                                }
                                // The first row shows presets 0 to 2 and the second row shows
                                // presets 3 and 4. These ranges are hard-coded against the
                                // five-entry list.
                                for (i in 0 until 3) {
                                    View {
                                        attr {
                                            flex(1f)
                                            margin(4f)
                                            padding(top = 12f, bottom = 12f)
                                            borderRadius(12f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (selectedIndex == i) ThemeColors.gradientStart() else ThemeColors.mutedGradient(), 0f),
                                                ColorStop(if (selectedIndex == i) ThemeColors.gradientEnd() else ThemeColors.mutedGradient(), 1f)
                                            )
                                            allCenter()
                                        }
                                        Text {
                                            attr {
                                                fontSize(15f)
                                                fontWeightBold()
                                                color(if (selectedIndex == i) ThemeColors.accent() else ThemeColors.textPrimary())
                                                // For example, preset 1 holds Pair(Pair(9, 16),
                                                // "竖屏短视频"), so this line shows "9:16" and the label
                                                // text shows "竖屏短视频".
                                                text("${ratioPresets[i].first.first}:${ratioPresets[i].first.second}")
                                            }
                                        }
                                        Text {
                                            attr {
                                                marginTop(2f)
                                                fontSize(10f)
                                                color(if (selectedIndex == i) Color(0xCCFFFFFF) else ThemeColors.textSecondary())
                                                text(ratioPresets[i].second)
                                            }
                                        }
                                        event {
                                            // Because every tile's gradient and text colours read
                                            // selectedIndex, this single assignment moves the
                                            // highlight to the clicked tile on the next render.
                                            click { selectedIndex = i }
                                        }
                                    }
                                }
                            }

                            Row {
                                attr {
                                    marginTop(4f)
                                    flexDirectionRow()
                                }
                                // Only two presets fill this row, so the empty flex(1f) view after
                                // the loop takes a third slot. That keeps these tiles the same
                                // width as the three tiles above.
                                for (i in 3 until 5) {
                                    View {
                                        attr {
                                            flex(1f)
                                            margin(4f)
                                            padding(top = 12f, bottom = 12f)
                                            borderRadius(12f)
                                            backgroundLinearGradient(
                                                Direction.TO_BOTTOM_RIGHT,
                                                ColorStop(if (selectedIndex == i) ThemeColors.gradientStart() else ThemeColors.mutedGradient(), 0f),
                                                ColorStop(if (selectedIndex == i) ThemeColors.gradientEnd() else ThemeColors.mutedGradient(), 1f)
                                            )
                                            allCenter()
                                        }
                                        Text {
                                            attr {
                                                fontSize(15f)
                                                fontWeightBold()
                                                color(if (selectedIndex == i) ThemeColors.accent() else ThemeColors.textPrimary())
                                                text("${ratioPresets[i].first.first}:${ratioPresets[i].first.second}")
                                            }
                                        }
                                        Text {
                                            attr {
                                                marginTop(2f)
                                                fontSize(10f)
                                                color(if (selectedIndex == i) Color(0xCCFFFFFF) else ThemeColors.textSecondary())
                                                text(ratioPresets[i].second)
                                            }
                                        }
                                        event { click { selectedIndex = i } }
                                    }
                                }
                                View { attr { flex(1f) } }
                            }
                        }

                        // Crop button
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
                                        ColorStop(ThemeColors.brandStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        // While a crop runs, the title mirrors progress, e.g. a 42
                                        // percent callback shows "处理中 42%"; otherwise it shows the
                                        // start label.
                                        text(if (processing) "处理中 ${progress}%" else "开始裁剪")
                                        fontSize(16f)
                                        color(ThemeColors.accent())
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        // Skipping the click while processing keeps a second
                                        // cropVideo call from starting before the first reports
                                        // "onDone" or "onError".
                                        if (!processing) startCrop()
                                    }
                                }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                // Attaches the shared popup layer to the root view, as the last child so it is
                // built after the page content.
                buildPopup(this@View,this@VideoCropPage2)
            }
        }
    }

    override fun created() {
        super.created()
        // All module callbacks arrive through this one listener, with the six values passed
        // straight to onFfmpegEvent. Events for picking and for cropping share it and are told
        // apart only by type.
        ffmpegModule.setListener { type, percent, path, name, size, kind ->
            onFfmpegEvent(type, percent, path, name, size, kind)
        }
    }

    private fun onFfmpegEvent(
        type: String,
        percent: Int,
        path: String,
        name: String,
        size: Long,
        kind: String
    ) {
        // Each event is forwarded under the "cropVideo" task name before this page handles it,
        // including the pick events. That name matches the one startCrop passes to
        // openTaskProcessing.
        dispatchTaskEvent("cropVideo", type, percent, path, name, size, kind)
        // Types not listed below are only forwarded and otherwise ignored.
        when (type) {
            "onProgress" -> {
                progress = percent
                // Keeps the loading overlay text in step with the button title so both show the
                // same percent.
                setLoadingText("处理中 ${percent}%")
            }
            "onDone" -> {
                // processing is cleared and the loader hidden before the result page opens, so the
                // crop button is active again if the user returns to this page.
                processing = false
                hideLoading()
                val json = JSONObject().apply {
                    put("funcTitle", "画面裁剪")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    // An empty kind from the module falls back to "video", so the result page
                    // always gets a non-empty kind.
                    put("kind", if (kind.isEmpty()) "video" else kind)
                }
                val routerModule = pager.acquireModule<RouterModule>("KRRouterModule")
                // The result page receives the output path, name and size, plus a title saying
                // which tool produced it.
                routerModule.openPage("toolResult", json)
            }
            "onPickCancel" -> {
                // Clears processing even though picking never sets it, so a cancelled pick always
                // leaves the buttons enabled.
                processing = false
            }
            "onPicked" -> {
                // Only this event fills videoPath and videoName; the new values show the ratio
                // panel and replace the picker card text.
                videoPath = path
                videoName = name
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On errors the name argument carries the message to show; when it is empty, the
                // generic "处理失败" text is posted instead.
                postEvent(if (name.isEmpty()) "处理失败" else name)
            }
        }
    }

    /**
     * processing is set before the module is called, so the buttons ignore clicks from this point
     * on. progress is reset so the button starts at 0%, and the loader is shown before callbacks
     * can update its text.
     */
    private fun startCrop() {
        processing = true
        progress = 0
        showLoading("正在处理…")
        // The ratio is read at call time. For example, selectedIndex 4 gives Pair(3, 4), so the
        // module is called as cropVideo(videoPath, 3, 4).
        val ratio = ratioPresets[selectedIndex].first
        ffmpegModule.cropVideo(videoPath, ratio.first, ratio.second)
        // Opens the task entry after the crop has been started, with the same "cropVideo" name
        // that onFfmpegEvent uses when forwarding events and the picked file name as its only
        // item.
        openTaskProcessing("cropVideo", "画面裁剪", listOf(videoName))
    }
}
