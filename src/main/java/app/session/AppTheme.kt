/*
 * Alias names for ThemeColors values, read once when AppTheme is first used. BLUE_2 is the
 * gradient start and BLUE the gradient end.
 */
package app.session

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color

/** 常量写法的主题色，与 ThemeColors 同值；BLUE_2 → BLUE 为按钮渐变 */
object AppTheme {
    val BG: Color = ThemeColors.pageBackground
    val SURFACE: Color = ThemeColors.surface
    val TEXT_PRIMARY: Color = ThemeColors.textPrimary
    val BLUE: Color = ThemeColors.gradientEnd
    val BLUE_2: Color = ThemeColors.gradientStart
    val SHADOW_SM: BoxShadow = ThemeColors.cardShadow
}
