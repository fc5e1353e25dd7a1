// Stand-in for the CSJ (Pangle) ad SDK under the names this project imports it by (csj.*): written from the callers; there is never an ad.
package csj

import android.view.ViewGroup

/** A loaded splash ad (never made by the stand-in, which has no ads). */
class CsjSplashAd {
    private var listener: SplashAdListener? = null

    fun setSplashAdListener(listener: SplashAdListener) {
        this.listener = listener
    }

    fun showSplashView(container: ViewGroup) {}

    interface SplashAdListener {
        fun onAdShow(ad: CsjSplashAd?)

        fun onAdClick(ad: CsjSplashAd?)

        fun onAdClose(ad: CsjSplashAd?, type: Int)
    }
}
