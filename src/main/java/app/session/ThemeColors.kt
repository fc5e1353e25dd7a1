/*
 * Holds the app's single light palette. Twelve private colours and two shadows are built once when
 * the object initializes, and every public property or function returns one of those shared
 * instances. Many names map to each value, so changing one private constant recolours all of its
 * aliases, as well as AppColors and AppTheme, which copy from here. A property and a function of
 * the same name can both exist because the property compiles to a getX getter, not to x().
 */
package app.session

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color

/**
 * 全应用共用的浅色主题。
 *
 * 页面以属性（ThemeColors.surface）或函数（ThemeColors.surface()）两种写法取色，两者同值；
 * 阴影类名称返回 BoxShadow，其余返回 Color。
 */
object ThemeColors {
    /**
     * All values live here; the public names below only return them and never build new Color
     * objects.
     */
    private val BRAND = Color(0xFF2F80FF)
    private val BRAND_DARK = Color(0xFF2B6BE4)
    private val BRAND_LIGHT = Color(0xFFEAF4FF)
    private val GRADIENT_START = Color(0xFF5B9BFF)
    private val GRADIENT_MIDDLE = Color(0xFF4589FF)
    private val GRADIENT_END = Color(0xFF2F6BFF)
    private val PAGE_BG = Color(0xFFF5F7FB)
    private val SURFACE = Color(0xFFFFFFFF)
    private val MUTED_BG = Color(0xFFF0F1F4)
    private val TEXT_PRIMARY = Color(0xFF2A3140)
    private val TEXT_SECONDARY = Color(0xFF646A73)
    private val TEXT_HINT = Color(0xFFB0BEC5)
    private val EGG_YELLOW = Color(0xFFFFF4D6)
    private val PEACH_YELLOW = Color(0xFFFFE8D6)
    /**
     * Used by cardShadow, shadow, shadowCard, shadowMain and, through them, AppColors.CARD_SHADOW
     * and AppTheme.SHADOW_SM.
     */
    private val CARD_SHADOW = BoxShadow(0f, 4f, 16f, Color(0x14000000))
    private val SOFT_SHADOW = BoxShadow(0f, 2f, 8f, Color(0x0F000000))

    /** 当前主题（即本对象） */
    val current: ThemeColors get() = this
    /**
     * current, instance and theme all return the object itself, so either
     * ThemeColors.current.primary or ThemeColors.primary gives the same colour.
     */
    val instance: ThemeColors get() = this
    val theme: ThemeColors get() = this

    // 品牌主色
    val accent: Color get() = BRAND
    /**
     * Every name in this group, including the selected-state ones, returns BRAND.
     */
    fun accent(): Color = BRAND
    val accentColor: Color get() = BRAND
    fun accentColor(): Color = BRAND
    val primary: Color get() = BRAND
    fun primary(): Color = BRAND
    val primaryColor: Color get() = BRAND
    fun primaryColor(): Color = BRAND
    fun brandColor(): Color = BRAND
    val colorPrimary: Color get() = BRAND
    @JvmName("getAccentOf") fun getAccent(): Color = BRAND
    @JvmName("getPrimaryOf") fun getPrimary(): Color = BRAND
    fun highlight(): Color = BRAND
    val colorOptionSelected: Color get() = BRAND
    fun selectedText(): Color = BRAND
    fun selectedTextColor(): Color = BRAND

    // 深品牌色
    val accentDark: Color get() = BRAND_DARK
    /**
     * Every name in this group returns BRAND_DARK, accentText included.
     */
    fun accentDark(): Color = BRAND_DARK
    fun accentDeep(): Color = BRAND_DARK
    val primaryDark: Color get() = BRAND_DARK
    fun primaryDark(): Color = BRAND_DARK
    @JvmName("getPrimaryDeepOf") fun getPrimaryDeep(): Color = BRAND_DARK
    fun accentText(): Color = BRAND_DARK

