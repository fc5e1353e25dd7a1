/*
 * Native-backed view registered under the name AdBannerView, using PageAttr for its attributes and
 * AdEvent for ad error and receive callbacks.
 */
package app.ad

import com.tencent.kuikly.core.base.DeclarativeBaseView

internal class AdBannerView:
    DeclarativeBaseView<PageAttr, AdEvent>() {
    companion object {
        const val VIEW_NAME = "AdBannerView"
    }

    override fun viewName(): String = VIEW_NAME

    override fun createAttr(): PageAttr = PageAttr()

    override fun createEvent(): AdEvent = AdEvent()
}
