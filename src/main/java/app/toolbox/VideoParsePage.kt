/*
 * Builds a scrollable toolbox page from nested view blocks: a gradient header with decorative
 * circles, a badge, the title and a row of three check items, then a card whose button hands
 * control to the MainPage passed in, then a card listing features. The two private helpers each
 * append one styled entry to whatever container calls them, so on-screen order follows call order.
 * Theme colours are read from ThemeColors while the tree is built, and AppInfo.isLiteVersion
 * decides how many feature rows appear. No state is held here, and the only interaction is the
 * button click.
 */
package app.toolbox

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import app.session.AppInfo
import app.session.ThemeColors
import app.download.MainPage

/**
 * This is an extension on any ViewContainer, so a page can call it inside its own body. ctx
 * supplies the header title and the action behind the fetch button.
 */
fun ViewContainer<*, *>.render(ctx: MainPage) {
    // flex(1f) lets the scroller take the space its parent leaves, so the cards below the header
    // scroll once they exceed that space.
    Scroller {
        attr {
            flex(1f)
            backgroundColor(ThemeColors.pageBackground())
        }
        View {
            attr {
                padding(20f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM_RIGHT,
                    ColorStop(ThemeColors.gradientFirst(), 0f),
                    ColorStop(ThemeColors.gradientSecond(), 0.6f),
                    ColorStop(ThemeColors.gradientThird(), 1f)
                )
            }
            // positionAbsolute takes each circle out of the flex flow, so the badge and texts
            // below still start at the header's 20 padding. A corner radius of half the size (170
            // wide with radius 85) makes each box round. The negative top and right offsets push
            // this one partly past the header's corner.
            View {
                attr {
                    positionAbsolute()
                    size(170f, 170f)
                    top(-70f)
                    right(-50f)
                    borderRadius(85f)
                    backgroundColor(Color(0x1FFFFFFF))
                }
            }
            View {
                attr {
                    positionAbsolute()
                    size(96f, 96f)
                    top(26f)
                    right(64f)
                    borderRadius(48f)
                    backgroundColor(Color(0x14FFFFFF))
                }
            }
            View {
                attr {
                    positionAbsolute()
                    size(48f, 48f)
                    bottom(56f)
                    left(-16f)
                    borderRadius(24f)
                    backgroundColor(Color(0x1AFFFFFF))
                }
            }
            // alignSelfFlexStart keeps the badge only as wide as its text plus padding, instead of
            // stretching it across the header column.
            View {
                attr {
                    alignSelfFlexStart()
                    padding(8f)
                    borderRadius(14f)
                    backgroundColor(Color(0x33FFFFFF))
                }
                Text {
                    attr {
                        fontSize(11f)
                        color(ThemeColors.primaryColor())
                        fontWeightBold()
                        text("视频解析工具")
                    }
                }
            }
            Text {
                attr {
                    marginTop(12f)
                    fontSize(27f)
                    color(ThemeColors.primaryColor())
                    fontWeightBold()
                    text(MainPage.pageTitle())
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    fontSize(13f)
                    color(Color(0xFFE6F4FF))
                    text("粘贴分享链接，一键解析视频与高清封面")
                }
            }
            // The three check items share this row's width evenly because each one sets flex(1f)
            // in addCheckItem.
            View {
                attr {
                    marginTop(18f)
                    padding(13f)
                    borderRadius(14f)
                    backgroundColor(Color(0x26FFFFFF))
                    flexDirectionRow()
                }
                // Only the last call passes false, which leaves off its trailing divider so no
                // line sits against the row's end.
                addCheckItem("原片获取", true)
                addCheckItem("高清封面", true)
                addCheckItem("多平台", false)
            }
        }
        View {
            attr {
                margin(16f)
                padding(18f)
                borderRadius(16f)
                backgroundColor(ThemeColors.primaryColor())
                boxShadow(ThemeColors.cardShadow())
            }
            Text {
                attr {
                    fontSize(17f)
                    color(ThemeColors.titleColor())
                    fontWeightBold()
                    text("抓取视频")
                }
            }
            Text {
                attr {
                    marginTop(4f)
                    fontSize(12f)
                    color(ThemeColors.secondaryColor())
                    text("前往抓取页粘贴链接，一键解析下载")
                }
            }
            // A radius of 24 on a button 48 high gives fully rounded ends.
            Button {
                attr {
                    height(48f)
                    marginTop(14f)
                    borderRadius(24f)
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(ThemeColors.buttonGradientStart(), 0f),
                        ColorStop(ThemeColors.gradientSecond(), 1f)
                    )
                    titleAttr {
                        text("开始抓取")
                        fontSize(16f)
                        color(ThemeColors.primaryColor())
                    }
                }
                event {
                    click {
                        // The click does no work of its own: it delegates to ctx.openFetchPage, so
                        // what happens next is decided in MainPage.
                        ctx.openFetchPage()
                    }
                }
            }
        }
        View {
            attr {
                margin(16f)
                marginTop(0f)
                borderRadius(16f)
                backgroundColor(ThemeColors.primaryColor())
                boxShadow(ThemeColors.cardShadow())
            }
            Text {
                attr {
                    margin(16f)
                    marginBottom(0f)
                    fontSize(15f)
                    color(ThemeColors.titleColor())
                    fontWeightBold()
                    text("功能特点")
                }
            }
            // The second argument only decides whether a divider follows the row. In the lite
            // build two rows appear and the second passes false. Otherwise four rows appear and
            // only the fourth passes false. Either way, the last row never has a divider after it.
            addFeatureItem(FeatureItem("原片解析", "解析视频原片与高清封面", "原"), true)
            addFeatureItem(FeatureItem("高清封面", "一键提取并保存视频高清封面图", "封"), !AppInfo.isLiteVersion())
            if (!AppInfo.isLiteVersion()) {
                addFeatureItem(FeatureItem("主流平台", "支持抖音 / 快手 / 小红书 / B站等", "台"), true)
                addFeatureItem(FeatureItem("视频处理", "音频提取 · 添加水印 · MD5 修改", "具"), false)
            }
        }
    }
}