    // 浅品牌底色
    fun accentLight(): Color = BRAND_LIGHT
    /**
     * Every name in this group returns BRAND_LIGHT, the selected and tag backgrounds included.
     */
    fun primaryLight(): Color = BRAND_LIGHT
    fun primarySoft(): Color = BRAND_LIGHT
    fun selectedBackground(): Color = BRAND_LIGHT
    fun selectedBackgroundColor(): Color = BRAND_LIGHT
    fun chipSelectedBackground(): Color = BRAND_LIGHT
    fun tagBackground(): Color = BRAND_LIGHT
    val light: Color get() = BRAND_LIGHT
    fun lightColor(): Color = BRAND_LIGHT

    // 渐变起点
    val gradientStart: Color get() = GRADIENT_START
    /**
     * Every button, action and progress "start" name here returns GRADIENT_START.
     */
    fun gradientStart(): Color = GRADIENT_START
    val accentStart: Color get() = GRADIENT_START
    fun accentStart(): Color = GRADIENT_START
    fun accentStartColor(): Color = GRADIENT_START
    fun primaryStart(): Color = GRADIENT_START
    val primaryGradientStart: Color get() = GRADIENT_START
    fun primaryGradientStart(): Color = GRADIENT_START
    val accentGradientStart: Color get() = GRADIENT_START
    val buttonGradientStart: Color get() = GRADIENT_START
    fun buttonGradientStart(): Color = GRADIENT_START
    fun buttonStart(): Color = GRADIENT_START
    fun buttonStartColor(): Color = GRADIENT_START
    val actionGradientStart: Color get() = GRADIENT_START
    fun actionGradientStart(): Color = GRADIENT_START
    fun actionStart(): Color = GRADIENT_START
    fun brandStart(): Color = GRADIENT_START
    fun convertStart(): Color = GRADIENT_START
    fun compressGradientStart(): Color = GRADIENT_START
    val mixButtonStart: Color get() = GRADIENT_START
    fun processStart(): Color = GRADIENT_START
    fun progressStart(): Color = GRADIENT_START
    fun selectedStart(): Color = GRADIENT_START
    fun chipSelectedStart(): Color = GRADIENT_START
    fun startGradientStart(): Color = GRADIENT_START
    fun verticalStart(): Color = GRADIENT_START
    fun gradientFirst(): Color = GRADIENT_START

    // 渐变中段
    val gradientMiddle: Color get() = GRADIENT_MIDDLE
    /**
     * GRADIENT_MIDDLE is reached only through gradientMiddle and gradientSecond.
     */
    fun gradientMiddle(): Color = GRADIENT_MIDDLE
    fun gradientSecond(): Color = GRADIENT_MIDDLE

    // 渐变终点
    val gradientEnd: Color get() = GRADIENT_END
    /**
     * Every "end" name here returns GRADIENT_END, gradientThird included.
     */
    fun gradientEnd(): Color = GRADIENT_END
    val accentEnd: Color get() = GRADIENT_END
    fun accentEnd(): Color = GRADIENT_END
    fun accentEndColor(): Color = GRADIENT_END
    fun primaryEnd(): Color = GRADIENT_END
    fun primaryEndColor(): Color = GRADIENT_END
    val primaryGradientEnd: Color get() = GRADIENT_END
    fun primaryGradientEnd(): Color = GRADIENT_END
    val accentGradientEnd: Color get() = GRADIENT_END
    val buttonGradientEnd: Color get() = GRADIENT_END
    fun buttonGradientEnd(): Color = GRADIENT_END
    fun buttonEndColor(): Color = GRADIENT_END
    fun selectedEnd(): Color = GRADIENT_END
    fun chipSelectedEnd(): Color = GRADIENT_END
    fun gradientThird(): Color = GRADIENT_END
    val colorPrimaryEnd: Color get() = GRADIENT_END

