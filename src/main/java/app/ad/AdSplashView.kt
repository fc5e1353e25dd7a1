package app.ad

import com.tencent.kuikly.core.base.DeclarativeBaseView

/**
 * Splash ad view; takes the same place/reloadKey attributes and ad events as the banner view.
 */
internal class AdSplashView : DeclarativeBaseView<PageAttr, AdEvent>() {

    override fun viewName(): String = "AdSplashView"

    override fun createAttr(): PageAttr = PageAttr()

    override fun createEvent(): AdEvent = AdEvent()
}
