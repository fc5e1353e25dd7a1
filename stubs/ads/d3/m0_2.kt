// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package d3

import android.view.View

/** TTNativeExpressAd (never made by the stand-in, which has no ads). */
interface m0_2 {
    fun render()

    fun getExpressAdView(): View?

    fun destroy()

    fun setExpressInteractionListener(listener: b_2)

    /** ExpressAdInteractionListener: a = onRenderFail, b = onAdClicked, c = onRenderSuccess, d = onAdShow. */
    interface b_2 {
        fun a(view: View?, msg: String?, code: Int)

        fun b(view: View?, type: Int)

        fun c(view: View?, width: Float, height: Float)

        fun d(view: View?, type: Int)
    }
}
