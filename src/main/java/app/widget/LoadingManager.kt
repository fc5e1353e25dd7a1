package app.widget

/**
 * 全局加载状态管理器
 * 支持所有Pager的加载提示
 */
object LoadingManager {
    // 每个 Pager 独立的加载状态
    private val loadingStates = mutableMapOf<String, LoadingState>()
    // 每个 Pager 独立的 LoadingView 引用
    private val hosts = mutableMapOf<String, app.widget.LoadingView>()

    class LoadingState(
        var visible: Boolean,
        var text: String
    )

    /**
     * 注册或更新 LoadingView host
     */
    fun attach(pagerId: String, host: app.widget.LoadingView) {
        this.hosts[pagerId] = host
        // 同步 host 当前状态
        val state = loadingStates[pagerId]
        // Replays a show() made before this host attached. With no stored state the host starts
        // hidden.
        host.showLoading(
            state?.visible ?: false,
            state?.text ?: "请求中..."
        )
    }

    /**
     * 卸载 LoadingView host 引用并清除该 Pager 的加载状态。
     * 使用 identity 比较防止误删其他视图的 host。
     */
    fun detach(pagerId: String, host: app.widget.LoadingView) {
        if (this.hosts[pagerId] === host) {
            // Only the still-registered host clears; a newer host and its state stay.
            this.hosts.remove(pagerId)
            loadingStates.remove(pagerId)
        }
    }

    /**
     * 隐藏加载状态
     */
    fun hide(pagerId: String) {
        // Dropping the state means a later attach starts hidden.
        loadingStates.remove(pagerId)
        hosts[pagerId]?.showLoading(false, "请求中...")
    }

    /**
     * 显示加载状态
     */
    fun show(pagerId: String, text: String) {
        // State is kept even without a host, so attach can show it later.
        val state = loadingStates.getOrPut(pagerId) { LoadingState(false, "请求中...") }
        state.visible = true
        state.text = text
        hosts[pagerId]?.showLoading(true, text)
    }
}
