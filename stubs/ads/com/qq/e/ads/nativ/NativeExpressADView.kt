// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.nativ

import android.content.Context
import android.widget.FrameLayout

/** The view of a loaded native express ad (never made by the stand-in, which has no ads). */
class NativeExpressADView(context: Context) : FrameLayout(context) {
    fun render() {}

    fun destroy() {}
}