/**
 * Appends one equal-width entry made of a check badge and a label. The ✓ glyph is drawn on every
 * call, whatever value checked has; checked only controls the divider.
 */
private fun ViewContainer<*, *>.addCheckItem(label: String, checked: Boolean) {
    View {
        attr {
            flex(1f)
            allCenter()
            flexDirectionRow()
        }
        // A 15 by 15 box with radius 7.5 forms the round badge behind the glyph.
        View {
            attr {
                size(15f, 15f)
                borderRadius(7.5f)
                backgroundColor(Color(0x66FFFFFF))
                allCenter()
            }
            Text {
                attr {
                    fontSize(9f)
                    color(ThemeColors.primaryColor())
                    fontWeightBold()
                    text("✓")
                }
            }
        }
        Text {
            attr {
                marginLeft(6f)
                fontSize(12f)
                color(ThemeColors.primaryColor())
                fontWeightBold()
                text(label)
            }
        }
        // Vertical divider on the right edge of the item
        vif({ checked }) {
            // Absolute positioning with right(0f) pins the line to the item's edge without taking
            // width from the label.
            View {
                attr {
                    positionAbsolute()
                    right(0f)
                    width(1f)
                    height(16f)
                    backgroundColor(Color(0x40FFFFFF))
                }
            }
        }
    }
}

/**
 * Appends a feature row and, when checked is true, a hairline after it. Both are added to the
 * caller's container as siblings, not nested, so the divider belongs to the card rather than to
 * the row.
 */
private fun ViewContainer<*, *>.addFeatureItem(item: FeatureItem, checked: Boolean) {
    Row {
        attr {
            height(64f)
            padding(16f)
            flexDirectionRow()
            alignItemsCenter()
        }
        // This fixed 40 by 40 tile shows item.icon, a single character in every call here, over
        // the header's first two gradient colours.
        View {
            attr {
                size(40f, 40f)
                borderRadius(12f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM_RIGHT,
                    ColorStop(ThemeColors.gradientFirst(), 0f),
                    ColorStop(ThemeColors.gradientSecond(), 1f)
                )
                allCenter()
            }
            Text {
                attr {
                    fontSize(17f)
                    color(ThemeColors.primaryColor())
                    fontWeightBold()
                    text(item.icon)
                }
            }
        }
        // flex(1f) gives the title and description column all the width left after the icon tile
        // and its 14 margin.
        View {
            attr {
                marginLeft(14f)
                flex(1f)
            }
            Text {
                attr {
                    fontSize(15f)
                    color(ThemeColors.titleColor())
                    fontWeightBold()
                    text(item.title)
                }
            }
            Text {
                attr {
                    marginTop(3f)
                    fontSize(12f)
                    color(ThemeColors.secondaryColor())
                    text(item.desc)
                }
            }
        }
    }
    // Horizontal divider below the row
    vif({ checked }) {
        // marginLeft(16f) matches the row's 16 padding, so the line starts under the icon tile's
        // left edge rather than at the card edge.
        View {
            attr {
                height(0.5f)
                marginLeft(16f)
                backgroundColor(Color(0xFFF0F1F4))
            }
        }
    }
}
