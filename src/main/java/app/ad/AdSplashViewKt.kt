/*
 * DSL helper that appends an AdSplashView child to a container and configures it.
 */
package app.ad

import com.tencent.kuikly.core.base.ViewContainer

internal fun ViewContainer<*, *>.addAdSplashView(init:(AdSplashView).() -> Unit) {
    addChild(AdSplashView(), init)
}
