/*
 * Hosts one native express ad inside a Kuikly view, trying each configured ad platform in turn
 * until one renders. Attaching, a new posId prop or a "loadAD" call reaches loadAd, which builds
 * the platform list and calls tryNextPlatform; that dispatches to the CSJ or YLH loader. A
 * successful render reports a height through adReceive. A failure goes through
 * handlePlatformFailure, which moves to the next entry, and adError fires once the list runs out.
 * The loading, fallbackTried, platformIndex and currentPosId fields are shared across these
 * callbacks, and destroyAds clears the ad views before each reload.
 */
package ad.express

import app.ad.AdConfigItem
import app.ad.AdPlatformType
import app.ad.AvcAdConfig
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import cn.calviria.app.avc.KRApplication
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.nativ.ADSize
import com.qq.e.ads.nativ.NativeExpressAD
import com.qq.e.ads.nativ.NativeExpressADView
import com.qq.e.comm.util.AdError
import com.tencent.kuikly.core.render.android.expand.component.KRView
import d3.b_2
import d3.m0_2
import d3.r_2
import d3.t_2
import d3.u_2

/**
 * slot is the key passed to AvcAdConfig.loadAdConfigs, and it is used only when no posId prop has
 * been set.
 */
open class ExpressAdView(context: Context, private val slot: String = "nativeExpress") : KRView(context) {
  companion object {
    private const val TAG = "AvcAdNativeExpress"
  }

  private fun logDebug(message: String) {
    Log.d(TAG, formatLog(message))
  }

  private fun logWarning(message: String) {
    Log.w(TAG, formatLog(message))
  }

  private fun logError(message: String, throwable: Throwable) {
    Log.e(TAG, formatLog(message), throwable)
  }

  /**
   * currentPosId changes with each platform attempt, so log lines after a fallback carry the new
   * id; it stays empty until the first attempt.
   */
  private fun formatLog(message: String): String {
    return if (currentPosId.isEmpty()) {
      message
    } else {
      "posId=$currentPosId $message"
    }
  }

  /**
   * When this is non-null, it replaces the configured list with a single YLH entry.
   */
  private var posId: String? = null
  /**
   * Width divided by height. For example, a 360dp-wide screen at 2 gives a 180dp ad height.
   */
  private var aspectRatio: Float = 2f

  /**
   * True from the start of a request until render success or a failure, and it makes loadAd return
   * early.
   */
  private var loading = false

  // YLH
  private var nativeAd: NativeExpressAD? = null
  /**
   * Together with csjAd, this decides hasAd, which stops loadAd while an ad is held.
   */
  private var nativeAdView: NativeExpressADView? = null
  // CSJ
  private var csjAd: m0_2? = null

  // 上报当前高度
  private var onAdReceive: ((Any?) -> Unit)? = null
  // 上报广告错误
  private var onAdError: ((Any?) -> Unit)? = null

  // 多平台广告配置
  private var platforms: List<AdConfigItem> = emptyList()
  /**
   * Index of the next entry to try. It is advanced before the load starts.
   */
  private var platformIndex = 0
  /**
   * Per-attempt guard: the first failure of an attempt advances the list, and later failures are
   * ignored. Render success also sets it, so a failure reported after success does not switch
   * platforms.
   */
  private var fallbackTried = false
  private var currentPosId = ""

  init {
    setBackgroundColor(Color.TRANSPARENT)
  }

  /**
   * Without an Activity, this returns silently and reports no error.
   */
  private fun loadAd() {
    val activity = findActivity() ?: return
    if (loading || hasAd()) return
    if (!KRApplication.isPrivacyAgreed()) {
      logWarning("privacy not agreed, skip express load")
      return
    }

    // With posId "123", the list is [YLH, "", "123"]. Otherwise it is the config list for slot.
    platforms = posId?.let { listOf(AdConfigItem(AdPlatformType.YLH, "", it)) }
      ?: AvcAdConfig.loadAdConfigs(context, slot)
    platformIndex = 0
    logDebug("express platform order: ${platforms.map { it.platform }}")
    tryNextPlatform(activity)
  }

