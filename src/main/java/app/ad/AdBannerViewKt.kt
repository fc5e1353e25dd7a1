/*
 * DSL helper that appends an AdBannerView child to a container and configures it.
 */
package app.ad

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.addAdBannerView(init:(AdBannerView).() -> Unit) {
    addChild(AdBannerView(), init)
}
