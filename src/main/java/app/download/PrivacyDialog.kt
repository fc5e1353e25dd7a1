/*
 * Builds two Kuikly view trees for a MainPage: one bottom-tab item and a modal privacy-consent
 * dialog. Both read page state inside attr blocks, such as selectedTab, isHomeTabAvailable(),
 * privacyDialogShow and privacyDialogEnter, and hand user actions back through page methods:
 * selectTab, onPrivacyAgree and onPrivacyDisagree. The dialog is in the tree only while
 * privacyDialogShow is true. privacyDialogEnter then drives its fade and scale through a spring
 * animation. The scroller's ref is kept on the page so the scroller's own event handler can reset
 * its offset. The file also holds two lookups that map a platform name to a brand color.
 */
package app.download

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.Scale
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * Renders one tab column. index is compared with page.selectedTab to choose the icon and the label
 * color. A hidden item stays in the tree but collapses to zero width and zero opacity unless the
 * home tab is available.
 */
internal fun ViewContainer<*, *>.renderTabItem(
    page: MainPage,
    index: Int,
    label: String,
    normalIcon: String,
    selectedIcon: String,
    hidden: Boolean = false,
) {
    View {
        attr {
            // hidden only takes effect while isHomeTabAvailable() is false. Once that returns
            // true, every item is visible.
            val visible = !hidden || page.isHomeTabAvailable()
            // 可用标签数决定每项所占的页面宽度。
            val columns = if (page.isHomeTabAvailable()) 3f else 2f
            // Example: on a page 390 wide with the home tab available, each item is 130 wide.
            // Without it, visible items get 195 each and the hidden one gets 0, so the two left
            // fill the row.
            width(if (visible) page.pagerData.pageViewWidth / columns else 0f)
            opacity(if (visible) 1f else 0f)
            allCenter()
        }
        View {
            attr {
                size(26f, 26f)
            }
            // The normal and selected icons are stacked in one 26x26 box. Selection only swaps
            // their opacity, so neither src changes when the tab changes.
            Image {
                attr {
                    size(26f, 26f)
                    resizeStretch()
                    src(normalIcon)
                    opacity(if (page.selectedTab == index) 0f else 1f)
                }
            }
            Image {
                attr {
                    size(26f, 26f)
                    resizeStretch()
                    src(selectedIcon)
                    // A negative top margin equal to the icon height pulls this image up to lie
                    // exactly over the normal icon.
                    marginTop(-26f)
                    opacity(if (page.selectedTab == index) 1f else 0f)
                }
            }
        }
        Text {
            attr {
                marginTop(4f)
                fontSize(11f)
                text(label)
                color(if (page.selectedTab == index) ThemeColors.primary() else Color(0xFF9AA3B2))
            }
        }
        event {
            click {
                // This repeats the visibility test from attr, so a collapsed zero-width item
                // ignores clicks. tabUserTouched is set before selectTab runs, so the flag is
                // already true during that call.
                if (!hidden || page.isHomeTabAvailable()) {
                    page.tabUserTouched = true
                    page.selectTab(index)
                }
            }
        }
    }
}

/**
 * Renders a full-screen consent overlay with a card holding the title, a scrolling policy text,
 * links to the agreement and privacy pages, and the disagree and agree buttons. The dialog only
 * reports choices to the page and never closes itself.
 */
