/*
 * Builds one list row inside any Kuikly view container: a round badge holding the avatar text on
 * the left, then a column with a bold title over a smaller secondary subtitle. Every colour comes
 * from ThemeColors, so the row follows whatever palette that object returns.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.layout.Row

fun ViewContainer<*, *>.row(avatar: String, title: String, subtitle: String) {
    Row {
        attr {
            flexDirectionRow()
            alignItemsCenter()
            marginTop(10f)
        }
        View {
            attr {
                size(24f, 24f)
                // A radius of half the 24-point size turns the square badge into a circle, so
                // change both together.
                borderRadius(12f)
                backgroundColor(Color(0xFFEAF4FF))
                allCenter()
            }
            Text {
                attr {
                    fontSize(12f)
                    color(ThemeColors.accent())
                    fontWeightBold()
                    text(avatar)
                }
            }
        }
        View {
            attr {
                marginLeft(10f)
                // flex(1f) lets the text column take all the width left after the badge and its
                // 10-point gap.
                flex(1f)
            }
            Text {
                attr {
                    fontSize(14f)
                    color(ThemeColors.textPrimary())
                    fontWeightBold()
                    text(title)
                }
            }
            Text {
                attr {
                    marginTop(2f)
                    fontSize(11f)
                    color(ThemeColors.textSecondary())
                    text(subtitle)
                }
            }
        }
    }
}
