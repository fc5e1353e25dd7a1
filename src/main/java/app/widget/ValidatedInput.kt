/*
 * Renders an input row with an optional clear button, followed by an error line, and keeps
 * displayText in step with two sources: user typing through textDidChange and the attr's text
 * source through a binding set up in didInit. Typing runs validate and reports the text to
 * event.handler; clearing resets text and error and reports an empty string. Programmatic changes
 * reach the native input through the cached inputView, and styling reads ValidatedInputAttr with
 * Theme fallbacks.
 */
package app.widget

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.InputAttr
import com.tencent.kuikly.core.views.InputEvent
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextEvent
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Input

/**
 * Kuikly DSL 风格的输入框组件。支持高度可配置、自定义文本来源与样式。
 */
class ValidatedInput : ComposeView<ValidatedInputAttr, TextChangeEvent>() {

    /** 缓存对 input 视图的引用，用于在文本变化时同步 setText */
    private var inputView: InputView? = null

    /**
     * 输入框当前显示文本。
     * - 通过 `didInit` 绑定 textProvider 的变更并在变化时立即写入
     * - 用户输入（textDidChange）时也立即写入
     * 使用可观察属性，赋值后自动触发 ComposeView 重绘
     */
    private var displayText by observable("")

    /**
     * 错误提示文本。
     * - required 且为空时不显示错误
     * - 验证失败时展示对应提示
     * 使用可观察属性，赋值后自动触发 ComposeView 重绘
     */
    private var errorMsg by observable("")

    override fun createAttr() = ValidatedInputAttr()

    override fun createEvent() = TextChangeEvent()

    override fun body(): ViewBuilder {
        return {
            View {
                attr { configureColumnAttr(this) }
                View {
                    attr { configureRowAttr(this) }

                    Input {
                        // Captured while the body is built; didInit's binding and the clear button
                        // push text into the native input through this reference.
                        inputView = this
                        attr { configureInputAttr(this) }
                        event { configureInputEvent(this) }
                    }

                    /**
                     * 是否有文本（用于显示清除按钮）
                     */
                    fun hasTextCondition(): Boolean {
                        // Reading the observable displayText here lets the clear-button vif
                        // re-evaluate as text is typed or cleared.
                        return displayText.isNotEmpty()
                    }
                    // 当 clearable 且 editable 为 true 时
                    if (this@ValidatedInput.attr.isClearable() && this@ValidatedInput.attr.isEditable()) {
                        fun buildClearCondition(vif: ConditionView) {
                            vif.Text {
                                attr { configureClearTextAttr(this) }
                                event { configureClearEvent(this) }
                            }
                        }
                        // The enclosing plain if reads clearable and editable once, when the body
                        // is built, unlike this reactive vif on the text.
                        vif({ hasTextCondition() }) { buildClearCondition(this) }
                    }
                }

                fun hasErrorCondition(): Boolean {
                    return errorMsg.isNotEmpty()
                }
                fun buildErrorCondition(vif: ConditionView) {
                    vif.Text {
                        attr { configureErrorTextAttr(this) }
                    }
                }
                // The error line exists only while errorMsg is non-empty, so validate returning an
                // empty string removes it.
                vif({ hasErrorCondition() }) { buildErrorCondition(this) }
            }
        }
    }

    override fun didInit() {
        // Seeds displayText from the provider, falling back to the fixed text when there is no
        // provider or it returns null.
        displayText = attr.getTextProvider()?.invoke() ?: attr.getText()

        var isFirst = true
        // isFirst drops the first value the binding reports, since displayText has just been
        // seeded from the same source.
        bindValueChange({ bindTextSource() }) {
            val finalStr = it as? String ?: return@bindValueChange
            if (isFirst) {
                isFirst = false
                return@bindValueChange
            }
            // Skips echoes: when typing gives "abc", textDidChange has already set displayText to
            // "abc", so a provider that then returns "abc" causes no setText.
            if (finalStr != displayText) {
                displayText = finalStr
                inputView?.setText(finalStr)
            }
        }
        super.didInit()
    }