internal fun ViewContainer<*, *>.renderPrivacyDialog(page: MainPage) {
    // vif drops the whole subtree while privacyDialogShow is false, rather than only hiding it, so
    // nothing here takes touches then.
    vif(
        {
            page.privacyDialogShow
        },
    ) {
        View {
            attr {
                positionAbsolute()
                top(0f)
                left(0f)
                right(0f)
                bottom(0f)
                // Absolute positioning with all four insets at 0, plus zIndex 1000, makes the
                // backdrop cover the whole page above its other content.
                zIndex(1000)
                backgroundColor(Color(0x52000000))
                alignItemsCenter()
                justifyContentCenter()
                // The backdrop and the card both fade on privacyDialogEnter, so the dim layer and
                // the card appear together.
                opacity(if (page.privacyDialogEnter) 1f else 0f)
            }
            event {
                // 屏蔽点击穿透，防止触摸落到后面的按钮。
                click { }
            }
            View {
                attr {
                    width(300f)
                    borderRadius(24f)
                    backgroundColor(ThemeColors.surface())
                    paddingTop(26f)
                    paddingBottom(22f)
                    paddingLeft(24f)
                    paddingRight(24f)
                    opacity(if (page.privacyDialogEnter) 1f else 0f)
                    // While not entered, the card sits at 0.9 scale and grows to full size as
                    // privacyDialogEnter turns true.
                    transform(Scale(if (page.privacyDialogEnter) 1f else 0.9f, if (page.privacyDialogEnter) 1f else 0.9f))
                    boxShadow(
                        BoxShadow(
                            0f,
                            16f,
                            48f,
                            Color(0x2E000000),
                        ),
                    )
                }
                Text {
                    attr {
                        fontSize(17f)
                        fontWeightBold()
                        color(ThemeColors.textPrimary())
                        text("用户协议与隐私政策")
                    }
                }
                Text {
                    attr {
                        marginTop(12f)
                        fontSize(14f)
                        lineHeight(22f)
                        color(ThemeColors.textSecondary())
                        text("使用前请阅读并同意《用户协议》与《隐私政策》，我们按以下目的、方式、范围收集信息：")
                    }
                }
                Scroller {
                    ref {
                        // The ref is stored on the page so that the contentSizeChanged handler
                        // below can reach this scroller.
                        page.privacyScrollerRef = it
                    }
                    attr {
                        marginTop(10f)
                        // 252 is the card width of 300 minus 24 padding on each side, so the
                        // scroller fills the card's inner width.
                        width(252f)
                        height(285f)
                    }
                    event {
                        // Whenever the content size changes, for example when privacyPolicyText is
                        // filled in, the scroll position jumps back to the top with no animation.
                        // view is nullable, so the call is skipped if the ref holds no view.
                        contentSizeChanged { _, _ ->
                            page.privacyScrollerRef.view?.setContentOffset(0f, 0f, false)
                        }
                    }
                    Text {
                        attr {
                            fontSize(11f)
                            lineHeight(17f)
                            color(ThemeColors.textSecondary())
                            text(page.privacyPolicyText)
                        }
                    }
                }
                Text {
                    attr {
                        marginTop(10f)
                        fontSize(12f)
                        lineHeight(19f)
                        color(ThemeColors.textSecondary())
                        text("开发者：示例开发者\n联系方式：contact@mail.example")
                    }
                }
                Row {
                    attr {
                        marginTop(14f)
                        flexDirectionRow()
                    }
                    Text {
                        attr {
                            fontSize(14f)
                            color(ThemeColors.primary())
                            text("《用户协议》")
                        }
                        event {
                            click {
                                // Opens the "agreement" route with empty parameters. The dialog's
                                // state is untouched, so it is still shown when the user comes
                                // back.
                                page.getPager().acquireModule<RouterModule>("KRRouterModule")
                                    .openPage("agreement", JSONObject())
                            }
                        }
                    }
                    Text {
                        attr {
                            marginLeft(16f)
                            fontSize(14f)
                            color(ThemeColors.primary())
                            text("《隐私政策》")
                        }
                        event {
                            click {
                                // Same pattern as the agreement link, but for the "privacy" route.
                                page.getPager().acquireModule<RouterModule>("KRRouterModule")
                                    .openPage("privacy", JSONObject())
                            }
                        }
                    }
                }
                Row {
                    attr {
                        marginTop(24f)
                        flexDirectionRow()
                    }
                    // Both buttons use flex 1 to split the row equally, and this first button's
                    // right margin makes the 12 gap between them.
                    Button {
                        attr {
                            flex(1f)
                            height(44f)
                            marginRight(12f)
                            borderRadius(22f)
                            backgroundColor(Color(0xFFF4F5F7))
                            allCenter()
                            titleAttr {
                                text("不同意并退出")
                                fontSize(15f)
                                color(Color(0xFF646A73))
                                fontWeightBold()
                            }
                        }
                        event {
                            click {
                                // No dialog state changes here. Any closing or exiting is left to
                                // page.onPrivacyDisagree.
                                page.onPrivacyDisagree()
                            }
                        }
                    }
                    Button {
                        attr {
                            flex(1f)
                            height(44f)
                            borderRadius(22f)
                            allCenter()
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(ThemeColors.primary(), 0f),
                                ColorStop(ThemeColors.primaryDark(), 1f),
                            )
                            titleAttr {
                                text("同意并继续")
                                fontSize(15f)
                                color(ThemeColors.surface())
                                fontWeightBold()
                            }
                        }
                        event {
                            click {
                                // Like the disagree button, this only reports the choice. Hiding
                                // the dialog depends on what page.onPrivacyAgree does with
                                // privacyDialogShow and privacyDialogEnter.
                                page.onPrivacyAgree()
                            }
                        }
                    }
                }
            }
            // This second attr block comes after the children and binds a spring animation to
            // privacyDialogEnter. Opacity and scale changes driven by that flag then animate
            // instead of jumping, on both entry and exit.
            attr {
                animate(
                    Animation.springEaseOut(0.4f, 0.82f, 0f),
                    page.privacyDialogEnter,
                )
            }
        }
    }
}

