/*
 * Sets the url attribute on a web view and returns itself for chaining.
 */
package app.ad

import com.tencent.kuikly.core.base.Attr

class WebViewAttr : Attr() {
    fun setUrl(url: String): WebViewAttr {
        with("url", url)
        return this
    }

    companion object
}
