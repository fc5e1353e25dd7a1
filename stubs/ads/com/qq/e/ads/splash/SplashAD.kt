// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.splash

import android.app.Activity
import android.view.ViewGroup
import com.qq.e.comm.managers.NoAd
import com.qq.e.comm.util.AdError

interface SplashADListener {
    fun onADDismissed()

    fun onNoAD(error: AdError)

    fun onADPresent()

    fun onADClicked()

    fun onADTick(millisUntilFinished: Long)

    fun onADExposure()

    fun onADLoaded(expireTimestamp: Long)
}

/** A splash ad place: fetchAdOnly answers onNoAD. */
class SplashAD(private val activity: Activity, private val posId: String, private val listener: SplashADListener) {
    fun fetchAdOnly() {
        NoAd.post { listener.onNoAD(it) }
    }

    fun showAd(container: ViewGroup) {}
}
