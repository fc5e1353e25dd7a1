/*
 * Declares the Kuikly view AvcNativeExpressView, with NativeExpressAttr supplying its properties
 * and NativeExpressEvent its callbacks.
 */
package app.ad

import com.tencent.kuikly.core.base.DeclarativeBaseView

class AvcNativeExpressView : DeclarativeBaseView<NativeExpressAttr, NativeExpressEvent>() {
    companion object {}

    override fun createAttr(): NativeExpressAttr = NativeExpressAttr()

    override fun createEvent(): NativeExpressEvent = NativeExpressEvent()

    override fun viewName(): String = "AvcNativeExpressView"
}
