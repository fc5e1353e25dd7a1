/*
 * Builds one card-style row of a file selection panel for the audio mix page, showing a bold
 * label, the chosen file name or a placeholder, and a gradient button that starts a pick. The
 * public addFileRow extension passes everything to the private renderFileRow, which reads the
 * selection state through the supplied lambdas while building the views. Clicks are ignored while
 * the page reports processing. A set of audio file extensions is kept alongside the row builder.
 */
package app.audio2

import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.RowView
import com.tencent.kuikly.core.views.layout.Row

/**
 * 文件选择行：addFileRow / renderFileRow 以及可选音频扩展名集合。
 */
internal object FilePickerRow {

    /**
     * 可选的音频文件扩展名。
     */
    val AUDIO_EXTENSIONS: Set<String> = setOf(
        "mp3",
        "wav",
        "m4a",
        "aac",
        "flac",
        "ogg",
        "oga",
        "opus",
        "wma",
        "amr",
        "aiff",
        "aif",
        "ape",
        "ac3",
        "dts",
        "m4r",
        "mka",
        "mp2",
        "au",
        "caf",
        "tta",
        "wv",
        "3gp",
        "3g2",
        "weba",
        "m3u8",
    )

    /**
     * 渲染文件选择面板的单行：标签、已选文件名和选择按钮。
     */
    internal fun ViewContainer<*, *>.addFileRow(
        page: AudioMixPage,
        label: String,
        selectedName: () -> String,
        isSelected: () -> Boolean,
        onPick: () -> Unit,
    ) {
        // Passes every argument through unchanged, so both functions share one signature.
        renderFileRow(page, label, selectedName, isSelected, onPick)
    }

    private fun ViewContainer<*, *>.renderFileRow(
        page: AudioMixPage,
        label: String,
        selectedName: () -> String,
        isSelected: () -> Boolean,
        onPick: () -> Unit,
    ) {
        View {
            attr {
                // 行自身不留顶部 margin
                margin(16f)
                // The order matters: margin(16f) sets all four sides and marginTop(0f) then
                // overrides only the top, giving 16 on left, right and bottom; swapping the two
                // calls would put the top back to 16.
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundColor(ThemeColors.bgCard)
                boxShadow(ThemeColors.shadowCard)
            }

            Row {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Text { attr { fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary); text(label) } }
                Text {
                    attr {
                        marginLeft(10f)
                        // flex(1f) gives the name the width left between the label and the button,
                        // and lines(1) keeps a long name to a single line.
                        flex(1f)
                        fontSize(13f)
                        color(if (isSelected()) ThemeColors.textPrimary else ThemeColors.textHint)
                        lines(1)
                        // selectedName() is only called when isSelected() returns true, so it
                        // never has to produce a value for the empty case.
                        text(if (isSelected()) selectedName() else "未选择")
                    }
                }
                Button {
                    attr {
                        marginLeft(8f)
                        padding(8f, 18f, 8f, 18f)
                        borderRadius(17f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM_RIGHT,
                            ColorStop(ThemeColors.accentGradientStart, 0f),
                            ColorStop(ThemeColors.accentGradientEnd, 1f)
                        )
                        // The title reuses the card background colour and switches label with
                        // isSelected(), so an existing choice reads as a re-pick.
                        titleAttr { text(if (isSelected()) "重选" else "选择"); fontSize(13f); color(ThemeColors.bgCard) }
                    }
                    event {
                        // page.processing is read when the click happens, not when the row is
                        // built, so a row rendered before processing began still blocks picks.
                        click {
                            // 处理中时忽略选择
                            if (!page.processing) onPick()
                        }
                    }
                }
            }
        }
    }
}
