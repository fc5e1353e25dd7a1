/*
 * Shows a white view filled by a WebView with JavaScript and DOM storage enabled, and loads the
 * url prop whenever it changes. A client that hides the page's consent bar is set before any page
 * loads. onDestroy stops loading, detaches the WebView and then destroys it.
 */
package ad.express

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.webkit.WebView
import com.tencent.kuikly.core.render.android.expand.component.KRView

/** 内嵌 WebView，用于加载外链页面 */
class WebPageView(context: Context) : KRView(context) {

  private val webView = WebView(context)
  /**
   * Holds the last loaded URL so that setting the same value again does not reload the page.
   */
  private var currentUrl = ""

  companion object {}

  init {
    setBackgroundColor(Color.WHITE)
    setup(webView)
    addView(webView, ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ))
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun setup(webView: WebView) {
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = ConsentBannerHidingClient()
  }

  override fun onDestroy() {
    // Loading is stopped and the WebView detached before destroy.
    webView.stopLoading()
    (webView.parent as? ViewGroup)?.removeView(webView)
    webView.destroy()
    super.onDestroy()
  }

  override fun setProp(propKey: String, propValue: Any): Boolean {
    return when (propKey) {
      "url" -> {
        (propValue as? String)?.takeIf { it.isNotEmpty() }?.let {
          // Empty or non-string values are ignored but still return true.
          if (currentUrl != it) {
            currentUrl = it
            webView.loadUrl(it)
          }
        }
        true
      }
      else -> super.setProp(propKey, propValue)
    }
  }
}
