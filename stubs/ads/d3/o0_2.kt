// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package d3

import android.app.Activity
import android.os.Bundle
import l3.c_2

/** TTRewardVideoAd (never made by the stand-in, which has no ads). */
interface o0_2 {
    val mediationManager: c_2

    val expirationTimestamp: Long

    fun showRewardVideoAd(activity: Activity)

    fun setRewardAdInteractionListener(listener: a_2)

    /**
     * RewardAdInteractionListener: a = onAdVideoBarClick, b = onVideoError, d = onRewardVerify,
     * c = onRewardArrived.
     */
    interface a_2 {
        fun onAdShow()

        fun a()

        fun onAdClose()

        fun onVideoComplete()

        fun b()

        fun d(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, rewardType: Int, rewardProp: String?)

        fun c(isRewardValid: Boolean, rewardType: Int, bundle: Bundle?)

        fun onSkippedVideo()
    }
}
