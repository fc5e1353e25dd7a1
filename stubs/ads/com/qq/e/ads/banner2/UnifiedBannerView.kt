// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.banner2

import android.app.Activity
import android.widget.FrameLayout
import com.qq.e.comm.managers.NoAd
import com.qq.e.comm.util.AdError

interface UnifiedBannerADListener {
    fun onADClicked()

    fun onADClosed()

    fun onADExposure()

    fun onADLeftApplication()

    fun onADReceive()

    fun onNoAD(error: AdError?)
}

/** A banner place (an empty view): loadAD answers onNoAD. */
class UnifiedBannerView(activity: Activity, private val posId: String, private val listener: UnifiedBannerADListener) :
    FrameLayout(activity) {
    private var destroyed = false

    fun setRefresh(seconds: Int) {}

    fun loadAD() {
        NoAd.post { if (!destroyed) listener.onNoAD(it) }
    }

    fun destroy() {
        destroyed = true
    }
}
