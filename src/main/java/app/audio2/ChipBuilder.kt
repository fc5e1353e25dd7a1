/*
 * Draws a rounded, tappable label chip whose background and text colours switch between the accent
 * and surface theme colours according to a selection callback. The extension function builds the
 * view tree, and the object only forwards to it with the container passed as an explicit argument.
 */
package app.audio2

import app.ad.BasePager
import app.session.ThemeColors
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

fun ViewContainer<*, *>.renderChip(
    ctx: BasePager,
    label: String,
    selectedProvider: () -> Boolean,
    clickable: Boolean = true,
    onClick: () -> Unit
) {
    View {
        attr {
            // The selection state comes from a callback rather than a fixed Boolean, so the colour
            // is whatever the callback returns when these attributes are applied.
            val selected = selectedProvider()
            marginRight(10f)
            marginTop(10f)
            padding(top = 9f, right = 18f, bottom = 9f, left = 18f)
            borderRadius(17f)
            backgroundColor(if (selected) ThemeColors.accent() else ThemeColors.surface())
            allCenter()
        }

        // 子文本
        Text {
            attr {
                fontSize(13f)
                fontWeightBold()
                // The callback is called a second time here, so the text colour and the background
                // colour only match if both calls return the same value.
                color(if (selectedProvider()) ThemeColors.onAccent() else ThemeColors.onSurface())
                text(label)
            }
        }

        event {
            click {
                // When clickable is false, the tap is still received but does nothing, and the
                // chip looks the same as an enabled one.
                if (clickable) onClick()
            }
        }
    }
}

/** Same as the extension above, called with the container as the first argument. */
object ChipBuilder {
    fun renderChip(container: ViewContainer<*, *>, ctx: BasePager, label: String, selectedProvider: () -> Boolean, clickable: Boolean = true, onClick: () -> Unit) =
        container.renderChip(ctx, label, selectedProvider, clickable, onClick)
}
