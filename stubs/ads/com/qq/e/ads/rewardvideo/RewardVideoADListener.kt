// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.rewardvideo

import com.qq.e.comm.util.AdError

/** Callbacks of a reward video place. */
interface RewardVideoADListener {
    fun onADLoad()

    fun onVideoCached()

    fun onADShow()

    fun onADExpose()

    fun onReward(params: MutableMap<String, Any>?)

    fun onADClick()

    fun onVideoComplete()

    fun onADClose()

    fun onError(error: AdError?)
}
