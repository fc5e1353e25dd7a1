package cn.calviria.app.avc

import android.app.Application
import android.content.Context
import com.qq.e.comm.managers.GDTAdSdk
import csj.AdSdkManager

/**
 * The app's Application: keeps the instance for the static helpers, knows whether the user agreed
 * to the privacy policy, and starts the ad SDKs (only after consent).
 */
class KRApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
        if (isPrivacyAgree()) {
            initAdSdks()
        }
    }

    /**
     * Consent is what MainPage stores through the bridge module: "privacy_agreed_v1" = "1" in the
     * bridge module's storage.
     */
    fun isPrivacyAgree(): Boolean =
        getSharedPreferences(BRIDGE_STORAGE, Context.MODE_PRIVATE).getString(KEY_PRIVACY_AGREED, "") == "1"

    /** The app ids are the ones SplashActivity checks the remote ad config against. */
    fun initAdSdks() {
        AdSdkManager.init(this, CSJ_APP_ID)
        GDTAdSdk.init(this, YLH_APP_ID)
    }

    companion object {
        /** SharedPreferences file of the bridge module's storage (getStorage/setStorage). */
        const val BRIDGE_STORAGE = "avc_kv"
        const val KEY_PRIVACY_AGREED = "privacy_agreed_v1"
        private const val CSJ_APP_ID = "YOUR_CSJ_APP_ID"
        private const val YLH_APP_ID = "YOUR_YLH_APP_ID"

        lateinit var instance: KRApplication
            private set

        @JvmStatic
        fun context(): Context = instance

        @JvmStatic
        fun appContext(): Context? = if (::instance.isInitialized) instance.applicationContext else null

        @JvmStatic
        fun isPrivacyAgreed(): Boolean = ::instance.isInitialized && instance.isPrivacyAgree()
    }
}
