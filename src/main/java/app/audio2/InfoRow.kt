/*
 * Renders a label-and-value row for use inside any view container, with an optional thin divider
 * below it. The divider is added to the calling container as a sibling after the row, not inside
 * it.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.layout.Row

internal fun ViewContainer<*, *>.InfoRow(leftText: String, rightText: String, showDivider: Boolean) {
    Row {
        attr {
            paddingTop(12f)
            paddingBottom(12f)
            flexDirectionRow()
            alignItemsCenter()
        }

        Text {
            attr {
                fontSize(13f)
                color(ThemeColors.labelColor())
                text(leftText)
            }
        }
        Text {
            attr {
                marginLeft(16f)
                // `flex(1f)` lets the value take the remaining width, so right alignment pushes it
                // to the row's edge; the 16-point left margin keeps it apart from the label.
                flex(1f)
                fontSize(13f)
                color(ThemeColors.valueColor())
                textAlignRight()
                text(rightText)
            }
        }
    }

    // `showDivider` is a plain parameter, so the condition stays fixed for this call.
    vif({ showDivider }) {
        View {
            attr {
                height(0.5f)
                backgroundColor(Color(0xFFF0F1F4L))
            }
        }
    }
}