  private fun tryNextPlatform(activity: Activity) {
    // With an empty list, this branch runs at once and reports code -1.
    if (platformIndex >= platforms.size) {
      loading = false
      logWarning("express all platforms exhausted")
      notifyError(-1, "no ad platform available")
      return
    }
    // The increment happens before the load starts, so a failure handled inside the load call
    // moves on to the following entry.
    val platform = platforms[platformIndex++]
    fallbackTried = false
    currentPosId = platform.posId
    logDebug("try express platform: ${platform.platform} posId=${platform.posId}")
    when (platform.platform) {
      AdPlatformType.CSJ -> loadCsjAd(activity, platform)
      AdPlatformType.YLH -> loadYlhAd(activity, platform.posId)
      else -> {
        // fallbackTried was just reset, so an unknown type advances straight to the next entry.
        handlePlatformFailure("unknown platform: ${platform.platform}")
      }
    }
  }

  private fun loadCsjAd(activity: Activity, platform: AdConfigItem) {
    // A blank id is skipped without making a request.
    if (platform.posId.isBlank()) {
      handlePlatformFailure("csj express id not configured")
      return
    }
    loading = true
    try {
      val adNative = u_2.a().createAdNative(activity)
      val metrics = activity.resources.displayMetrics
      // For example, 1080px at density 3 gives 360dp, and an aspectRatio of 2 makes the height
      // 180dp.
      val widthDp = metrics.widthPixels / metrics.density
      val heightDp = widthDp / aspectRatio
      val adSlot = b_2.b_3()
        .g(platform.posId)
        .i(widthDp, heightDp)
        .d(r_2.LOAD)
        .a()
      logDebug("csj loadNativeExpressAd posId=${platform.posId} size=${widthDp}x${heightDp}dp")
      adNative.loadNativeExpressAd(adSlot, object : t_2.f_2 {
        override fun a(ads: List<m0_2>?) {
          // Only the first returned ad is used.
          val ad = ads?.firstOrNull()
          if (ad == null) {
            handlePlatformFailure("csj express empty data")
            return
          }
          renderCsjAd(ad)
        }
        override fun onError(code: Int, message: String?) {
          handlePlatformFailure("csj express onError code=$code msg=$message")
        }
      })
    } catch (e: Exception) {
      logError("csj express request failed", e)
      handlePlatformFailure("csj express exception")
    }
  }

  private fun renderCsjAd(ad: m0_2) {
    ad.setExpressInteractionListener(object : m0_2.b_2 {
      // 渲染失败
      override fun a(view: View?, msg: String?, code: Int) {
        // The ad is destroyed only if it is still the current one and this attempt has not already
        // succeeded or failed.
        if (!fallbackTried && csjAd === ad) {
          csjAd = null
          runCatching { ad.destroy() }
        }
        handlePlatformFailure("csj express render fail code=$code msg=$msg")
      }

      // 点击
      override fun b(view: View?, type: Int) {
        logDebug("csj express onAdClicked type=$type")
      }

      // 渲染成功
      override fun c(view: View?, width: Float, height: Float) {
        if (view == null) {
          handlePlatformFailure("csj express render view null")
          return
        }
        // Marks the attempt as finished so that any later failure cannot start another platform.
        fallbackTried = true
        loading = false
        logDebug("csj express render success ${width}x${height}")
        addView(view, ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // The reported height comes from screen width and aspectRatio, not from the rendered size.
        // It is 0 if no Activity is found.
        onAdReceive?.invoke(mapOf("height" to (findActivity()?.getHeightDp() ?: 0f)))
      }

      // 展示
      override fun d(view: View?, type: Int) {
        logDebug("csj express onAdShow type=$type")
      }
    })
    // The ad is stored before render so that hasAd and the identity check in the fail callback can
    // see it.
    csjAd = ad
    ad.render()
  }

  private fun loadYlhAd(activity: Activity, posId: String) {
    loading = true
    val listener = object : NativeExpressAD.NativeExpressADListener {
      override fun onNoAD(error: AdError?) {
        handlePlatformFailure("ylh express onNoAD code=${error?.errorCode} msg=${error?.errorMsg}")
      }

      override fun onADLoaded(list: MutableList<NativeExpressADView>?) {
        val ad = list?.firstOrNull()
        if (ad == null) {
          handlePlatformFailure("ylh express empty data")
          return
        }
        renderYlhAdView(ad)
      }

      override fun onRenderFail(view: NativeExpressADView?) {
        logWarning("ylh express render fail")
        // The view is only removed and destroyed while this attempt has not yet succeeded.
        if (!fallbackTried) {
          nativeAdView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
          }
          nativeAdView = null
        }
        handlePlatformFailure("ylh express render fail")
      }

      override fun onRenderSuccess(view: NativeExpressADView?) {
        fallbackTried = true
        loading = false
        logDebug("ylh express render success")
        // The height is computed the same way as for CSJ, from screen width and aspectRatio.
        onAdReceive?.invoke(mapOf("height" to activity.getHeightDp()))
      }

      override fun onADExposure(view: NativeExpressADView?) {
        logDebug("ylh express onADExposure")
      }

      override fun onADClicked(view: NativeExpressADView?) {
        logDebug("ylh express onADClicked")
      }

      // Closing the ad tears down every ad view.
      override fun onADClosed(view: NativeExpressADView?) {
        destroyAds()
      }

      override fun onADLeftApplication(view: NativeExpressADView?) {
        logDebug("ylh express onADLeftApplication")
      }
    }
    // Full width, with the height in dp truncated to an int, e.g. 180.
    nativeAd = NativeExpressAD(
      activity,
      ADSize(ADSize.FULL_WIDTH, activity.getHeightDp().toInt()),
      posId,
      listener
    )
    nativeAd?.setVideoOption(
      VideoOption.Builder()
        .setAutoPlayPolicy(1)
        .setAutoPlayMuted(true)
        .build()
    )
    // Requests a single ad, and onADLoaded uses only the first one.
    nativeAd?.loadAD(1)
  }

