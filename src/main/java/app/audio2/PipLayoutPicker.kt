/*
 * Builds Kuikly UI pieces for choosing how two videos are merged into one frame. renderSelector
 * draws a card row with a title, a summary and a button that hands clicks to the caller.
 * renderOptionAt lays the seven layoutOptions out as a three-column grid and stores the picked
 * position in page.layoutIndex. Both read page.processing and drop clicks while it is true.
 */
package app.audio2

import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import app.session.ThemeColors

internal object PipLayoutPicker {

    /** 7 种布局的标识与显示名 */
    internal val layoutOptions = listOf(
        "pip_br" to "画中画·右下",
        "pip_bl" to "画中画·左下",
        "pip_tr" to "画中画·右上",
        "pip_tl" to "画中画·左上",
        "pip_center" to "居中小窗",
        "side_h" to "左右分屏",
        "side_v" to "上下分屏"
    )

    /** 选择行：标题 + 当前选中摘要 + 「选择」按钮；点击后调用外部的 onClick */
    fun ViewContainer<*, *>.renderSelector(
        page: PipMergePage,
        title: String,
        valueText: () -> String,
        isSelected: () -> Boolean,
        onClick: () -> Unit
    ) {
        // Outer card; the Row inside holds title, summary and button left to right.
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(16f)
                borderRadius(16f)
                backgroundColor(ThemeColors.colorBgMain)
                boxShadow(ThemeColors.shadowMain)
            }
            Row {
                attr {
                    flexDirectionRow()
                    alignItemsCenter()
                }
                Text {
                    attr {
                        fontSize(15f)
                        fontWeightBold()
                        color(ThemeColors.colorTextPrimary)
                        text(title)
                    }
                }
                Text {
                    attr {
                        marginLeft(10f)
                        // flex(1f) lets the summary take the leftover width, so the button stays
                        // at the right edge.
                        flex(1f)
                        fontSize(13f)
                        color(if (isSelected()) ThemeColors.colorTextPrimary else ThemeColors.colorTextSecondary)
                        lines(1)
                        // valueText is only called when isSelected returns true, so it never has
                        // to produce text for the unselected case.
                        text(if (isSelected()) valueText() else "未选择")
                    }
                }
                Button {
                    attr {
                        marginLeft(8f)
                        padding(8f, 18f, 8f, 18f)
                        borderRadius(17f)
                        backgroundLinearGradient(
                            Direction.TO_BOTTOM_RIGHT,
                            ColorStop(ThemeColors.colorPrimary, 0f),
                            ColorStop(ThemeColors.colorPrimaryEnd, 1f)
                        )
                        titleAttr {
                            text(if (isSelected()) "重选" else "选择")
                            fontSize(13f)
                            color(ThemeColors.colorBgMain)
                        }
                    }
                    // 处理中时忽略点击
                    event {
                        // A click during processing is dropped, not queued, so onClick never sees
                        // it.
                        click { if (!page.processing) onClick() }
                    }
                }
            }
        }
    }

    /** 渲染第 row 行第 col 列的布局按钮（每行 3 个），选中态高亮 */
    fun ViewContainer<*, *>.renderOptionAt(page: PipMergePage, row: Int, col: Int) {
        // The grid position maps to a list index; for example, row 2 and col 0 give 6 (side_v),
        // while row 2 and col 1 give 7, which is past the last of the seven entries, so nothing is
        // drawn.
        val index = row * 3 + col
        if (index >= layoutOptions.size) return
        // Only the display name is used, and page.layoutIndex stores the list position, so
        // reordering layoutOptions changes which layout a stored index means.
        val (_, title) = layoutOptions[index]
        Button {
            attr {
                flex(1f)
                marginRight(10f)
                marginTop(10f)
                height(36f)
                borderRadius(10f)
                // Highlight and title color both compare page.layoutIndex with this button's
                // index.
                backgroundColor(
                    if (page.layoutIndex == index) ThemeColors.colorOptionSelected else ThemeColors.colorBgCard
                )
                titleAttr {
                    text(title)
                    fontSize(12f)
                    color(if (page.layoutIndex == index) ThemeColors.colorBgMain else ThemeColors.colorTextPrimary)
                }
            }
            // 处理中时忽略点击
            event {
                click { if (!page.processing) page.layoutIndex = index }
            }
        }
    }
}
