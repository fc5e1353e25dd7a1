// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package d3

import android.os.Handler
import android.os.Looper

/** TTAdNative: every load answers its onError (posted to the main looper). */
class t_2 {
    fun loadNativeExpressAd(slot: b_2, listener: f_2) {
        noAd { code, msg -> listener.onError(code, msg) }
    }

    fun loadRewardVideoAd(slot: b_2, listener: g_2) {
        noAd { code, msg -> listener.onError(code, msg) }
    }

    private fun noAd(answer: (Int, String) -> Unit) {
        Handler(Looper.getMainLooper()).post { answer(NO_AD, "no ad (SDK stand-in)") }
    }

    /** NativeExpressAdListener: a = onNativeExpressAdLoad. */
    interface f_2 {
        fun onError(code: Int, message: String?)

        fun a(ads: List<m0_2>?)
    }

    /** RewardVideoAdListener: b = onRewardVideoAdLoad, c / a = onRewardVideoCached. */
    interface g_2 {
        fun onError(code: Int, message: String?)

        fun b(ad: o0_2?)

        fun c()

        fun a(ad: o0_2)
    }

    companion object {
        const val NO_AD = 20001
    }
}