  private fun renderYlhAdView(ad: NativeExpressADView) {
    // The view is stored before it is added and rendered so that onRenderFail can remove and
    // destroy it.
    nativeAdView = ad
    addView(ad, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    ))
    ad.render()
  }

  private fun handlePlatformFailure(message: String) {
    // loading is cleared even when the guard below returns.
    loading = false
    if (fallbackTried) return
    fallbackTried = true
    // Without an Activity, the chain stops with no adError.
    val activity = findActivity() ?: return
    logWarning("express platform failed: $message, try next")
    tryNextPlatform(activity)
  }

  private fun notifyError(code: Int, message: String) {
    // Sends a map with "code" and "message" keys to the adError callback.
    onAdError?.invoke(mapOf("code" to code, "message" to message))
  }

  private fun hasAd(): Boolean {
    return nativeAdView != null || csjAd != null
  }

  private fun findActivity(): Activity? {
    var context = context
    // Unwraps nested ContextWrappers until it finds an Activity.
    while (context is ContextWrapper) {
      if (context is Activity) return context
      context = context.baseContext
    }
    return null
  }

  /**
   * Does not reset platformIndex; loadAd resets it on the next load.
   */
  fun destroyAds() {
    loading = false
    nativeAdView?.let {
      (it.parent as? ViewGroup)?.removeView(it)
      it.destroy()
    }
    nativeAdView = null
    nativeAd = null
    csjAd?.let { ad ->
      try {
        val expressView = ad.getExpressAdView()
        (expressView?.parent as? ViewGroup)?.removeView(ad.getExpressAdView())
        ad.destroy()
      } catch (e: Exception) {
        logWarning("csj express destroy: ${e.message}")
      }
    }
    csjAd = null
    // Clears any remaining children, including a CSJ view added on render success.
    removeAllViews()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // 附加时重置状态，允许重新加载
    destroyAds()
    loadAd()
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    destroyAds()
  }

  override fun onDestroy() {
    destroyAds()
    super.onDestroy()
  }

  override fun setProp(propKey: String, propValue: Any): Boolean {
    return when (propKey) {
      "posId" -> {
        (propValue as? String)?.takeIf { it.isNotEmpty() }?.let {
          // Reloads only when the value changes. Empty or non-string values are ignored but still
          // return true.
          if (posId != it) {
            posId = it
            destroyAds()
            loadAd()
          }
        }
        true
      }

      "aspectRatio" -> {
        (propValue as? Number)?.toFloat()?.takeIf { it > 0 }?.let { aspectRatio = it }
        // A new ratio does not reload the current ad; it takes effect on the next load.
        true
      }

      "adReceive" -> {
        // Any value that is not a function leaves the callback null.
        onAdReceive = propValue as? ((Any?) -> Unit)
        true
      }

      "adError" -> {
        onAdError = propValue as? ((Any?) -> Unit)
        true
      }

      else -> super.setProp(propKey, propValue)
    }
  }

  override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? {
    // Runs loadAd under the same guards, so it does nothing while loading or while an ad is shown.
    return if (method == "loadAD") {
      loadAd()
      null
    } else {
      super.call(method, params, callback)
    }
  }

  private fun Activity.getHeightDp(): Float {
    val dm = resources.displayMetrics
    val widthDp = dm.widthPixels / dm.density
    return widthDp / aspectRatio
  }
}
