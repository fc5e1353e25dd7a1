package app.session

/** 应用信息与构建开关 */
object AppInfo {
    /**
     * Fixed name; neither switch below reads any setting.
     */
    fun appName(): String = "AVC"

    /** 精简版只展示部分功能；本构建为完整版 */
    fun isLiteVersion(): Boolean = false

    /** 自助模式下不提供充值入口；本构建未开启 */
    fun isSelfServiceEnabled(): Boolean = false
}