// 按平台名称返回较深的品牌色。
fun platformDarkColor(name: String): Color =
    when (name) {
        "QQ 浏览器" -> Color(0xFF1783D3)
        "UC 浏览器" -> Color(0xFFD9480F)
        "B站", "B 站" -> Color(0xFFE05D7D)
        "快手" -> Color(0xFFD8430B)
        "抖音" -> Color(0xFFC61D3A)
        "最右" -> Color(0xFFE08E00)
        "百度" -> Color(0xFF2932E1)
        "小红书" -> Color(0xFFC81E3E)
        "七猫短剧" -> Color(0xFFD9480F)
        "今日头条" -> Color(0xFFC81E1E)
        "华为视频" -> Color(0xFFC7000B)
        "咪咕视频" -> Color(0xFFB3164B)
        "番茄短剧" -> Color(0xFFC42B1C)
        "红果短剧" -> Color(0xFFB3121B)
        "网易新闻" -> Color(0xFFA60000)
        "腾讯微视" -> Color(0xFF1B6EE5)
        "微信视频号" -> Color(0xFF0B8F4D)
        else -> Color(0xFF7B8494)
    }

// 按平台名称返回品牌色。
fun platformColor(name: String): Color =
    when (name) {
        "QQ 浏览器" -> Color(0xFF2E9FE6)
        "UC 浏览器" -> Color(0xFFFF8A00)
        "B站", "B 站" -> Color(0xFFFB7299)
        "快手" -> Color(0xFFFF4906)
        "抖音" -> Color(0xFFFE2C55)
        "最右" -> Color(0xFFFFC233)
        "百度" -> Color(0xFF3A6DF0)
        "小红书" -> Color(0xFFFF2442)
        "七猫短剧" -> Color(0xFFFF922B)
        "今日头条" -> Color(0xFFF04142)
        "华为视频" -> Color(0xFFE60012)
        "咪咕视频" -> Color(0xFFE91E63)
        "番茄短剧" -> Color(0xFFFF5A36)
        "红果短剧" -> Color(0xFFFF3B3B)
        "网易新闻" -> Color(0xFFD32F2F)
        "腾讯微视" -> Color(0xFF2E8BFF)
        "微信视频号" -> Color(0xFF07C160)
        else -> Color(0xFFAEB6C4)
    }
