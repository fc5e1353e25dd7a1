package app.ad

import com.tencent.kuikly.core.base.ViewContainer

/**
 * Creates a new NativeVideoAdView, adds it as a child, then applies init.
 */
fun ViewContainer<*, *>.NativeVideoAd(init: NativeVideoAdView.() -> Unit) {
    addChild(NativeVideoAdView(), init)
}
