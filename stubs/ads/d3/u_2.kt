// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package d3

import android.content.Context

/** TTAdSdk: a() is the ad manager, whose createAdNative gives a loader. */
object u_2 {
    fun a(): AdManager = AdManager

    object AdManager {
        fun createAdNative(context: Context): t_2 = t_2()
    }
}
