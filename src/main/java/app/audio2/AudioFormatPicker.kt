/*
 * Renders one selectable output-format button for the audio conversion page, labelled from the
 * shared formats list. The selected state comes from comparing the page's formatIndex with the
 * item's index, which drives both the background and the text colour. A tap writes the index back
 * to formatIndex; renderFormatPicker simply forwards to renderFormatItem.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Each pair holds a file extension and its display label, and the two can differ, as with m4a
 * shown as AAC; indexes passed to the renderers must stay within 0..5.
 */
val formats: List<Pair<String, String>> = listOf(
    "mp3" to "MP3",
    "wav" to "WAV",
    "m4a" to "AAC",
    "flac" to "FLAC",
    "ogg" to "OGG",
    "opus" to "OPUS"
)

//-----------------------------------
//   格式选择按钮渲染
//-----------------------------------
fun ViewContainer<*, *>.renderFormatItem(vm: AudioConvertPage, i: Int) {
    View {
        attr {
            val on = (vm.formatIndex == i)
            flex(1f)
            margin(6f)
            padding(top = 14f, bottom = 14f)
            borderRadius(12f)
            // 渐变背景
            backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                if (on) ColorStop(ThemeColors.gradientStart(), 0f) else ColorStop(ThemeColors.cardBackground(), 0f),
                if (on) ColorStop(ThemeColors.gradientEnd(), 1f) else ColorStop(ThemeColors.cardBackground(), 1f)
            )
            allCenter()
        }

        Text {
            attr {
                fontSize(15f)
                fontWeightBold()
                color(if (vm.formatIndex == i) ThemeColors.selectedText() else ThemeColors.normalText())
                text(formats[i].second)
            }
        }

        event {
            click {
                // All items compare against this one field, so at most one item shows as selected.
                vm.formatIndex = i
            }
        }
    }
}

fun ViewContainer<*, *>.renderFormatPicker(vm: AudioConvertPage, i: Int) {
    renderFormatItem(vm, i)
}