    // 页面背景
    val pageBackground: Color get() = PAGE_BG
    /**
     * Every page-background name returns PAGE_BG; getBgEnd() returns PAGE_BG too, not a gradient
     * end.
     */
    fun pageBackground(): Color = PAGE_BG
    val background: Color get() = PAGE_BG
    fun background(): Color = PAGE_BG
    val bg: Color get() = PAGE_BG
    fun bg(): Color = PAGE_BG
    fun pageBg(): Color = PAGE_BG
    val colorBgMain: Color get() = PAGE_BG
    @JvmName("getBgOf") fun getBg(): Color = PAGE_BG
    @JvmName("getBgEndOf") fun getBgEnd(): Color = PAGE_BG

    // 卡片、栏与白底
    val surface: Color get() = SURFACE
    /**
     * Every name here returns the SURFACE colour, including the foreground-on-brand names
     * onPrimary, onAccent and onAccentColor.
     */
    fun surface(): Color = SURFACE
    fun surfaceColor(): Color = SURFACE
    val white: Color get() = SURFACE
    fun white(): Color = SURFACE
    fun card(): Color = SURFACE
    val cardBackground: Color get() = SURFACE
    fun cardBackground(): Color = SURFACE
    val bgCard: Color get() = SURFACE
    val colorBgCard: Color get() = SURFACE
    /**
     * getCard is renamed on the JVM as well, although no property card is declared here.
     */
    @JvmName("getCardOf") fun getCard(): Color = SURFACE
    fun onPrimary(): Color = SURFACE
    fun onAccent(): Color = SURFACE
    fun onAccentColor(): Color = SURFACE
    fun panel(): Color = SURFACE
    val headerBackground: Color get() = SURFACE
    fun barBackground(): Color = SURFACE
    fun neutral(): Color = SURFACE
    fun neutralColor(): Color = SURFACE

    // 弱化底色（未选中、输入框、轨道）
    val mutedBackground: Color get() = MUTED_BG
    /**
     * Every idle, input, track and unselected name here returns MUTED_BG.
     */
    fun mutedBackground(): Color = MUTED_BG
    val chipBackground: Color get() = MUTED_BG
    fun chipBackground(): Color = MUTED_BG
    fun chipIdle(): Color = MUTED_BG
    fun unselected(): Color = MUTED_BG
    fun gradientIdle(): Color = MUTED_BG
    fun mutedGradient(): Color = MUTED_BG
    fun mutedFill(): Color = MUTED_BG
    fun fillLight(): Color = MUTED_BG
    val neutralFill: Color get() = MUTED_BG
    val surfaceVariant: Color get() = MUTED_BG
    fun surfaceVariant(): Color = MUTED_BG
    val surfaceMuted: Color get() = MUTED_BG
    fun inputBackground(): Color = MUTED_BG
    fun normalBackground(): Color = MUTED_BG
    fun normalBackgroundColor(): Color = MUTED_BG
    val itemBackground: Color get() = MUTED_BG
    fun itemBackground(): Color = MUTED_BG
    fun trackBackground(): Color = MUTED_BG
    fun progressTrack(): Color = MUTED_BG
    fun trackColor(): Color = MUTED_BG
    fun thumbnailBackground(): Color = MUTED_BG
    fun previewBackground(): Color = MUTED_BG
    fun buttonBackground(): Color = MUTED_BG
    fun subtle(): Color = MUTED_BG

