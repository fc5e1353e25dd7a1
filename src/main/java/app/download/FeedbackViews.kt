/*
 * Builds the reusable pieces of the ticket submission form: one selectable chip per feedback type,
 * rounded rows that hold input content, and field labels. Each type chip reads page.typeIndex when
 * it is built to pick its colours, and writes its own index back on click. The three aliases at
 * the end forward unchanged to the builders above.
 */
package app.download

import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

internal object FeedbackViews {

    /**
     * Pairs of numeric id and label; callers select by list position, so typeIndex 0 means id 1.
     */
    val feedbackTypes = listOf(
        1 to "BUG反馈",
        2 to "功能建议",
        3 to "积分申诉",
        4 to "退款申请",
        5 to "商务合作"
    )

    fun addFeedbackButton(container: ViewContainer<*, *>, page: TicketSubmitPage, typeIndex: Int) {
        // typeIndex must lie in 0..4, otherwise the list lookup throws IndexOutOfBoundsException;
        // the numeric id is ignored here.
        val (_, name) = feedbackTypes[typeIndex]
        container.Button {
            attr {
                marginRight(10f)
                marginTop(10f)
                padding(8f, 14f, 8f, 14f)
                borderRadius(17f)
                // The selected chip gets the primary background with onPrimary text, and every
                // other chip gets surface with textPrimary.
                backgroundColor(if (page.typeIndex == typeIndex) ThemeColors.primary() else ThemeColors.surface())
                titleAttr {
                    text(name)
                    fontSize(13f)
                    color(if (page.typeIndex == typeIndex) ThemeColors.onPrimary() else ThemeColors.textPrimary())
                }
            }
            event {
                click {
                    // Stores the list position, not the numeric id from the pair.
                    page.typeIndex = typeIndex
                }
            }
        }
    }

    /**
     * Makes a 50-high rounded horizontal box with centred items and runs the caller's lambda
     * inside it, so whatever it adds sits in that box.
     */
    fun addDiv(container: ViewContainer<*, *>, child: ViewContainer<*, *>.() -> Unit) {
        container.View {
            attr {
                height(50f)
                borderRadius(12f)
                backgroundColor(ThemeColors.surface())
                flexDirectionRow()
                alignItemsCenter()
                padding(0f, 12f, 0f, 12f)
            }
            child.invoke(this)
        }
    }

    // Required fields get a leading red asterisk, optional ones a trailing "选填" hint
    fun addFormRow(container: ViewContainer<*, *>, title: String, required: Boolean) {
        container.Row {
            attr {
                // Only a label with exactly this text gets the smaller 14 top margin; all others
                // get 16.
                marginTop(if (title == "标题") 14f else 16f)
                marginBottom(8f)
                flexDirectionRow()
                alignItemsCenter()
            }
            if (required) {
                Text {
                    attr {
                        marginRight(3f)
                        fontSize(13f)
                        color(Color(0xFFE04A4A))
                        text("*")
                    }
                }
            }
            Text {
                attr { styleText(title) }
            }
            if (!required) {
                Text {
                    attr {
                        marginLeft(6f)
                        fontSize(11f)
                        color(ThemeColors.textSecondary())
                        text("选填")
                    }
                }
            }
        }
    }

    /**
     * Label style shared by every form row title.
     */
    private fun TextAttr.styleText(str: String) {
        fontSize(14f)
        fontWeightBold()
        color(ThemeColors.textPrimary())
        text(str)
    }

    // Names TicketSubmitPage calls these under.
    fun addButton(container: ViewContainer<*, *>, page: TicketSubmitPage, typeIndex: Int) = addFeedbackButton(container, page, typeIndex)
    fun addRow(container: ViewContainer<*, *>, title: String, required: Boolean) = addFormRow(container, title, required)
    fun FieldBox(container: ViewContainer<*, *>, child: ViewContainer<*, *>.() -> Unit) = addDiv(container, child)
}
