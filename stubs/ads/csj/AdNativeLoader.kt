// Stand-in for the CSJ (Pangle) ad SDK under the names this project imports it by (csj.*): written from the callers; there is never an ad.
package csj

import android.os.Handler
import android.os.Looper

/** Loads ads for a slot: every load answers its fail callback (posted to the main looper). */
class AdNativeLoader {
    fun loadSplashAd(slot: AdSlot, listener: SplashLoadListener, timeout: Int) {
        Handler(Looper.getMainLooper()).post { listener.onSplashLoadFail(GrabResult(NO_AD, "no ad (SDK stand-in)")) }
    }

    interface SplashLoadListener {
        fun onSplashLoadSuccess(ad: CsjSplashAd?)

        fun onSplashLoadFail(error: GrabResult?)

        fun onSplashRenderSuccess(ad: CsjSplashAd?)

        fun onSplashRenderFail(ad: CsjSplashAd?, error: GrabResult?)
    }

    companion object {
        const val NO_AD = 20001
    }
}
