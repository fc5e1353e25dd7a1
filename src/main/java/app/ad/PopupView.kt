/*
 * Appends a WebView2 child to a container and runs the given configuration block on it.
 */
package app.ad

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.addPopupView(init:(WebView2).() -> Unit) {
    addChild(WebView2(), init)
}
