package ad.express

import android.webkit.WebView
import android.webkit.WebViewClient

/** WebClient that injects JS to hide the consent banner on page load */
class ConsentBannerHidingClient : WebViewClient() {
  /** 页面加载完成后隐藏隐私同意横幅 */
  override fun onPageFinished(view: WebView?, url: String?) {
    super.onPageFinished(view, url)
    // Runs after every finished page. Pages without a consentBar element are left unchanged.
    view?.evaluateJavascript(
      "(function(){var b=document.getElementById('consentBar');if(b){b.style.display='none';document.body.style.paddingBottom='0';}})()",
      null
    )
  }
}
