/*
 * Draws one segment button for choosing how many parts a SplitVideoPage is split into. A button
 * counts as selected when page.parts equals its index, and tapping it writes that index into
 * page.parts.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.compose.Button

object SegmentButtonBuilder {

    // 主渲染函数
    fun renderButton(container: ViewContainer<*, *>, page: SplitVideoPage, index: Int) {
        container.Button {
            attr {
                flex(1f)
                height(44f)
                marginRight(10f)
                borderRadius(12f)
                backgroundColor(if (page.parts == index) ThemeColors.accent() else ThemeColors.surface())

                titleAttr {
                    // The label is the raw index followed by the unit, so index 3 shows "3 段".
                    text("${index} 段")
                    fontSize(14f)
                    color(if (page.parts == index) ThemeColors.onAccent() else ThemeColors.onSurface())
                    fontWeightBold()
                }
            }

            // 处理中时不允许切换段数
            event {
                click {
                    if (!page.processing) page.parts = index
                }
            }
        }
    }
}
