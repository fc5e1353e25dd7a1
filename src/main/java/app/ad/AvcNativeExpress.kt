/*
 * DSL helper that adds an AvcNativeExpressView child and runs its init block.
 */
package app.ad

import com.tencent.kuikly.core.base.ViewContainer

fun ViewContainer<*, *>.addNativeExpressView(init: AvcNativeExpressView.() -> Unit) {
    addChild(AvcNativeExpressView(), init)
}
