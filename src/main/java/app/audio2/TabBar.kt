/*
 * Extension builders that add Kuikly views to any container: a themed hint line, a pill toggle
 * whose click is handed to a caller callback, and a mode tab that writes a WatermarkEditPage's
 * mode directly. Unselected buttons share the grey fill 0xFFF0F3F8.
 */
package app.audio2

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

import app.session.ThemeColors

fun ViewContainer<*, *>.HintText(label: String) {
    Text {
        attr {
            marginTop(14f)
            fontSize(13f)
            color(ThemeColors.textColor())
            text(label)
        }
    }
}

/**
 * selected is passed as a function, not a Boolean, so it is read inside attr each time that block
 * runs rather than fixed at call time; borderRadius 17 is half of height 34, which gives fully
 * rounded ends.
 */
fun ViewContainer<*, *>.DivButton(selected: () -> Boolean, label: String, onClick: () -> Unit) {
    View {
        attr {
            flex(1f)
            height(34f)
            borderRadius(17f)
            allCenter()
            if (selected()) {
                backgroundColor(ThemeColors.accentColor())
            } else {
                backgroundColor(Color(0xFFF0F3F8))
            }
        }
        Text {
            attr {
                fontSize(12f)
                if (selected()) {
                    color(ThemeColors.onAccentColor())
                } else {
                    color(ThemeColors.textColor())
                }
                fontWeightBold()
                text(label)
            }
        }
        event {
            click {
                onClick()
            }
        }
    }
}

/**
 * Tabs built on the same page form a single-choice group: clicking one writes its mode into
 * page.mode, and each tab is highlighted only while page.mode equals its own mode.
 */
internal fun ViewContainer<*, *>.TabItem(page: WatermarkEditPage, mode: Int, label: String) {
    View {
        attr {
            flex(1f)
            height(40f)
            borderRadius(10f)
            allCenter()
            if (page.mode == mode) {
                backgroundColor(Color(0xFFE8F3FF))
            } else {
                backgroundColor(Color(0xFFF0F3F8))
            }
        }
        Text {
            attr {
                fontSize(13f)
                fontWeightBold()
                if (page.mode == mode) {
                    color(ThemeColors.accentColor())
                } else {
                    color(ThemeColors.textColor())
                }
                text(label)
            }
        }
        event {
            click {
                page.mode = mode
            }
        }
    }
}
