/*
 * Builds a full-screen tutorial prompt over a FetchPage: a dimmed backdrop plus a centred white
 * card with a title, a summary line, three numbered steps, a primary button and a dismiss link.
 * Visibility follows ctx.guideEnter, which sets both the opacity and the animation key, so the
 * page toggles that flag to fade the overlay in or out. Each tap handler calls back into the page:
 * the backdrop and the dismiss link call completeGuide, and the button calls
 * finishGuideAndOpenTutorial. buildStepRow is the shared layout for every numbered step.
 */
package app.download

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Animation
import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

internal object TutorialDialog {
    /**
     * An extension on any container, so the page can place the overlay inside its own view tree.
     * guideEnter changes only the opacity here, and whether the overlay is built at all is left to
     * the caller.
     */
    fun ViewContainer<*, *>.showTutorial(ctx: FetchPage) {
        View {
            attr {
                attr.positionAbsolute()
                attr.top(0f)
                attr.left(0f)
                attr.right(0f)
                attr.bottom(0f)
                // zIndex 900 draws the overlay above sibling views with a lower zIndex.
                attr.zIndex(900)
                attr.opacity(if (ctx.guideEnter) 1f else 0f)
                // Using guideEnter as the animation key makes the switch between opacity 0 and 1
                // run as a spring ease-out whenever the flag changes.
                attr.animate(Animation.springEaseOut(0.4f, 0.82f, 0f), ctx.guideEnter)
            }
            View {
                attr {
                    attr.positionAbsolute()
                    attr.top(0f)
                    attr.left(0f)
                    attr.right(0f)
                    attr.bottom(0f)
                    // An alpha of 0xB3 (179 of 255) is about 70% black, which dims the page behind
                    // the card.
                    attr.backgroundColor(Color(0xB3000000))
                }
                event {
                    // A tap on this backdrop layer calls completeGuide, the same handler as the
                    // dismiss link.
                    click {
                        ctx.completeGuide()
                    }
                }
            }
            // A second full-screen layer, drawn after the backdrop, centres the card; its 28-unit
            // side padding sets the card's horizontal margin.
            View {
                attr {
                    attr.positionAbsolute()
                    attr.top(0f)
                    attr.left(0f)
                    attr.right(0f)
                    attr.bottom(0f)
                    attr.allCenter()
                    attr.paddingLeft(28f)
                    attr.paddingRight(28f)
                }
                View {
                    attr {
                        // alignSelfStretch makes the card span the padded width instead of
                        // shrinking to fit its content.
                        attr.alignSelfStretch()
                        attr.padding(22f)
                        attr.borderRadius(20f)
                        attr.backgroundColor(ThemeColors.white())
                        // The shadow sits 14 units down with a blur of 40, in 20% black (0x33 is
                        // 51 of 255).
                        attr.boxShadow(BoxShadow(0f, 14f, 40f, Color(0x33000000)))
                    }
                    Row {
                        attr {
                            attr.flexDirectionRow()
                            attr.alignItemsCenter()
                        }
                        // A 40-unit circle (its radius is half the side) showing a question mark
                        // on a primary-to-accent gradient.
                        View {
                            attr {
                                attr.size(40f, 40f)
                                attr.borderRadius(20f)
                                attr.backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.primary(), 0f),
                                    ColorStop(ThemeColors.accent(), 1f),
                                )
                                attr.allCenter()
                            }
                            Text {
                                attr {
                                    attr.fontSize(20f)
                                    attr.color(ThemeColors.white())
                                    attr.fontWeightBold()
                                    attr.text("?")
                                }
                            }
                        }
                        Text {
                            attr {
                                attr.marginLeft(10f)
                                // flex 1 lets the title take the rest of the row after the 40-unit
                                // icon and the 10-unit gap.
                                attr.flex(1f)
                                attr.fontSize(17f)
                                attr.color(ThemeColors.textPrimary())
                                attr.fontWeightBold()
                                attr.text("不会操作，查看教程")
                            }
                        }
                    }
                    Text {
                        attr {
                            attr.marginTop(10f)
                            attr.fontSize(13f)
                            attr.lineHeight(20f)
                            attr.color(ThemeColors.textSecondary())
                            attr.text("跟着教程 1 分钟学会：复制分享链接 → 粘贴到输入框 → 开始抓取，即可保存视频与高清封面。")
                        }
                    }
                    // All three steps share buildStepRow, so their spacing and badge style stay
                    // identical.
                    buildStepRow("1", "在目标 App 内复制视频分享链接")
                    buildStepRow("2", "回到抓取页，把链接粘贴到输入框")
                    buildStepRow("3", "点击「开始抓取」，等待解析并保存")
                    Button {
                        attr {
                            attr.marginTop(18f)
                            attr.alignSelfStretch()
                            attr.height(44f)
                            // A radius of 22 is half the 44-unit height, which gives the button
                            // fully rounded ends.
                            attr.borderRadius(22f)
                            attr.backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(ThemeColors.primary(), 0f),
                                ColorStop(ThemeColors.accent(), 1f),
                            )
                            attr.titleAttr {
                                text("查看教程")
                                fontSize(15f)
                                color(ThemeColors.white())
                                fontWeightBold()
                            }
                        }
                        event {
                            click {
                                // One page call both ends the guide and opens the tutorial.
                                ctx.finishGuideAndOpenTutorial()
                            }
                        }
                    }
                    Row {
                        attr {
                            attr.marginTop(12f)
                            attr.flexDirectionRow()
                            attr.alignItemsCenter()
                            attr.justifyContentCenter()
                            attr.alignSelfStretch()
                        }
                        Text {
                            attr {
                                attr.fontSize(12f)
                                attr.color(ThemeColors.textSecondary())
                                attr.text("我知道了")
                            }
                        }
                        // The click is attached to the whole stretched row, not only the label, so
                        // the dismiss tap target spans the card's width.
                        event {
                            click {
                                ctx.completeGuide()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays out one step: an 18-unit round badge holding number, followed by text that fills the
     * remaining width. number is shown as given, so callers pass the digit as a string.
     */
    private fun ViewContainer<*, *>.buildStepRow(number: String, text: String) {
        Row {
            attr {
                attr.marginTop(10f)
                attr.flexDirectionRow()
                attr.alignItemsCenter()
                attr.alignSelfStretch()
            }
            View {
                attr {
                    attr.size(18f, 18f)
                    // A radius of 9 is half the 18-unit badge, which makes the badge a circle.
                    attr.borderRadius(9f)
                    attr.backgroundColor(Color(0xFFEAF4FF))
                    attr.allCenter()
                }
                Text {
                    attr {
                        attr.fontSize(11f)
                        attr.color(ThemeColors.primary())
                        attr.fontWeightBold()
                        attr.text(number)
                    }
                }
            }
            Text {
                attr {
                    attr.marginLeft(8f)
                    attr.flex(1f)
                    attr.fontSize(12f)
                    // A line height of 18 over a 12-point font gives wrapped step text room
                    // between its lines.
                    attr.lineHeight(18f)
                    attr.color(ThemeColors.textPrimary())
                    attr.text(text)
                }
            }
        }
    }
}
