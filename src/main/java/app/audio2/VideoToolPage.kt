/*
 * Shows a video passed in through page parameters and offers five editing tools for it, each of
 * which opens another page through the router. created() copies the path, title, cover, duration
 * and resolution parameters into observable properties and reads two platform flags from
 * NativeEnvModule. body() builds the layout, and its conditional blocks read those properties.
 * Every tool button goes through canEdit(), which depends on the flags, so the flags must be set
 * in created() before any tap; until then both are false and canEdit() returns true. Only the path
 * is forwarded to the tool pages.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeEnvModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class VideoToolPage : BasePager() {
    // 由页面参数（path、title、cover、duration、resolution）带入的视频信息
    var mediaPath by observable("")
    var mediaTitle by observable("")
    var mediaCover by observable("")
    var mediaDuration by observable("")
    var mediaResolution by observable("")

    // 仅在 isIOS 或 isHuawei 时需要额外通过 ensureLoggedIn 校验
    fun canEdit(): Boolean {
        // When neither flag is set, the check short-circuits to true without calling
        // ensureLoggedIn. Otherwise its Boolean result alone decides, so a false return makes
        // every open* method below return before it builds any data or opens a page.
        return if (isIOS || isHuawei) ensureLoggedIn() else true
    }

    /**
     * Each of the five open* methods follows the same steps: it gates on canEdit(), puts mediaPath
     * under the key "path" in a fresh JSONObject and asks RouterModule to open a page by name.
     * They differ only in the page name, so a new tool needs a new method of this shape and a chip
     * in body().
     */
    fun openWatermarkEditor() {
        if (!canEdit()) return
        val data = JSONObject()
        data.put("path", mediaPath)
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("editWatermark", data)
    }

    fun openAudioExtractor() {
        if (!canEdit()) return
        val data = JSONObject()
        data.put("path", mediaPath)
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("extractAudio", data)
    }

    fun openFrameExtractor() {
        if (!canEdit()) return
        val data = JSONObject()
        data.put("path", mediaPath)
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("extractFrame", data)
    }

    fun openMd5Editor() {
        if (!canEdit()) return
        val data = JSONObject()
        data.put("path", mediaPath)
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("changeMd5", data)
    }

    fun openResizeEditor() {
        if (!canEdit()) return
        val data = JSONObject()
        data.put("path", mediaPath)
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("resizeVideo", data)
    }

    /**
     * Both flags are plain vars rather than observables, since only canEdit() reads them at tap
     * time and no layout depends on them; they hold false until created() runs.
     */
    private var isIOS = false
    private var isHuawei = false

    override fun created() {
        super.created()
        // optString with a default of "" means a missing key yields an empty string, so a page
        // opened without parameters renders the no-material message, and the tool pages receive an
        // empty path.
        mediaPath = pagerData.params.optString("path", "")
        mediaTitle = pagerData.params.optString("title", "")
        mediaCover = pagerData.params.optString("cover", "")
        mediaDuration = pagerData.params.optString("duration", "")
        mediaResolution = pagerData.params.optString("resolution", "")

        // The module is acquired by the literal name "NativeEnvModule" rather than a MODULE_NAME
        // constant, so this string has to match the name the module is registered under.
        val native = getPager().acquireModule<NativeEnvModule>("NativeEnvModule")
        isIOS = native.isOhos()
        // The channel comparison ignores case, so "Huawei" or "HUAWEI" both set isHuawei to true.
        isHuawei = native.getBuildChannel().equals("huawei", true)
    }

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Top padding equal to the status bar height keeps the title bar below the
                    // system status bar, while the page background still fills the area behind it.
                    paddingTop(this@VideoToolPage.pagerData.statusBarHeight)
                }

                // 标题栏
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.cardBackground())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button {
                        attr {
                            // A 52 by 52 button fills the full height of the 52-high title bar;
                            // tapping it closes this page through RouterModule without any
                            // canEdit() check.
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(ThemeColors.primaryTextColor())
                            }
                        }
                        event {
                            click {
                                getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.primaryTextColor())
                            text("二次创作")
                        }
                    }
                }

                // flex(1f) lets the scroller take all the height left after the 52-high title bar,
                // so the two cards scroll while the title bar stays fixed.
                Scroller {
                    attr {
                        flex(1f)
                    }

                    // 待处理视频
                    View {
                        attr {
                            margin(16f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.cardBackground())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.primaryTextColor())
                                text("待处理的视频")
                            }
                        }
                        // The two vif blocks test opposite conditions on mediaPath, so exactly one
                        // of them is shown: either the empty-state message or the video row.
                        vif({mediaPath.isEmpty()}) {
                            Text {
                                attr {
                                    marginTop(10f)
                                    fontSize(12f)
                                    color(ThemeColors.secondaryTextColor())
                                    text("暂未带入素材，可从抓取结果页点「修改创作」进入")
                                }
                            }
                        }
                        vif({mediaPath.isNotEmpty()}) {
                            Row {
                                attr {
                                    marginTop(12f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                // 封面
                                View {
                                    attr {
                                        width(96f)
                                        height(56f)
                                        borderRadius(10f)
                                        backgroundColor(ThemeColors.thumbnailBackground())
                                    }
                                    // The thumbnail box keeps its 96 by 56 size and background
                                    // even without a cover. The image is only added when
                                    // mediaCover is non-empty, and absolutePositionAllZero
                                    // stretches it over the whole box.
                                    vif({mediaCover.isNotEmpty()}) {
                                        Image {
                                            attr {
                                                absolutePositionAllZero()
                                                borderRadius(10f)
                                                resizeCover()
                                                src(ImageUri.file(mediaCover).toUrl(""))
                                            }
                                        }
                                    }
                                }
                                View {
                                    attr {
                                        marginLeft(12f)
                                        flex(1f)
                                    }
                                    Text {
                                        attr {
                                            fontSize(14f)
                                            fontWeightBold()
                                            color(ThemeColors.primaryTextColor())
                                            lines(2)
                                            textOverFlowTail()
                                            // An empty title falls back to a fixed placeholder
                                            // label, and longer titles are cut to two lines with
                                            // tail overflow.
                                            text(if (mediaTitle.isEmpty()) "未命名视频" else mediaTitle)
                                        }
                                    }
                                    Row {
                                        attr {
                                            marginTop(8f)
                                            flexDirectionRow()
                                        }
                                        // The duration and resolution tags are each added only
                                        // when their string is non-empty; with both empty this row
                                        // has no children but keeps its 8 top margin.
                                        vif({mediaDuration.isNotEmpty()}) {
                                            TagBody(mediaDuration)
                                        }
                                        vif({mediaResolution.isNotEmpty()}) {
                                            TagBody(mediaResolution)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // 操作台
                    View {
                        attr {
                            margin(16f)
                            // Resetting the top margin to 0 after margin(16f) leaves only the 16
                            // bottom margin of the card above as the gap, instead of 16 plus 16 =
                            // 32.
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.cardBackground())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.primaryTextColor())
                                text("操作台")
                            }
                        }
                        Text {
                            attr {
                                marginTop(4f)
                                fontSize(12f)
                                color(ThemeColors.secondaryTextColor())
                                text("对当前视频直接处理，处理结果可在资源管理中查看")
                            }
                        }
                        // 编辑功能网格
                        Row {
                            attr {
                                marginTop(14f)
                                flexDirectionRow()
                            }
                            // Each chip receives a label, an image name and a click lambda. The
                            // lambdas call the open* methods above, so the canEdit() gate applies
                            // to every chip.
                            ActionChipBody("修改视频分辨率", "tool_resize.png") {
                                openResizeEditor()
                            }
                            ActionChipBody("修改水印", "tool_watermark.png") {
                                openWatermarkEditor()
                            }
                            ActionChipBody("修改MD5", "tool_md5.png") {
                                openMd5Editor()
                            }
                            ActionChipBody("提取音频", "tool_audio.png") {
                                openAudioExtractor()
                            }
                        }
                        Row {
                            attr {
                                marginTop(8f)
                                flexDirectionRow()
                            }
                            ActionChipBody("提取帧封面", "tool_frame.png") {
                                openFrameExtractor()
                            }
                            // 占位，保持左对齐
                            View {
                                attr {
                                    flex(1f)
                                }
                            }
                            View {
                                attr {
                                    flex(1f)
                                }
                            }
                            View {
                                attr {
                                    flex(1f)
                                }
                            }
                        }
                    }
                    // Adds 16 of height inside the scroller after the second card's own 16 bottom
                    // margin, so the scroll content ends 32 below that card.
                    View {
                        attr {
                            height(16f)
                        }
                    }
                }

                // buildPopup receives the current view container and this pager. It is added as
                // the last child of the root view, after the title bar and the scroller.
                buildPopup(this, this@VideoToolPage)
            }
        }
    }

    companion object
}
