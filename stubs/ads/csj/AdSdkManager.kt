// Stand-in for the CSJ (Pangle) ad SDK under the names this project imports it by (csj.*): written from the callers; there is never an ad.
package csj

import android.content.Context

/** SDK start-up and entry; ready once init ran (KRApplication). */
object AdSdkManager {
    private var appId: String? = null

    fun init(context: Context, appId: String) {
        this.appId = appId
    }

    fun isSdkReady(): Boolean = appId != null

    fun getAdManager(): AdManager = AdManager

    object AdManager {
        fun createAdNative(context: Context): AdNativeLoader = AdNativeLoader()
    }
}
