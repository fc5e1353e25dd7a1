// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.rewardvideo

import android.app.Activity
import com.qq.e.comm.managers.NoAd

/** A reward video place: loadAD answers onError (no ad); nothing is ever valid or shown. */
class RewardVideoAD(
    private val activity: Activity,
    private val posId: String,
    private val listener: RewardVideoADListener,
    private val volumeOn: Boolean,
) {
    private var options: ServerSideVerificationOptions? = null

    fun setServerSideVerificationOptions(options: ServerSideVerificationOptions) {
        this.options = options
    }

    fun loadAD() {
        NoAd.post { listener.onError(it) }
    }

    /** Nothing loaded, so nothing to show: the SDK answers with its error callback. */
    fun showAD() {
        NoAd.post { listener.onError(it) }
    }

    fun hasShown(): Boolean = false

    fun isValid(): Boolean = false
}
