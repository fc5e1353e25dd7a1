/*
 * Builds a privacy policy screen as a vertical stack: a top bar with a back arrow and title, a web
 * content view given the policy URL that fills the middle, and a bottom bar with decline and
 * accept buttons. The back arrow only closes the page. Decline asks the current bridge to exit the
 * app. Accept stores the string "1" under privacy_agreed_v1 through the same bridge and then
 * closes the page. The page keeps no state of its own; the recorded choice exists only in what the
 * bridge stores.
 */
package app.download

import app.ad.BasePager
import app.ad.BridgeModuleHelper
import app.ad.addPopupView
import app.ad.buildPopup
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * 隐私政策页面 —— 将网页全屏显示；底部按钮：不同意 / 同意。
 */
class PrivacyPolicyPage : BasePager() {
    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.background())
                    // Top padding equal to the status bar height keeps the top bar from being
                    // drawn under the system status bar.
                    paddingTop(pagerData.statusBarHeight)
                }

                // 顶部栏：返回
                Row {
                    attr {
                        // The fixed 52 height matches the 52 by 52 back button, so the tap area
                        // spans the whole bar height.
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
                        event {
                            // Leaving by the back arrow records no agreement; only the accept
                            // button writes the flag.
                            click {
                                (pager.acquireModule("KRRouterModule") as RouterModule).closePage()
                            }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            text("隐私政策")
                        }
                    }
                }

                // WebView 占满剩余空间
                addPopupView {
                    attr {
                        // flex(1f) gives this view all height left over after the two bars: the
                        // top bar takes 52, and the bottom bar takes 70 (a 46 button plus 12
                        // padding above and below).
                        flex(1f)
                        setUrl("https://app.example/privacy/PrivacyPolicy.html")
                    }
                }

                // 底部按钮栏
                Row {
                    attr {
                        padding(12f)
                        backgroundColor(ThemeColors.surface())
                        flexDirectionRow()
                    }
                    Button {
                        attr {
                            // Both buttons use flex(1f), so they share the row width equally after
                            // padding and this margin; on a 375-wide screen that is 375 − 24 − 12
                            // = 339, or 169.5 each.
                            flex(1f)
                            height(46f)
                            marginRight(12f)
                            // A radius of half the 46 height rounds both ends into a pill.
                            borderRadius(23f)
                            backgroundColor(Color(0xFFF2F3F5))
                            allCenter()
                            titleAttr {
                                text("不同意")
                                fontSize(15f)
                                color(Color(0xFF646A73))
                                fontWeightBold()
                            }
                        }
                        event {
                            // Declining exits the whole app through the bridge and stores nothing.
                            click { BridgeModuleHelper.getCurrentBridge().exitApp() }
                        }
                    }
                    Button {
                        attr {
                            flex(1f)
                            height(46f)
                            borderRadius(23f)
                            allCenter()
                            backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(ThemeColors.gradientStart(), 0.0f),
                                ColorStop(ThemeColors.gradientEnd(), 1.0f),
                            )
                            titleAttr {
                                text("同意")
                                fontSize(15f)
                                color(ThemeColors.surface())
                                fontWeightBold()
                            }
                        }
                        event {
                            click {
                                // The flag is written before closePage is called, so it is set by
                                // the time the page goes away.
                                BridgeModuleHelper.getCurrentBridge().setItem(
                                    "privacy_agreed_v1", "1",
                                )
                                (pager.acquireModule("KRRouterModule") as RouterModule)
                                    .closePage()
                            }
                        }
                    }
                }
                // Runs after the three children are declared and receives the page instance
                // itself, so anything it adds comes last inside the root view.
                buildPopup(this@PrivacyPolicyPage)
            }
        }
    }

    companion object
}
