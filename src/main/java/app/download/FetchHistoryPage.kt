/*
 * Renders a scrollable list of fetch records from a fixed in-memory list, below a header bar with
 * a back button, a title and a record count. body() captures the pager as ctx so that the nested
 * builder lambdas, whose receivers are views, can still reach records, pagerData and onBackClick.
 * Each record becomes one card: a gradient thumbnail keyed by platform, a title with a "platform ·
 * time" line, and a status badge. Nothing changes records after construction, so the count and the
 * cards always show the list as built.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 我的抓取页：展示已抓取视频的历史（标题/平台/时间/状态）。
 */
class FetchHistoryPage : BasePager() {

    /**
     * The header count and the cards both read this list in the same body() build, so they always
     * agree. An empty list shows "共 0 条" and only the top spacer.
     */
    private val records = listOf(
        FetchRecord("抖音热门舞蹈教程", "抖音", "10-01 14:20", "已保存"),
        FetchRecord("小红书穿搭种草", "小红书", "10-01 13:05", "已保存"),
        FetchRecord("B站科技评测", "B站", "09-30 22:41", "已保存"),
        FetchRecord("快手美食制作", "快手", "09-29 18:12", "已保存"),
        FetchRecord("健身合集视频", "抖音", "09-28 10:33", "已保存"),
    )

    /**
     * Back-button handler; it delegates to closePage() from BasePager.
     */
    private fun onBackClick() {
        closePage()
    }

    override fun body(): ViewBuilder {
        // Needed because inside the attr and event lambdas `this` is the view being built, not the
        // pager.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pads by the status bar height so the header is not drawn under the system
                    // status bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surfaceColor())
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
                                color(ThemeColors.primaryTextColor())
                            }
                        }
                        event {
                            // Routed through ctx because this lambda's receiver is the button's
                            // event scope.
                            click { ctx.onBackClick() }
                        }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.primaryTextColor())
                            fontWeightBold()
                            text("我的抓取")
                        }
                    }
                    Text {
                        attr {
                            marginRight(16f)
                            fontSize(13f)
                            color(ThemeColors.secondaryTextColor())
                            // With the five records above, this reads "共 5 条".
                            text("共 ${ctx.records.size} 条")
                        }
                    }
                }
                Scroller {
                    // flex(1f) lets the scroller take all the height left below the 52f header.
                    attr { flex(1f) }
                    // Cards set their top margin to 0f, so this 16f spacer gives the first card
                    // the same gap from the header that later cards get from each other through
                    // the bottom margin.
                    View { attr { height(16f) } }
                    ctx.records.forEach { record ->
                        View {
                            attr {
                                margin(16f)
                                // margin(16f) sets all sides, and this then overrides the top, so
                                // adjacent cards are 16f apart rather than 32f.
                                marginTop(0f)
                                padding(14f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surfaceColor())
                                boxShadow(ThemeColors.cardShadow())
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            // 缩略图占位
                            View {
                                attr {
                                    size(56f, 56f)
                                    borderRadius(12f)
                                    // Both gradient ends come from the platform string alone, so
                                    // records with the same platform get identical thumbnails.
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(platformColor(record.platform), 0f),
                                        ColorStop(platformDarkColor(record.platform), 1f),
                                    )
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(18f)
                                        color(ThemeColors.surfaceColor())
                                        text("▶")
                                    }
                                }
                            }
                            // 信息区
                            View {
                                attr {
                                    marginLeft(14f)
                                    // flex(1f) lets the text column fill the row width left after
                                    // the 56f thumbnail and the badge, which pushes the badge to
                                    // the right edge.
                                    flex(1f)
                                }
                                Text {
                                    attr {
                                        fontSize(15f)
                                        color(ThemeColors.primaryTextColor())
                                        fontWeightBold()
                                        text(record.title)
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(5f)
                                        fontSize(12f)
                                        color(ThemeColors.secondaryTextColor())
                                        text("${record.platform} · ${record.time}")
                                    }
                                }
                            }
                            // 状态
                            View {
                                attr {
                                    padding(8f)
                                    borderRadius(6f)
                                    // The badge colors are fixed, so any status string, not only
                                    // "已保存", is drawn in the same colors.
                                    backgroundColor(Color(0xFFE8F6EE))
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(Color(0xFF3BA776))
                                        text(record.status)
                                    }
                                }
                            }
                        }
                    }
                }
                // Added last inside the root view, so it follows the header and the list in child
                // order.
                buildPopup(ctx)
            }
        }
    }
}
