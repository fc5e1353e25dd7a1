/*
 * Container view that loads a YLH UnifiedBannerView on demand and shows it with a thin top
 * divider. Callers set a posId with setPosId and later call loadBanner. On success the listener
 * puts the banner inside this view, makes it visible and calls onAdReceive; on failure it stays
 * hidden and onAdError is called. The state shared by these methods is posId, bannerView and
 * loading. destroyBannerView resets all three, and it runs on a posId change, on release and when
 * the view is detached.
 */
package cn.calviria.app.avc

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError

/**
 * 自定义 Banner 广告容器。
 *
 * <p>本类封装 YLH Banner：组件内部持有一个 {@link UnifiedBannerView} 作为实际的广告视图，
 * 在 detach 时销毁 YLH 视图以释放资源。</p>
 *
 * <p><b>PosId 命名规则</b>：本组件不自己组装 posId；上层须将完整 posId 透传进来，
 * 并通过 {@link #setPosId(String)} 注入。组件对 posId 的判断按"切换"处理：</p>
 * <ul>
 *     <li>传入的 posId 不能为空串；空串视为 no-op，不修改现有状态。</li>
 *     <li>新 posId != 当前 posId 时：销毁旧的平台 banner，仅记录新 posId，且<b>不会立即发起网络请求</b>。</li>
 *     <li>新 posId == 当前 posId 且当前已经持有一个 banner 实例时：保持原有 banner/状态，不重建。</li>
 *     <li>新 posId == 当前 posId 但 banner 实例当前为空：同样销毁并复位 loading 等运行态，依旧不会立即发起网络。</li>
 * </ul>
 *
 * <p><b>加载时机</b>：本组件不会在 {@code onAttachedToWindow} 中自动发起网络加载。仅当显式
 * 调用 {@link #loadBanner()} 时才真正触发 YLH {@code UnifiedBannerView.loadAD()}。</p>
 */
class AdBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /** banner 使用的 posId */
    private var posId: String? = null

    /** 当前活动的平台 Banner 视图 */
    private var bannerView: UnifiedBannerView? = null

    /** 当前是否正在异步加载 */
    private var loading = false

    /** 当 banner 成功加载展示时回调 */
    var onAdReceive: (() -> Unit)? = null

    /** 当 banner 加载失败时回调 */
    var onAdError: ((code: Int, msg: String) -> Unit)? = null

    /** YLH banner 自动刷新间隔 */
    var refreshInterval: Int = 30

    /**
     * 顶部分隔线画笔：使用浅灰色绘制在 banner 顶部。
     * 颜色 #ECEDF1，宽度约 0.5dp（按显示密度自适应，最小 1px）。
     */
    private val dividerPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#ECEDF1")
        style = Paint.Style.FILL
    }

    /** 分隔线像素厚度：0.5dp，至少 1px，惰性求值。 */
    private val dividerHeight by lazy {
        (resources.displayMetrics.density * 0.5f).coerceAtLeast(1f)
    }

    /**
     * Because the view starts GONE, it takes no layout space until onADReceive adds a banner.
     */
    init {
        // 白色背景
        setBackgroundColor(Color.WHITE)
        // 默认隐藏，等到广告回调时再显示
        visibility = GONE
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching also clears posId, so a view that is attached again needs setPosId before
        // loadBanner will request anything.
        release()
    }

    /**
     * 将 YLH Banner 视图放入本容器并显示。
     */
    private fun addBannerView(view: UnifiedBannerView) {
        (view.parent as? ViewGroup)?.removeView(view)
        // A View can have only one parent, so the banner is detached from any earlier parent and
        // the old children are cleared before it is added.
        removeAllViews()
        addView(view, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT,
        ))
        visibility = VISIBLE
    }

    /**
     * 设置 posId。组件外部传入完整的 posId（命名规则由上层拼接）。
     *
     * @return this，方便链式调用。
     *
     * <ul>
     *     <li>空 posId：no-op，不影响 banner 状态。</li>
     *     <li>与当前 posId 不同：切换 posId，销毁旧 banner（如有），仅记录新 posId。</li>
     *     <li>与当前 posId 相同但 banner 实例为空：同样销毁并复位运行态，不会立即加载。</li>
     *     <li>与当前 posId 相同且 banner 已存在：不动作，对已加载完成的场景保持原样。</li>
     * </ul>
     *
     * <p>注意：本方法<b>不会</b>立即发起网络请求，必须由调用方在确定 posId 后显式调用 {@link #loadBanner()}。</p>
     */
    fun setPosId(newPosId: String): AdBannerView = apply {
        if (newPosId.isEmpty()) {
            return@apply
        }
        // bannerView is set before the network call finishes, so calling again with the same posId
        // during an in-flight load also keeps that load.
        if (newPosId == posId && bannerView != null) {
            return@apply
        }
        // 销毁旧 banner，仅记录新 posId，加载由调用方稍后显式触发。
        destroyBannerView()
        posId = newPosId
    }

    /**
     * 释放广告。YLH 组件不再使用时调用。
     */
    fun release() {
        destroyBannerView()
        posId = null
    }

    /** 销毁当前平台的 Banner 视图，释放内部资源 */
    private fun destroyBannerView() {
        // Clearing loading here lets a later loadBanner start again even if the old load never
        // called back.
        loading = false
        logDebug("banner destroy posId=$posId")
        bannerView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            view.destroy()
        }
        bannerView = null
        removeAllViews()
        visibility = GONE
    }

    /**
     * 拉取 Banner；外部在合适时机手动调用。
     * <ul>
     *     <li>去重：已在 loading 或已展示时不再重复请求。</li>
     *     <li>未持有 {@code Activity} 上下文或未设置 posId 时不请求。</li>
     *     <li>未同意隐私协议时不请求。</li>
     * </ul>
     */
    fun loadBanner() {
        // Both an Activity and a posId are required, because the YLH banner is built with the
        // Activity.
        val act = findActivity()
        val currentPosId = posId
        if (act == null || currentPosId == null) {
            logWarn("banner load skipped: activity=${act != null}, posId=$currentPosId")
            return
        }
        // bannerView stays set after onNoAD, so this check also skips later calls until release or
        // a posId change clears it.
        if (loading || bannerView != null) {
            logDebug("banner load skipped: already loading or loaded posId=$currentPosId")
            return
        }
        // Privacy is checked on each call, not once, so a load attempted before consent can be
        // repeated after it.
        if (!KRApplication.instance.isPrivacyAgree()) {
            logWarn("privacy not agreed, skip banner load")
            return
        }
        logInfo("banner loadAD request posId=$currentPosId, refreshInterval=$refreshInterval")
        try {
            // lateinit lets the listener object refer to view even though view is only assigned
            // from the constructor call that takes that listener.
            lateinit var view: UnifiedBannerView
            view = UnifiedBannerView(act, currentPosId, object : UnifiedBannerADListener {
                override fun onADClicked() {
                    logDebug("ylh banner onADClicked posId=$currentPosId")
                }

                override fun onADClosed() {
                    logDebug("ylh banner onADClosed posId=$currentPosId")
                }

                override fun onADExposure() {
                    logDebug("ylh banner onADExposure posId=$currentPosId")
                }

                override fun onADLeftApplication() {
                    logDebug("ylh banner onADLeftApplication posId=$currentPosId")
                }

                override fun onADReceive() {
                    loading = false
                    logInfo("ylh banner onADReceive posId=$currentPosId")
                    addBannerView(view)
                    onAdReceive?.invoke()
                }

                override fun onNoAD(error: AdError?) {
                    loading = false
                    // Hides the container again in case a previous banner made it visible.
                    visibility = GONE
                    logWarn("ylh banner onNoAD code=${error?.errorCode} msg=${error?.errorMsg}")
                    onAdError?.invoke(error?.errorCode ?: -1, error?.errorMsg ?: "unknown")
                }
            })
            view.setRefresh(refreshInterval)
            // Assigned before loadAD so a second loadBanner during the request is deduplicated by
            // the check above.
            bannerView = view
            loading = true
            view.loadAD()
        } catch (e: Exception) {
            // 出现异常时把状态回滚，确保下次有机会重试
            loading = false
            bannerView = null
            logError("ylh banner create/load failed posId=$currentPosId", e)
        }
    }

    /**
     * 顶部 0.5dp 浅灰色分隔线：仅在 visibility == VISIBLE 时才绘制。
     */
    override fun dispatchDraw(canvas: Canvas) {
        // The divider is drawn after the children so it sits on top of the banner. Example: at
        // density 3.0 it is 1.5px tall; at 1.0 the 0.5px result is raised to 1px.
        super.dispatchDraw(canvas)
        if (visibility == VISIBLE) {
            canvas.drawRect(
                0f,
                0f,
                width.toFloat(),
                dividerHeight,
                dividerPaint,
            )
        }
    }

    /**
     * Walks the ContextWrapper chain (a themed wrapper around an Activity, for example) and
     * returns null for a context with no Activity in it.
     */
    private fun findActivity(): Activity? {
        var c: Context? = context
        while (c is ContextWrapper) {
            if (c is Activity) return c
            c = c.baseContext
        }
        return null
    }

    private val logPosId: String get() = posId.orEmpty()

    /**
     * Before a posId is set, or after release, messages are logged without a prefix.
     */
    private fun prefixedMessage(message: String): String {
        return if (logPosId.isEmpty()) message else "posId=$logPosId $message"
    }

    private fun logInfo(message: String): Int = Log.i(TAG, prefixedMessage(message))

    private fun logDebug(message: String): Int = Log.d(TAG, prefixedMessage(message))

    private fun logWarn(message: String): Int = Log.w(TAG, prefixedMessage(message))

    private fun logError(message: String, throwable: Throwable): Int =
        Log.e(TAG, prefixedMessage(message), throwable)

    companion object {
        private const val TAG = "AvcAdBanner"
    }
}
