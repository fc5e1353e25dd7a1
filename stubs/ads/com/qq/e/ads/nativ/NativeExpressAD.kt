// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.nativ

import android.app.Activity
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.comm.managers.NoAd
import com.qq.e.comm.util.AdError

/** A native express (template) ad place: loadAD answers onNoAD. */
class NativeExpressAD(
    private val activity: Activity,
    private val size: ADSize,
    private val posId: String,
    private val listener: NativeExpressADListener,
) {
    private var videoOption: VideoOption? = null

    fun setVideoOption(option: VideoOption) {
        videoOption = option
    }

    fun loadAD(count: Int) {
        NoAd.post { listener.onNoAD(it) }
    }

    interface NativeExpressADListener {
        fun onNoAD(error: AdError?)

        fun onADLoaded(list: MutableList<NativeExpressADView>?)

        fun onRenderFail(view: NativeExpressADView?)

        fun onRenderSuccess(view: NativeExpressADView?)

        fun onADExposure(view: NativeExpressADView?)

        fun onADClicked(view: NativeExpressADView?)

        fun onADClosed(view: NativeExpressADView?)

        fun onADLeftApplication(view: NativeExpressADView?)
    }
}