    // 主文字
    val textPrimary: Color get() = TEXT_PRIMARY
    /**
     * Every main-text, title and value name here returns TEXT_PRIMARY, onSurface and onBackground
     * included.
     */
    fun textPrimary(): Color = TEXT_PRIMARY
    val primaryText: Color get() = TEXT_PRIMARY
    fun primaryText(): Color = TEXT_PRIMARY
    val primaryTextColor: Color get() = TEXT_PRIMARY
    fun primaryTextColor(): Color = TEXT_PRIMARY
    val title: Color get() = TEXT_PRIMARY
    val titleColor: Color get() = TEXT_PRIMARY
    fun titleColor(): Color = TEXT_PRIMARY
    fun titleText(): Color = TEXT_PRIMARY
    val textColor: Color get() = TEXT_PRIMARY
    fun textColor(): Color = TEXT_PRIMARY
    val text: Color get() = TEXT_PRIMARY
    fun textMain(): Color = TEXT_PRIMARY
    fun textDark(): Color = TEXT_PRIMARY
    fun strongText(): Color = TEXT_PRIMARY
    val strong: Color get() = TEXT_PRIMARY
    val onBackground: Color get() = TEXT_PRIMARY
    fun onSurface(): Color = TEXT_PRIMARY
    val colorTextPrimary: Color get() = TEXT_PRIMARY
    @JvmName("getTextOf") fun getText(): Color = TEXT_PRIMARY
    fun valueColor(): Color = TEXT_PRIMARY
    fun valueTextColor(): Color = TEXT_PRIMARY
    fun sectionTitleColor(): Color = TEXT_PRIMARY

    // 次要文字
    val textSecondary: Color get() = TEXT_SECONDARY
    /**
     * Every secondary, label and description name here returns TEXT_SECONDARY.
     */
    fun textSecondary(): Color = TEXT_SECONDARY
    val secondaryText: Color get() = TEXT_SECONDARY
    fun secondaryText(): Color = TEXT_SECONDARY
    fun secondaryTextColor(): Color = TEXT_SECONDARY
    fun descColor(): Color = TEXT_SECONDARY
    fun labelColor(): Color = TEXT_SECONDARY
    val subtitleColor: Color get() = TEXT_SECONDARY
    val colorTextSecondary: Color get() = TEXT_SECONDARY
    @JvmName("getTextSecondaryOf") fun getTextSecondary(): Color = TEXT_SECONDARY
    val secondary: Color get() = TEXT_SECONDARY
    fun secondary(): Color = TEXT_SECONDARY
    val secondaryColor: Color get() = TEXT_SECONDARY
    fun secondaryColor(): Color = TEXT_SECONDARY
    fun normalText(): Color = TEXT_SECONDARY
    fun normalTextColor(): Color = TEXT_SECONDARY

    // 提示文字
    val textHint: Color get() = TEXT_HINT
    /**
     * Every hint and placeholder name here returns TEXT_HINT.
     */
    fun textHint(): Color = TEXT_HINT
    fun hintColor(): Color = TEXT_HINT
    fun hintTextColor(): Color = TEXT_HINT
    fun placeholderColor(): Color = TEXT_HINT
    /**
     * textMuted and the muted names give the hint colour, while AppColors.TEXT_MUTED gives
     * textSecondary, so the two "muted" names differ.
     */
    fun textMuted(): Color = TEXT_HINT
    val muted: Color get() = TEXT_HINT
    val mutedText: Color get() = TEXT_HINT
    fun mutedText(): Color = TEXT_HINT
    val mutedColor: Color get() = TEXT_HINT

    // 蛋黄色
    fun eggYellow(): Color = EGG_YELLOW

    // 桃黄色
    fun peachYellow(): Color = PEACH_YELLOW

    // 卡片阴影
    val cardShadow: BoxShadow get() = CARD_SHADOW
    /**
     * Every name here returns the same CARD_SHADOW instance.
     */
    fun cardShadow(): BoxShadow = CARD_SHADOW
    val shadow: BoxShadow get() = CARD_SHADOW
    fun shadow(): BoxShadow = CARD_SHADOW
    val shadowCard: BoxShadow get() = CARD_SHADOW
    val shadowMain: BoxShadow get() = CARD_SHADOW
    @JvmName("getCardShadowOf") fun getCardShadow(): BoxShadow = CARD_SHADOW

    // 浅阴影
    fun softShadow(): BoxShadow = SOFT_SHADOW
}
