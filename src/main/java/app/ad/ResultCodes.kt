package app.ad

/**
 * 页面回传给原生侧的结果值。
 */
object ResultCodes {

    /** 首页 Tab 是否被切走（暂停） */
    var paused: Boolean = false
        private set

    fun setPaused(value: Boolean) {
        paused = value
    }

    /** 页面关闭时回传的结果：与创建时的 true 相对 */
    fun closeResult(): Boolean = false
}
