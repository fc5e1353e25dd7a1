/*
 * Declares the Kuikly view NativeVideoAdView, which reuses the banner ad's attribute and event
 * types.
 */
package app.ad

import com.tencent.kuikly.core.base.DeclarativeBaseView

class NativeVideoAdView : DeclarativeBaseView<AdBannerAttr, AdBannerEvent>() {

    companion object {}

    override fun createAttr(): AdBannerAttr = AdBannerAttr()

    override fun createEvent(): AdBannerEvent = AdBannerEvent()

    override fun viewName(): String = "NativeVideoAdView"
}
