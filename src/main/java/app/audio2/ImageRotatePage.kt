/*
 * Lets the user pick a file, check that it is an image, choose one of five transform chips and
 * send the image to the native media module for processing, then open a result page. The reactive
 * fields srcPath, srcName, modeIndex and processing drive the UI. The options card and the start
 * button only render while srcPath is non-empty, and processing blocks new picks and repeat
 * starts. Every module callback reaches onMediaEvent, which is registered in created().
 * onMediaEvent first forwards each event to the shared task dispatcher under the key
 * "imageRotate", then handles picks, progress, completion and errors.
 */
package app.audio2

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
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

import app.session.ThemeColors


import app.ad.BasePager
import app.ad.buildPopup

import app.media2.ImageFileUtil
import app.media2.NativeMediaModule

/**
 * 图片旋转翻转：选图（需支持所选文件）→ 选方式 → 处理。
 */
class ImageRotatePage : BasePager() {

    /**
     * An empty string means no valid image is selected. The options card and the start button
     * appear only when this is non-empty, and startProcessing passes it to rotateImage.
     */
    internal var srcPath by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Display name from resolveFileName, shown in the picker row and used as the single task label
     * in openTaskProcessing.
     */
    private var srcName by observable(ObservableThreadSafetyMode.NONE, "")
    /**
     * Index into RotationOptions.transforms, set only by the five chips to 0–4. It defaults to 0,
     * so the first chip starts selected.
     */
    internal var modeIndex by observable(ObservableThreadSafetyMode.NONE, 0)
    /**
     * Set to true in startProcessing and cleared only by onDone or onError. While it is true, taps
     * on the picker and the start button do nothing and the button title changes.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Acquired lazily on first access, which happens in created() when the listener is set.
     */
    private val nativeMediaModule: NativeMediaModule by lazy {
        pager.acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun created() {
        super.created()
        // Every pick, progress and result from the module arrives through this callback. It must
        // be in place before pickAny or rotateImage can be triggered from the UI.
        nativeMediaModule.setListener(::onMediaEvent)
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background)
                    // Pushes content below the status bar using the height supplied in pagerData.
                    paddingTop(pagerData.statusBarHeight)
                }
                Row {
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
                                color(ThemeColors.onBackground)
                            }
                        }
                        // Safe cast: if the pager is not a BasePager, the tap does nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.onBackground)
                            text("图片旋转翻转")
                        }
                    }
                }
                Scroller {
                    attr {
                        flex(1f)
                    }
                    View {
                        attr {
                            height(16f)
                        }
                    }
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
                            boxShadow(ThemeColors.shadow)
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.surface)
                                fontWeightBold()
                                text("方向不对，转一下")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("拍摄方向不正、画面反了、想要倒影效果都能处理；镜像翻转常用于自拍文字反向修复。")
                            }
                        }
                    }
                    // The label and the selected state are read through lambdas, so the row
                    // re-renders when srcName or srcPath change. A tap opens the native picker
                    // only when no job is running.
                    ChoiceRow(this@ImageRotatePage, "图片", { srcName }, { srcPath.isNotEmpty() }) {
                        if (!processing) nativeMediaModule.pickAny()
                    }
                    // Reactive condition: when validation fails, the fields are cleared and this
                    // block disappears again.
                    vif({ srcPath.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface)
                                boxShadow(ThemeColors.shadow)
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    fontWeightBold()
                                    color(ThemeColors.onBackground)
                                    text("处理方式")
                                }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip shows the .second label of its transform pair and is
                                // selected when modeIndex matches its index. Chips are written out
                                // by hand, so a new transform also needs its own chip line.
                                renderChip(this@ImageRotatePage, RotationOptions.transforms[0].second, { modeIndex == 0 }) { modeIndex = 0 }
                                renderChip(this@ImageRotatePage, RotationOptions.transforms[1].second, { modeIndex == 1 }) { modeIndex = 1 }
                                renderChip(this@ImageRotatePage, RotationOptions.transforms[2].second, { modeIndex == 2 }) { modeIndex = 2 }
                            }
                            Row {
                                attr { marginTop(10f); flexDirectionRow() }
                                // The second row holds indices 3 and 4, splitting the five options
                                // across two lines.
                                renderChip(this@ImageRotatePage, RotationOptions.transforms[3].second, { modeIndex == 3 }) { modeIndex = 3 }
                                renderChip(this@ImageRotatePage, RotationOptions.transforms[4].second, { modeIndex == 4 }) { modeIndex = 4 }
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
                                        ColorStop(ThemeColors.primary, 0f),
                                        ColorStop(ThemeColors.secondary, 1f),
                                    )
                                    titleAttr {
                                        // Reads processing, so the title switches between idle and
                                        // busy text as the job starts and ends.
                                        text(if (processing) "处理中…" else "开始处理")
                                        fontSize(16f)
                                        color(ThemeColors.surface)
                                        fontWeightBold()
                                    }
                                }
                                event {
                                    // The guard stops a second submission while a job is in
                                    // flight.
                                    click { if (!processing) startProcessing() }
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
                buildPopup(this@ImageRotatePage)
            }
        }
    }

    /**
     * Marks the page busy and shows the loading overlay before calling the module, so the UI is
     * locked before any callback can arrive.
     */
    private fun startProcessing() {
        processing = true
        showLoading("正在处理…")
        // Sends the .first element of the chosen transform as the operation. modeIndex stays
        // within 0–4 because only the chips set it.
        nativeMediaModule.rotateImage(srcPath, RotationOptions.transforms[modeIndex].first)
        // Registers the job under "imageRotate", the same key onMediaEvent uses when forwarding
        // events to dispatchTaskEvent.
        openTaskProcessing("imageRotate", "图片旋转翻转", listOf(srcName))
    }

    private fun onMediaEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Forwarded before the local handling, for every event type including picks and cancels.
        dispatchTaskEvent("imageRotate", event, progress, path, name, size, kind)
        when (event) {
            "onAnyPicked" -> {
                // A non-null result is a rejection message. It is shown, and both fields are
                // cleared so the options card hides.
                val err = ImageFileUtil.validateImageFile(name, path)
                if (err != null) {
                    postEvent(err)
                    srcPath = ""
                    srcName = ""
                } else {
                    srcPath = path
                    // The display name is derived from both the reported name and the path instead
                    // of using name directly.
                    srcName = ImageFileUtil.resolveFileName(name, path)
                }
            }
            "onPickCancel" -> {}
            "onProgress" -> {
                // For example, progress 42 shows "处理中 42%".
                setLoadingText("处理中 $progress%")
            }
            "onDone" -> {
                // Unlocking comes before navigation, so the page is usable again when the user
                // returns from the result page.
                processing = false
                hideLoading()
                // Path, name, size and kind here describe the output file reported by the onDone
                // event, not the source image.
                val params = JSONObject()
                params.put("funcTitle", "图片旋转翻转")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error, the name argument carries the message. When it is empty, the generic
                // "处理失败" text is shown instead.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }
}
