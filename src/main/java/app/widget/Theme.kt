/*
 * Fixed style constants read by the input and loading views; each getter returns one literal, so
 * styling never varies at runtime.
 */
package app.widget

/** 输入框与加载指示器的默认样式（颜色为 0xAARRGGBB） */
object Theme {
    fun textColor(): Long = 0xFF2A3140

    fun hintColor(): Long = 0xFFB0BEC5

    fun errorColor(): Long = 0xFFE64545

    fun inputBackgroundColor(): Long = 0xFFF5F7FB

    /** 强调色（加载圆点） */
    fun defaultColor(): Long = 0xFF2F80FF

    fun inputHeight(): Float = 44f

    fun inputRadius(): Float = 10f

    fun horizontalPadding(): Float = 12f
}
