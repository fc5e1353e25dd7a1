/*
 * Lets the user pick one image, checks it, hands its path to the native media module for
 * stripping, and opens the result page once the module reports completion. Every native event
 * arrives through onMediaEvent, which is registered in created. That handler updates the
 * observable srcPath, srcName and processing fields, which the body reads to show the pick row and
 * the start button. processImages sets processing and shows the loading overlay, and the onDone or
 * onError branch clears both. While processing is true, both picking and starting are ignored.
 */
package app.audio2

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
import app.ad.BasePager
import app.ad.buildPopup
import app.session.ThemeColors
import app.media2.ImageFileUtil
import app.media2.NativeMediaModule

/**
 * 图片去隐私页 — 选一张图，交给原生模块处理，完成后跳转到结果页。
 */
internal class ImageStripPager : BasePager() {

    /**
     * Empty means nothing is selected. The start button is shown only when this is non-empty, and
     * processImages passes it to stripImage.
     */
    internal var srcPath by observable("")
    private var srcName by observable("")
    /**
     * Set to true in processImages and reset only by the onDone or onError branch. While it is
     * true, the button title switches to the in-progress text.
     */
    internal var processing by observable(false)

    /**
     * A single module instance serves listener registration, picking and stripping. It is first
     * resolved in created.
     */
    private val mediaModule by lazy { acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun created() {
        super.created()
        // Registered here, before the body can call pickAny or stripImage, so that their results
        // come back through onMediaEvent.
        mediaModule.setListener(::onMediaEvent)
    }

    /**
     * One callback handles every native event, and what the other arguments mean depends on event.
     * For example, onError uses name as its message text, while onDone forwards all fields to the
     * result page.
     */
    private fun onMediaEvent(
        event: String, progress: Int, path: String,
        name: String, size: Long, kind: String
    ) {
        // 记录去隐私处理
        dispatchTaskEvent("imageStrip", event, progress, path, name, size, kind)
        when (event) {
            "onAnyPicked" -> {
                // A non-null result is shown to the user as a message. The selection is then
                // cleared, so the start button disappears instead of pointing at an earlier image.
                val vErr = ImageFileUtil.validateImageFile(name, path)
                if (vErr != null) {
                    postEvent(vErr)
                    srcPath = ""
                    srcName = ""
                } else {
                    srcPath = path
                    // The stored name is shown in the choice row and recorded as the task's item
                    // in processImages.
                    srcName = ImageFileUtil.resolveFileName(name, path)
                }
            }
            "onPickCancel" -> { /* 用户取消选择，不提示 */ }
            "onProgress" -> setLoadingText("处理中 $progress%")
            "onDone" -> {
                // Reset before navigating away so that the picker and the start button accept
                // input again.
                processing = false
                hideLoading()
                // Forwards the native result fields unchanged to the toolResult page, with
                // funcTitle as fixed text for this tool.
                val bundle = JSONObject()
                bundle.put("funcTitle", "图片去隐私")
                bundle.put("name", name)
                bundle.put("path", path)
                bundle.put("size", size)
                bundle.put("kind", kind)
                acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", bundle)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // Falls back to a generic failure text when the module sends an empty name.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    /**
     * Both callers check processing first. Setting it true here, before stripImage, makes a second
     * tap during the native call a no-op.
     */
    private fun processImages() {
        processing = true
        showLoading("正在处理…")
        mediaModule.stripImage(srcPath)
        openTaskProcessing("imageStrip", "图片去隐私", listOf(srcName))
    }

    override fun body(): ViewBuilder {
        // Captures the pager, because inside the view builders the receiver is the view being
        // built and not this page.
        val ctx = this
        return {
            View {
                // ===== 页面根容器 =====
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background())
                    // Pushes all content below the status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }

                // ===== 顶部导航栏 =====
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.primaryText())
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
                                color(ThemeColors.secondaryText())
                            }
                        }
                        // If pager is not a BasePager, the cast yields null and the tap does
                        // nothing.
                        event { click { (pager as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold()
                            color(ThemeColors.secondaryText())
                            text("图片去隐私")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    View { attr { height(16f) } }

                    View {
                        attr {
                            margin(16f); marginTop(0f); padding(16f); borderRadius(16f)
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.shadow())
                        }
                        Text {
                            attr {
                                fontSize(16f); color(ThemeColors.primaryText()); fontWeightBold()
                                text("发图前清掉隐藏信息")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("照片里藏着拍摄位置、设备型号、时间等隐藏信息，直接转发可能泄露隐私；一键处理后只保留画面本身。")
                            }
                        }
                    }

                    // 当前源 + 选择按钮
                    renderChoiceRow(
                        ctx,
                        label = "图片",
                        name = { ctx.srcName },
                        picked = { ctx.srcPath.length > 0 },
                        onPick = {
                            if (!ctx.processing) {
                                ctx.mediaModule.pickAny()
                            }
                        },
                    )

                    // The start button exists only after a successful pick. A failed check clears
                    // srcPath and removes the button again.
                    vif({ ctx.srcPath.length > 0 }) {
                        View {
                            attr {
                                margin(16f); marginTop(0f)
                            }
                            Button {
                                attr {
                                    flex(1f); height(50f); borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    titleAttr {
                                        text(if (ctx.processing) "处理中…" else "一键去隐私")
                                        fontSize(16f); color(ThemeColors.primaryText()); fontWeightBold()
                                    }
                                }
                                // Guards against starting a second strip while one is running.
                                event { click { if (!ctx.processing) ctx.processImages() } }
                            }
                        }
                    }

                    View { attr { height(16f) } }
                }

                buildPopup(ctx)
            }
        }
    }

    companion object
}
