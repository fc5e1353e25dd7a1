/*
 * Holds ValidatedInput's settings as plain fields read through getters; nothing here is
 * observable, so this class does not push values set after the component builds. Null colors and
 * non-positive lengths mean ValidatedInput uses Theme colors or skips that limit.
 */
package app.widget

import com.tencent.kuikly.core.base.ComposeAttr

/**
 * ValidatedInput 的可配置属性。
 * - 透传常用 InputAttr：placeholder
 * - 文本来源：可传入固定 text 或 textProvider 动态提供
 * - 这些属性使用普通成员变量（不需要观察）
 */
class ValidatedInputAttr : ComposeAttr() {

    /** 占位文本 */
    private var placeholder: String = ""

    /** 指定占位文本的颜色 */
    private var placeholderColor: Long? = null

    /** 指定输入文本的颜色 */
    private var textColor: Long? = null

    /** 输入框背景颜色 */
    private var backgroundColor: Long? = null

    /** 最大字符数（仅当 >0 时生效） */
    private var maxLength: Int = 0

    /** 最小字符数（仅当 >0 时生效） */
    private var minLength: Int = 0

    /** 是否是密码框 */
    private var password: Boolean = false

    /** 是否使用数字键盘输入，当 [required] 为 true 时自动使用 */
    private var numberKeyboard: Boolean = false

    /** 是否允许编辑 */
    private var editable: Boolean = true

    /** 是否为必填（若为 true，则要求手机号校验通过） */
    private var required: Boolean = false

    /** 是否展示清除按钮（在允许编辑的前提下生效） */
    private var clearable: Boolean = false

    /** 固定文本 */
    private var text: String = ""

    /** 动态文本提供者，优先于 [text] */
    private var textProvider: (() -> String?)? = null

    /** 设置占位文本 */
    fun placeholder(v: String) {
        placeholder = v
    }

    /**
     * An empty placeholder makes ValidatedInput skip the placeholder attribute entirely.
     */
    fun getPlaceholder(): String = placeholder

    /**
     * Null means ValidatedInput falls back to Theme.hintColor().
     */
    fun getPlaceholderColor(): Long? = placeholderColor

    /**
     * Null means ValidatedInput falls back to Theme.textColor().
     */
    fun getTextColor(): Long? = textColor

    /**
     * Null means Theme.inputBackgroundColor() is used for the input row.
     */
    fun getBackgroundColor(): Long? = backgroundColor

    fun getMaxLength(): Int = maxLength

    fun getMinLength(): Int = minLength

    fun isPassword(): Boolean = password

    fun isNumberKeyboard(): Boolean = numberKeyboard

    fun isEditable(): Boolean = editable

    /**
     * True also forces the number keyboard and the phone-number check in ValidatedInput.
     */
    fun isRequired(): Boolean = required

    /**
     * Only takes effect together with isEditable(); both are read once when the body builds.
     */
    fun isClearable(): Boolean = clearable
    /** 设置动态文本提供者；优先于 [text] */
    fun setTextProvider(provider: () -> String?) {
        // ValidatedInput calls the provider once in didInit and again whenever its text binding
        // re-evaluates.
        textProvider = provider
    }

    /** 占位文本颜色 */
    fun setPlaceholderColor(value: Long) {
        placeholderColor = value
    }

    /** 输入文本颜色 */
    fun setTextColor(value: Long) {
        textColor = value
    }

    /** 输入框背景颜色 */
    fun setBackgroundColor(value: Long) {
        backgroundColor = value
    }

    /** 最大长度（<=0 表示不限制） */
    fun setMaxLength(value: Int) {
        maxLength = value
    }

    /** 是否数字键盘 */
    fun setNumberKeyboard(value: Boolean) {
        numberKeyboard = value
    }

    /** 是否必填（若为 true 则要求 11 位手机号） */
    fun setRequired(value: Boolean) {
        required = value
    }

    fun getText(): String = text

    fun getTextProvider(): (() -> String?)? = textProvider

}
