/*
 * Shows a banner ad inside a Kuikly render view by wrapping an AdBannerView that fills the width.
 * Page props set the place, a reload trigger and two event callbacks, and the inner view's receive
 * and error callbacks are forwarded to those callbacks as maps. A load runs on every attach and
 * again when reloadKey changes while attached. On destroy the inner banner is released. The
 * position id is taken from the first YLH entry of the "banner" config.
 */
package ad.express

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import app.ad.AdPlatformType
import app.ad.AvcAdConfig
import cn.calviria.app.avc.AdBannerView
import com.tencent.kuikly.core.render.android.expand.component.KRView

/**
 * 横幅广告（AdBannerView）：内部的 [AdBannerView] 加载优量汇 banner，广告位取 "banner" 配置。
 * 属性 place、reloadKey（变化时重新加载）；事件 adReceive、adError{code,message}。
 */
class BannerAdView(context: Context) : KRView(context) {
  companion object {
    private const val TAG = "AvcAdBannerView"
  }

  private val banner = AdBannerView(context)
  private var place = ""
  private var reloadKey: Any? = null
  private var onAdReceive: ((Any?) -> Unit)? = null
  private var onAdError: ((Any?) -> Unit)? = null

  init {
    addView(banner, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    // These lambdas read onAdReceive and onAdError when they fire, so callbacks set later through
    // setProp are still reached, and events before that are dropped.
    banner.onAdReceive = { onAdReceive?.invoke(emptyMap<String, Any>()) }
    banner.onAdError = { code, msg -> onAdError?.invoke(mapOf("code" to code, "message" to msg)) }
  }

  private fun loadAd() {
    // The inner view is a YLH banner, so the first configured YLH id is used.
    val posId = AvcAdConfig.loadAdConfigs(context, "banner").firstOrNull { it.platform == AdPlatformType.YLH }?.posId
    Log.d(TAG, "banner load place=$place posId=$posId")
    // A null or empty id reports code -1 to adError and skips loading, so the inner banner keeps
    // whatever it had.
    if (posId.isNullOrEmpty()) {
      onAdError?.invoke(mapOf("code" to -1, "message" to "no ad platform available"))
      return
    }
    banner.setPosId(posId)
    banner.loadBanner()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The inner view releases itself when detached, so each attach loads again.
    loadAd()
  }

  override fun onDestroy() {
    banner.release()
    super.onDestroy()
  }

  override fun setProp(propKey: String, propValue: Any): Boolean {
    return when (propKey) {
      "place" -> {
        place = propValue.toString()
        true
      }

      "reloadKey" -> {
        // The first value only gets stored because reloadKey starts null; an equal value or a
        // detached view does nothing here. Example: null→"a" stores only, then "a"→"b" while
        // attached releases and reloads.
        if (reloadKey != null && reloadKey != propValue && isAttachedToWindow) {
          banner.release()
          reloadKey = propValue
          loadAd()
        }
        reloadKey = propValue
        true
      }

      "adReceive" -> {
        // A value that is not a function makes the safe cast yield null, which clears the
        // callback.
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
}
