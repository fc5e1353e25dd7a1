// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.comm.managers

import android.os.Handler
import android.os.Looper
import com.qq.e.comm.util.AdError

/** The one answer of every load: "no ad", posted to the main looper like the SDK's own callbacks. */
internal object NoAd {
    const val CODE = 5004

    fun post(answer: (AdError) -> Unit) {
        Handler(Looper.getMainLooper()).post { answer(AdError(CODE, "没有广告 (no ad: SDK stand-in)")) }
    }
}