    private fun configureInputAttr(inputAttr: InputAttr) {
        inputAttr.apply {
            flex(1f)
            fontSize(15f)
            this.color(Color(attr.getTextColor() ?: Theme.textColor()))
            placeholderColor(Color(attr.getPlaceholderColor() ?: Theme.hintColor()))
            minWidth(120f)
            height(Theme.inputHeight())
            // 直接通过 text 属性绑定动态文本，并在输入变化时同步 displayText
            if (attr.getPlaceholder().isNotEmpty()) {
                placeholder(attr.getPlaceholder())
            }
            text(displayText)
            if (attr.isPassword()) {
                keyboardTypePassword()
            }
            // Required fields get the number keyboard because validate then expects an 11-digit
            // phone number.
            if (attr.isNumberKeyboard() || attr.isRequired()) {
                keyboardTypeNumber()
            }
            editable(attr.isEditable())
        }
    }

    private fun configureClearTextAttr(textAttr: TextAttr) {
        textAttr.apply {
            fontSize(16f)
            lineHeight(20f)
            color(Color(Theme.hintColor()))
            marginLeft(6f)
            text("×")
        }
    }

    private fun configureClearEvent(textEvent: TextEvent) {
        textEvent.click {
            // Clearing bypasses validate and empties errorMsg directly, so no length error shows
            // for the empty field.
            displayText = ""
            inputView?.setText("")
            errorMsg = ""
            event.handler?.invoke("")
        }
    }

    private fun configureInputEvent(inputEvent: InputEvent) {
        inputEvent.textDidChange {
            displayText = it.text
            errorMsg = validate(it.text)
            event.handler?.invoke(it.text)
        }
    }

    private fun configureErrorTextAttr(textAttr: TextAttr) {
        textAttr.apply {
            text(errorMsg)
            fontSize(12f)
            color(Color(Theme.errorColor()))
            marginTop(4f)
            marginLeft(4f)
        }
    }

    private fun DivView.configureColumnAttr(attr: DivAttr) {
        attr.apply {
            flexDirectionColumn()
        }
    }

    private fun DivView.configureRowAttr(attr: DivAttr) {
        attr.apply {
            flexDirectionRow()
            alignItemsCenter()
            backgroundColor(this@ValidatedInput.attr.getBackgroundColor() ?: Theme.inputBackgroundColor())
            borderRadius(Theme.inputRadius())
            paddingLeft(Theme.horizontalPadding())
            paddingRight(Theme.horizontalPadding())
            height(Theme.inputHeight())
        }
    }

    /**
     * 根据 `ValidatedInputAttr` 构建文本绑定源。
     *
     * 优先使用 `textProvider` 提供的动态值；若未提供或返回 null 则退化为 `text` 的固定值。
     *
     * @return 当前文本来源值
     */
    private fun bindTextSource(): Any {
        val fromProvider = attr.getTextProvider()
        // A null from the provider falls back to the fixed text, so the binding always yields a
        // String.
        return fromProvider?.invoke() ?: attr.getText()
    }

    /**
     * 基础验证：
     * - required：为空时不提示；否则要求为 11 位手机号（若校验正则不匹配则认为无效）
     * - minLength/maxLength：长度限制（仅当 >0 时生效）
     * @return 错误提示字符串；为空字符串时表示通过
     */
    private fun validate(value: String): String {
        // Order matters: an empty required field passes before any check, and the phone check runs
        // before the length limits. With minLength 6 and not required, "abc" returns the
        // minimum-length message and an empty value fails the same way; with required set, "12345"
        // fails the phone pattern.
        if (value.isEmpty() && attr.isRequired()) return ""
        if (attr.isRequired()) {
            // The pattern is 1, then a digit from 3 to 9, then nine digits: 11 digits in all.
            val regex = "^1[3-9]\\d{9}$"
            if (!regex.toRegex().matches(value)) return "手机号格式不正确"
        }
        // A required value that matched the pattern is 11 characters long, so only a minLength
        // above 11 or a maxLength below 11 can still reject it.
        if (attr.getMinLength() > 0 && value.length < attr.getMinLength()) {
            return "最少需要${attr.getMinLength()}个字符"
        }
        if (attr.getMaxLength() > 0 && value.length > attr.getMaxLength()) {
            return "最多需要${attr.getMaxLength()}个字符"
        }
        return ""
    }
}
