/*
 * Shows a full-screen splash ad before opening JalderelRenderActivity, trying the configured ad
 * platforms one after another as a waterfall. onCreate checks privacy consent, refreshes the ad
 * config and arms an 8-second overall timeout. requestSplashAd loads the ordered "splash" list,
 * and tryNextPlatform dispatches each entry to loadCsjSplash or loadYlhSplash. Every failure goes
 * through failPlatform, which moves on to the next entry. Every exit path (ad closed, queue
 * exhausted, no config, timeout) ends in navigateToMain, which the navigated flag makes run only
 * once.
 */
package cn.calviria.app.avc

import app.ad.AdConfigItem
import app.ad.AdPlatformType
import app.ad.AvcAdConfig
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.qq.e.ads.splash.SplashAD
import com.qq.e.ads.splash.SplashADListener
import com.qq.e.comm.util.AdError
import csj.AdNativeLoader
import csj.AdSdkManager
import csj.AdSlot
import csj.CsjSplashAd
import csj.GrabResult

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    private lateinit var adContainer: ViewGroup
    private var splashAd: SplashAD? = null
    /**
     * One-way flag set by navigateToMain; every async callback checks it, so late SDK callbacks
     * after leaving do nothing.
     */
    private var navigated = false
    /**
     * Baseline for the "ms since onCreate" cost figures in the logs.
     */
    private var createdAt = 0L
    /**
     * Index of the next platform to try, so it is always one past the platform currently loading.
     */
    private var platformIndex = 0
    /**
     * Set once the current platform has either shown an ad or been failed; failPlatform ignores
     * further failure callbacks while it is true.
     */
    private var platformHandled = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var platforms: List<AdConfigItem> = emptyList()
    /**
     * Used only as the log prefix; it stays empty until the first platform is tried.
     */
    private var currentPosId: String = ""

    /**
     * Last-resort exit if no ad shows or closes in time; the navigated check prevents a second
     * start of the main screen.
     */
    private val timeoutRunnable = Runnable {
        if (!navigated) {
            logError("splash timeout ${SPLASH_TIMEOUT_MS}ms, force navigate")
            navigateToMain("timeout")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recorded before anything else so that all later cost logs measure from the start of
        // onCreate.
        createdAt = System.currentTimeMillis()
        logInfo("splash onCreate")
        // Lets the layout draw behind the status bar, which is also made transparent, so the ad
        // can fill the whole screen.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        window.statusBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_splash)
        adContainer = findViewById(R.id.splash_ad_container)
        // Without consent no ad SDK is touched and the timeout is never posted, because navigation
        // happens at once.
        if (!KRApplication.instance.isPrivacyAgree()) {
            logWarn("privacy not agreed, skip splash ad")
            navigateToMain("privacy-not-agreed")
            return
        }
        // The ad request waits for the config refresh callback. The timeout posted just below
        // therefore also covers the time the refresh takes.
        AvcAdConfig.refreshConfig(this) {
            requestSplashAd()
        }
        // 整体超时兜底：任何异常/卡顿最终都会进入主页
        mainHandler.postDelayed(timeoutRunnable, SPLASH_TIMEOUT_MS)
    }

    /**
     * Removing the pending timeout keeps it from firing against an activity that has already been
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        navigated = true
        mainHandler.removeCallbacks(timeoutRunnable)
    }

    private fun requestSplashAd() {
        logDebug("requestSplashAd at ${System.currentTimeMillis() - createdAt}ms since onCreate")
        // The returned order is the waterfall order; index 0 is tried first.
        platforms = AvcAdConfig.loadAdConfigs(this, "splash")
        if (platforms.isEmpty()) {
            logWarn("no splash config available, skip ad")
            navigateToMain("no-config")
            return
        }
        logInfo("splash platforms: ${platforms.joinToString(" -> ") { "${it.platform}/${it.posId}" }}")
        // Resetting the cursor and the handled flag starts the waterfall at the first entry every
        // time the config callback runs.
        platformIndex = 0
        platformHandled = false
        tryNextPlatform()
    }

    /**
     * Example with [CSJ, YLH]: the first call takes index 0 and sets platformIndex to 1 (logged as
     * 1/2). If CSJ fails, the next call takes index 1 and sets it to 2. A second failure finds 2
     * >= 2 and navigates with "queue-exhausted".
     */
    private fun tryNextPlatform() {
        if (navigated) {
            logDebug("already navigated, stop platform loop")
            return
        }
        if (platformIndex >= platforms.size) {
            logWarn("all splash platforms exhausted")
            navigateToMain("queue-exhausted")
            return
        }
        val platform = platforms[platformIndex]
        platformIndex++
        platformHandled = false
        // 记录当前平台的 posId，用于后续 navigate 时输出，便于定位是哪个位置/平台出现问题
        currentPosId = platform.posId
        logInfo("try splash platform $platformIndex/${platforms.size}: ${platform.platform} appId=${platform.appId} posId=${platform.posId}")
        when (platform.platform) {
            AdPlatformType.CSJ -> {
                // Any Throwable from the readiness check counts as not ready, so a broken SDK only
                // skips this platform.
                val csjReady = try {
                    AdSdkManager.isSdkReady()
                } catch (t: Throwable) {
                    logError("check csj ready failed", t)
                    false
                }
                if (csjReady) {
                    loadCsjSplash(platform)
                } else {
                    failPlatform("csj not ready")
                }
            }
            AdPlatformType.YLH -> {
                loadYlhSplash(platform)
            }
            // JH entries are failed right away, so the waterfall simply moves on to the next
            // entry.
            AdPlatformType.JH -> {
                failPlatform("jh not supported")
            }
        }
    }

    private fun loadCsjSplash(platform: AdConfigItem) {
        try {
            // Only logs a mismatch; the request goes ahead with the SDK as it was initialised.
            checkAppId(platform, CSJ_INIT_APP_ID)
            val adNative = AdSdkManager.getAdManager().createAdNative(this)
            val metrics = resources.displayMetrics
            // The requested image size is the full screen size in pixels.
            val adSlot = AdSlot.AdSlotBuilder()
                .setPosId(platform.posId)
                .setImageSize(metrics.widthPixels, metrics.heightPixels)
                .build()
            // SPLASH_LOAD_TIMEOUT_MS (3.5 s) is passed to loadSplashAd as its own load timeout,
            // separate from the 8 s overall timeout.
            logDebug("csj loadSplashAd request posId=${platform.posId} timeout=${SPLASH_LOAD_TIMEOUT_MS}ms")
            adNative.loadSplashAd(adSlot, object : AdNativeLoader.SplashLoadListener {
                // Both load success and render success route into renderCsjAd, whose child-count
                // guard keeps the ad from being shown twice.
                override fun onSplashLoadSuccess(ad: CsjSplashAd?) {
                    logDebug("csj onSplashLoadSuccess")
                    if (ad == null) {
                        failPlatform("csj load empty")
                        return
                    }
                    renderCsjAd(ad)
                }

                override fun onSplashLoadFail(error: GrabResult?) {
                    logError("csj load fail code=${error?.code} msg=${error?.msg}")
                    failPlatform("csj load fail")
                }

                override fun onSplashRenderFail(ad: CsjSplashAd?, error: GrabResult?) {
                    logError("csj render fail code=${error?.code} msg=${error?.msg}")
                    failPlatform("csj render fail")
                }

                override fun onSplashRenderSuccess(ad: CsjSplashAd?) {
                    renderCsjAd(ad)
                }
            }, SPLASH_LOAD_TIMEOUT_MS)
        } catch (e: Exception) {
            logError("csj splash request failed", e)
            failPlatform("csj exception")
        }
    }

    /**
     * Setting platformHandled before showing means a later render-fail callback for the same ad
     * cannot advance the waterfall.
     */
    private fun renderCsjAd(ad: CsjSplashAd?) {
        if (navigated) {
            logDebug("csj render skipped: already navigated")
            return
        }
        if (ad == null) {
            logWarn("csj render skipped: ad null")
            failPlatform("csj render ad null")
            return
        }
        // A view is already in the container, so this is a repeated success callback for the same
        // ad.
        if (adContainer.childCount > 0) {
            logDebug("csj render skipped: already rendered")
            return
        }
        platformHandled = true
        logInfo("csj splash loaded, show at ${System.currentTimeMillis() - createdAt}ms since onCreate")
        ad.setSplashAdListener(object : CsjSplashAd.SplashAdListener {
            override fun onAdShow(shown: CsjSplashAd?) {
                logInfo("csj onAdShow")
            }

            override fun onAdClick(clicked: CsjSplashAd?) {
                logInfo("csj onAdClick")
            }

            // Closing the ad, whatever the close type, is the normal exit to the main screen.
            override fun onAdClose(closed: CsjSplashAd?, type: Int) {
                logInfo("csj onAdClose type=$type")
                navigateToMain("ad-closed")
            }
        })
        ad.showSplashView(adContainer)
    }

    private fun loadYlhSplash(platform: AdConfigItem) {
        try {
            checkAppId(platform, YLH_INIT_APP_ID)
            val posId = platform.posId
            logDebug("ylh splash request posId=$posId")
            // Kept in a field because onADLoaded must reach the same instance to call showAd.
            splashAd = SplashAD(this, posId, object : SplashADListener {
                override fun onADDismissed() {
                    logInfo("ylh onADDismissed")
                    navigateToMain("ad-closed")
                }

                override fun onNoAD(error: AdError) {
                    logError("onNoAD code=${error.errorCode} msg=${error.errorMsg}")
                    failPlatform("ylh no ad")
                }

                override fun onADPresent() {
                    logInfo("ylh onADPresent")
                }

                override fun onADClicked() {
                    logInfo("ylh onADClicked")
                }

                override fun onADTick(millisUntilFinished: Long) {
                }

                override fun onADExposure() {
                    logInfo("ylh onADExposure")
                }

                // fetchAdOnly only loads; the ad is shown into adContainer here, and the platform
                // is marked handled at the same moment.
                override fun onADLoaded(expireTimestamp: Long) {
                    logInfo("ylh onADLoaded expire=$expireTimestamp")
                    if (navigated) return
                    platformHandled = true
                    splashAd?.showAd(adContainer)
                }
            })
            splashAd?.fetchAdOnly()
        } catch (e: Exception) {
            logError("ylh splash request failed", e)
            failPlatform("ylh exception")
        }
    }
    
    /**
     * Runs the next platform synchronously, so a chain of immediate failures walks the whole list
     * within one call stack.
     */
    private fun failPlatform(reason: String) {
        if (platformHandled) return
        platformHandled = true
        // Example: after the second platform is taken, platformIndex is 2, so index 1 names it.
        // getOrNull falls back to "?" if the list has been replaced.
        val failedPlatform = platforms.getOrNull(platformIndex - 1)?.platform ?: "?"
        logError("splash platform $failedPlatform failed: $reason")
        tryNextPlatform()
    }

    private fun checkAppId(platform: AdConfigItem, initializedAppId: String) {
        // An empty remote appId is never compared.
        if (platform.appId.isNotEmpty() && platform.appId != initializedAppId) {
            logWarn("${platform.platform} remote appId=${platform.appId} != initialized(local)=$initializedAppId, posId=${platform.posId} still requested (SDK init happens in Application)")
        }
    }

    /**
     * Called from several racing paths (timeout, close, exhaustion); only the first call takes
     * effect. The fade transition is set after finish so it applies to this exit.
     */
    private fun navigateToMain(reason: String) {
        if (navigated) return
        navigated = true
        logInfo("navigate to main, reason=$reason, cost=${System.currentTimeMillis() - createdAt}ms since onCreate")
        startActivity(Intent(this, JalderelRenderActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun logInfo(message: String): Int = Log.i(TAG, withPosIdPrefix(message))

    private fun logDebug(message: String): Int = Log.d(TAG, withPosIdPrefix(message))

    private fun logWarn(message: String): Int = Log.w(TAG, withPosIdPrefix(message))

    /**
     * All log helpers go through withPosIdPrefix, so every line is tagged with the platform being
     * tried.
     */
    private fun logError(message: String): Int = Log.e(TAG, withPosIdPrefix(message))

    private fun logError(message: String, throwable: Throwable?): Int = Log.e(TAG, withPosIdPrefix(message), throwable)

    /** 在日志前统一加上当前平台的 posId 前缀，便于定位当前正在加载的是哪个位置/平台 */
    private fun withPosIdPrefix(message: String): String {
        return if (currentPosId.isEmpty()) message else "posId=$currentPosId $message"
    }

    companion object {
        private const val TAG = "AvcAdSplash"
        /**
         * Overall cap from onCreate until the forced move to the main screen, measured on the main
         * looper.
         */
        private const val SPLASH_TIMEOUT_MS = 8_000L
        private const val SPLASH_LOAD_TIMEOUT_MS = 3_500
        private const val CSJ_INIT_APP_ID = "YOUR_CSJ_APP_ID"
        private const val YLH_INIT_APP_ID = "YOUR_YLH_APP_ID"
    }
}
