/*
 * Two small reusable chip builders. TagBody draws a rounded, tinted label with an 8-point gap to
 * its right, suited to a row of tags. ActionChipBody draws a tappable column made of a gradient
 * icon tile over a centred label, and it calls the supplied onClick when any part of the chip is
 * tapped.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Image

fun ViewContainer<*, *>.TagBody(text: String) {
    View {
        attr {
            marginRight(8f)
            padding(3f, 8f, 3f, 8f)
            borderRadius(6f)
            backgroundColor(ThemeColors.tagBackground())
        }
        Text {
            attr {
                fontSize(11f)
                color(ThemeColors.textSecondary())
                text(text)
            }
        }
    }
}

/** Action chip with a gradient icon tile above a two-line label. */
fun ViewContainer<*, *>.ActionChipBody(text: String, icon: String, onClick: () -> Unit) {
    View {
        attr {
            // flex(1f) makes sibling action chips in the same row share its width equally.
            flex(1f)
            padding(6f, 2f, 6f, 2f)
            alignItemsCenter()
        }
        event { click { onClick() } }
        View {
            attr {
                size(44f, 44f)
                borderRadius(13f)
                backgroundLinearGradient(
                    Direction.TO_BOTTOM_RIGHT,
                    ColorStop(ThemeColors.gradientStart(), 0f),
                    ColorStop(ThemeColors.gradientEnd(), 1f)
                )
                allCenter()
            }
            Image {
                attr {
                    size(22f, 22f)
                    resizeStretch()
                    // icon names a file among the common assets, which is resolved to a URL for
                    // the image.
                    src(ImageUri.commonAssets(icon).toUrl(""))
                }
            }
        }
        Text {
            attr {
                marginTop(8f)
                fontSize(12f)
                color(ThemeColors.textPrimary())
                textAlignCenter()
                lines(2)
                // A label longer than two lines is cut at the end with an ellipsis.
                textOverFlowTail()
                text(text)
            }
        }
    }
}
