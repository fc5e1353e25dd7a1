/*
 * Attributes for the native express ad view; setAspectRatio returns this so calls can chain.
 */
package app.ad

import com.tencent.kuikly.core.base.Attr

class NativeExpressAttr : Attr() {
    companion object

    fun setAspectRatio(value: Float): NativeExpressAttr {
        this.with("aspectRatio", value)
        return this
    }
}
