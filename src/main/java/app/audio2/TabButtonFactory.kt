/*
 * Adds one level tab button to a container, highlighting it when page.levelIndex equals index. A
 * click sets page.levelIndex to index, but only while page.processing is false.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.compose.Button

/** 创建档位按钮，默认/选中颜色区分，非处理中时点击切换档位 */
fun ViewContainer<*, *>.addTabButton(page: DenoisePage, title: String, index: Int, selectedIndex: Int) {
    Button {
        attr {
            // flex(1f) gives this button an equal share of the row width with other flex(1f)
            // siblings.
            flex(1f)
            height(44f)
            marginRight(10f)
            borderRadius(12f)
            backgroundColor(if (page.levelIndex == index) ThemeColors.selectedBackgroundColor() else ThemeColors.normalBackgroundColor())
            titleAttr {
                text(title)
                fontSize(14f)
                color(if (page.levelIndex == index) ThemeColors.selectedTextColor() else ThemeColors.normalTextColor())
                fontWeightBold()
            }
        }
        event {
            click {
                // While processing, clicks leave levelIndex unchanged.
                if (!page.processing) {
                    page.levelIndex = index
                }
            }
        }
    }
}
