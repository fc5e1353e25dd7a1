/*
 * Declares a web view that renders through the native KRWebView component, is configured by
 * WebViewAttr, and uses plain events.
 */
package app.ad

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.event.Event

class WebView2: DeclarativeBaseView<WebViewAttr, Event>() {

    override fun createAttr(): WebViewAttr {
        return WebViewAttr()
    }

    override fun createEvent(): Event {
        return Event()
    }

    override fun viewName(): String {
        return "KRWebView"
    }

    companion object
}
