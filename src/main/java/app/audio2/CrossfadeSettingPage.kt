/*
 * Lets the user pick two videos through the native media module and then opens the "xfadeSetting"
 * page with both picks. `pickSlot` records which slot the next pick fills, because the pick result
 * does not say which slot it is for. `created` registers `onMediaEvent` as the media listener
 * before any pick can start. Each "onPicked" event writes into the observable path and name
 * fields, which the selector blocks read. Once both paths are non-empty, the page routes on with
 * all four values in a JSON object.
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
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 转场拼接：用户分别选择两段视频后，跳转到下一页（xfadeSetting）做效果配置。
 */
internal class CrossfadeSettingPage : BasePager() {

    // 下一次选取结果写入的槽位：0 为视频 A，1 为视频 B
    private var pickSlot: Int = 0

    /**
     * An empty string means "not chosen yet"; the selector checks use `isNotEmpty()`, and
     * navigation waits until both paths pass that check.
     */
    internal var pathA: String by observable(ObservableThreadSafetyMode.NONE, "")
    internal var pathB: String by observable(ObservableThreadSafetyMode.NONE, "")
    internal var nameA: String by observable(ObservableThreadSafetyMode.NONE, "")
    internal var nameB: String by observable(ObservableThreadSafetyMode.NONE, "")

    /**
     * Lazy, so the module is acquired on first use, which is the `setListener` call in `created`.
     */
    private val mediaModule by lazy {
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
    }

    override fun created() {
        super.created()
        // The listener has to be in place before `pickVideo` is called, or pick results never
        // reach `onMediaEvent`.
        mediaModule.setListener(::onMediaEvent)
    }

    override fun body(): ViewBuilder {
        // The builder lambdas below have their own `this` (the view being built), so the page is
        // captured as `self` to reach its fields.
        val self = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(self.pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.barBackground())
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
                                color(ThemeColors.valueColor())
                            }
                        }
                        event {
                            // The safe cast means the click does nothing if the pager is not a
                            // `BasePager`.
                            click {
                                (getPager() as? BasePager)?.closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.valueColor())
                            text("转场拼接")
                        }
                    }
                }

                // `flex(1f)` lets the scroller take the height left under the 52-point top bar.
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
                                ColorStop(Color(0xFF2A3140L), 0f),
                                ColorStop(Color(0xFF3C465AL), 1f)
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.barBackground())
                                fontWeightBold()
                                text("两段视频转场过渡")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5L))
                                text("选择两段视频后进入转场设置；B 段会自动缩放对齐 A 段的画面尺寸与帧率。")
                            }
                        }
                    }

                    renderSelector(
                        this, self,
                        "视频 A",
                        { self.nameA },
                        { self.pathA.isNotEmpty() },
                        {
                            // The slot is set before `pickVideo` because `onMediaEvent` reads
                            // `pickSlot` to decide where the result goes; each tap overwrites it.
                            self.pickSlot = 0
                            self.mediaModule.pickVideo()
                        }
                    )

                    renderSelector(
                        this, self,
                        "视频 B",
                        { self.nameB },
                        { self.pathB.isNotEmpty() },
                        {
                            self.pickSlot = 1
                            self.mediaModule.pickVideo()
                        }
                    )

                    View { attr { height(16f) } }
                }

                buildPopup(self)
            }
        }
    }

    /**
     * Only `event`, `path` and `name` are used; `progress`, `size` and `kind` are ignored, and
     * event names other than the two listed fall through with no effect.
     */
    private fun onMediaEvent(event: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        when (event) {
            "onPicked" -> {
                // Any slot value other than 0 is treated as video B.
                if (pickSlot == 0) {
                    pathA = path
                    nameA = name
                } else {
                    pathB = path
                    nameB = name
                }
                // For example, picking A leaves the page as it is; picking B next opens the
                // setting page. Re-picking either slot after both are set opens it again with the
                // updated pair.
                if (pathA.isNotEmpty() && pathB.isNotEmpty()) {
                    val p = JSONObject().apply {
                        put("pathA", pathA)
                        put("nameA", nameA)
                        put("pathB", pathB)
                        put("nameB", nameB)
                    }
                    // The router is acquired on each navigation, under the module name
                    // "KRRouterModule".
                    getPager().acquireModule<RouterModule>("KRRouterModule")
                        .openPage("xfadeSetting", p)
                }
            }
            "onPickCancel" -> {
                // keep current status
            }
        }
    }

    companion object
}
