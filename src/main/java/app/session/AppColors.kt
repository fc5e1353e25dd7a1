/*
 * Short aliases for ThemeColors values, copied once when AppColors is first used. TEXT_MUTED takes
 * textSecondary, not the hint colour that ThemeColors.textMuted() returns.
 */
package app.session

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color

/** 常量写法的主题色，与 ThemeColors 同值 */
object AppColors {
    val PAGE_BG: Color = ThemeColors.pageBackground
    val CARD: Color = ThemeColors.surface
    val CARD_SOFT: Color = ThemeColors.chipBackground
    val CARD_SHADOW: BoxShadow = ThemeColors.cardShadow
    val PRIMARY: Color = ThemeColors.primary
    val TEXT_PRIMARY: Color = ThemeColors.textPrimary
    val TEXT_MUTED: Color = ThemeColors.textSecondary
}
