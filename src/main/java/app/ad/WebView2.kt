package app.ad

import com.tencent.kuikly.core.base.DeclarativeBaseView

class WebView2: DeclarativeBaseView<WebViewAttr, ThemeColors>() {

    override fun createAttr(): WebViewAttr {
        return WebViewAttr()
    }

    override fun createEvent(): ThemeColors {
        return ThemeColors()
    }

    /**
     * The renderer uses this name to pick the native view that receives WebViewAttr values.
     */
    override fun viewName(): String {
        return "KRWebView"
    }

    companion object
}
