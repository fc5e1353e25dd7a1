/*
 * Builds the recharge page's payment-option rows and plan-card rows as Kuikly view extensions that
 * can be called on any container. Both functions read the selection state held on RechargePage to
 * pick border widths, colors and indicators, and their click handlers write that state back.
 * Tapping a row or card therefore changes which item is drawn highlighted. Payment options are
 * matched by a string value, while plans are matched by their index in page.plans.
 */
package app.download

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.layout.Row

/** 支付方式选项：图标字符 + 标题 + 底色。 */
internal fun ViewContainer<*, *>.renderOption(
    page: RechargePage, value: String, title: String, icon: String, tint: Color, showDivider: Boolean,
) {
    Row {
        attr {
            // The 12 top margin is added only when this option also draws a divider below it.
            marginTop(if (showDivider) 12f else 0f)
            height(52f)
            flexDirectionRow()
            alignItemsCenter()
        }
        // 圆角底色 + 粗体图标字符
        View {
            attr {
                size(36f, 36f)
                borderRadius(10f)
                backgroundColor(tint)
                allCenter()
            }
            Text {
                attr {
                    fontSize(15f)
                    color(ThemeColors.white())
                    fontWeightBold()
                    text(icon)
                }
            }
        }
        Text {
            attr {
                marginLeft(12f)
                flex(1f)
                fontSize(15f)
                color(ThemeColors.textPrimary())
                text(title)
            }
        }
        // 单选圆点
        View {
            attr {
                size(20f, 20f)
                borderRadius(10f)
                allCenter()
                // When selected, the ring is 1.5 wide in the accent color; otherwise it is a 1
                // wide grey ring.
                border(
                    Border(
                        if (page.selectedPay == value) 1.5f else 1f, BorderStyle.SOLID,
                        if (page.selectedPay == value) ThemeColors.accent() else Color(0xFFC0C4CC)
                    )
                )
            }
            // The inner gradient dot is built only while this option's value equals
            // page.selectedPay, and the condition is passed as a lambda so the directive can
            // re-check it.
            vif({ page.selectedPay == value }) {
                View {
                    attr {
                        size(10f, 10f)
                        borderRadius(5f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM,
                            ColorStop(ThemeColors.accent(), 0f),
                            ColorStop(ThemeColors.accentEnd(), 1f)
                        )
                    }
                }
            }
        }
        // A tap anywhere on the row stores this value as the single selected payment, so the
        // previously selected option loses its highlight.
        event { click { page.selectedPay = value } }
    }
    // The 0.5 high divider is inset 48 from the left, which is the 36 icon plus its 12 gap, so it
    // lines up under the title.
    if (showDivider) {
        View {
            attr {
                height(0.5f)
                marginLeft(48f)
                backgroundColor(Color(0xFFF0F1F4))
            }
        }
    }
}

/** 一行套餐卡片（3 列等分）。每张卡片：上方「热门」角标（仅 hot）+ 积分 + 价格，选中高亮。 */
internal fun ViewContainer<*, *>.renderPlanRow(page: RechargePage, base: Int) {
    Row {
        attr { marginTop(12f); flexDirectionRow() }
        // Renders plans base, base+1 and base+2, so page.plans needs at least base+3 entries or
        // the lookup fails; for example, base 3 shows plans 3 to 5.
        for (col in 0 until 3) {
            val i = base + col
            val plan = page.plans[i]
            View {
                attr {
                    flex(1f)
                    // Only the first two columns get a 10 right margin, so the three flex-1 cards
                    // share the width evenly with gaps only between them.
                    marginRight(if (col < 2) 10f else 0f)
                    padding(10f)
                    borderRadius(12f)
                    allCenter()
                    border(
                        Border(
                            if (page.selectedPlan == i) 1.5f else 1f, BorderStyle.SOLID,
                            if (page.selectedPlan == i) ThemeColors.accent() else Color(0xFFE5E6EB)
                        )
                    )
                    backgroundColor(if (page.selectedPlan == i) Color(0xFFF0F7FF) else ThemeColors.white())
                }
                // The stored selection is the index into page.plans, not the column, so rows with
                // different base values never collide.
                event { click { page.selectedPlan = i } }
                // 热门角标（绝对定位）
                if (plan.hot) {
                    // The badge is absolutely positioned at the card's top-right corner,
                    // overlapping its padding rather than pushing the points text down.
                    View {
                        attr {
                            positionAbsolute()
                            top(0f)
                            right(0f)
                            padding(6f); paddingTop(2f); paddingBottom(2f)
                            borderRadius(10f)
                            backgroundLinearGradient(
                                Direction.TO_RIGHT,
                                ColorStop(Color(0xFFFF7E45), 0f),
                                ColorStop(Color(0xFFFF5B5B), 1f)
                            )
                        }
                        Text { attr { fontSize(9f); color(ThemeColors.white()) ; text("热门") } }
                    }
                }
                // 积分
                Text {
                    attr {
                        fontSize(17f)
                        fontWeightBold()
                        color(if (page.selectedPlan == i) ThemeColors.accent() else ThemeColors.textPrimary())
                        // A plan with 600 points renders 600 followed by the points label, and the
                        // price line below prefixes the amount with ¥.
                        text("${plan.points}积分")
                    }
                }
                Text { attr { marginTop(4f); fontSize(12f); color(ThemeColors.textSecondary()); text("¥${plan.price}") } }
            }
        }
    }
}
