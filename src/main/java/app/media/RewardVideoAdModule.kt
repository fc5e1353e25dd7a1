/*
 * Connects one rewarded-video ad slot to the Kuikly front end. call maps front-end method names to
 * load, show, readiness and release, and each SDK callback is turned into a map with an "event"
 * key that goes to the stored listener. Loading walks a per-device platform list through
 * tryNextPlatform. On any load error, failPlatform moves to the next entry, and an emptied list
 * ends in a code -1 error. release clears both ad instances and all fallback state, and runs on
 * close, on exhaustion, on destroy and before each new load.
 */
package app.media

import android.app.Activity
import android.os.Bundle
import android.util.Log
import cn.calviria.app.avc.KRApplication
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions
import com.qq.e.comm.util.AdError
import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule
import com.tencent.kuikly.core.render.android.export.KuiklyRenderCallback
import app.ad.AdPlatformType
import app.ad.AvcAdConfig
import app.ad.AvcConfigStore
import app.ads.AdSettings
import d3.o0_2
import d3.r_2
import d3.t_2
import d3.u_2
import l3.a_2
import l3.b_2
import l3.c_2
import org.json.JSONObject

/**
 * Kuikly 激励视频广告模块。
 *
 * 按配置的平台顺序（见 [AvcConfigStore.getPlatformOrder]）逐个尝试加载，
 * 前一个平台失败自动尝试下一个。支持平台：
 *
 * - `ylh` — 优量汇（[RewardVideoAD]）
 * - `csj` — 穿山甲
 *
 * 所有平台都失败时向前端派发 `onError`。
 *
 * ### 前端调用方式
 * ```
 * module.loadAD(params)          // 加载激励视频广告
 * module.showAD()                // 展示激励视频广告
 * module.isReady()               // 判断是否已加载可展示
 * module.setListener { result -> ... }
 * module.destroy()
 * ```
 *
 * ### loadAD 参数说明
 * ```json5
 * {
 *   "posId": "广告位ID（可选，默认取优量汇配置）",
 *   "volumeOn": false,
 *   "userId": "服务端校验用的用户 ID（可选，设置后开启 S2S 验证）",
 *   "customData": "服务端校验透传参数（可选）",
 *
 *   // —— 仅穿山甲生效的可选参数 ——
 *   "rewardName": "奖励名称（可选，默认「积分」）",
 *   "rewardAmount": 1
 * }
 * ```
 *
 * ### 回调事件（事件名字段 `event`）
 * - `onLoad`：加载成功
 * - `onError`：加载或展示失败（含 code/message）
 * - `onShow`：广告展示
 * - `onClose`：广告关闭
 * - `onExpose`：广告曝光（GDT 专属）
 * - `onClick`：广告点击
 * - `onReward`：激励发放（GDT 携带 `transId`）
 * - `onVideoCached`：视频缓存成功
 * - `onVideoComplete`：视频播放完成
 *
 * ### 隐私未同意时的行为
 * 若 [KRApplication.isPrivacyAgreed] 为 false，`loadAD` 不会真正加载广告，
 * 改为派发一个 `onError` 事件（code = -3，message = "privacy not agreed"）。
 */
internal class RewardVideoAdModule : KuiklyRenderBaseModule() {

    companion object {
        private const val TAG = "AvcAdRewarded"
    }

    private var rewardVideoAd: RewardVideoAD? = null
    /**
     * Set only when a csj load reports an ad. While it is non-null, loadAd refuses to start
     * another load, so it must be cleared by release.
     */
    private var csjAd: o0_2? = null
    /**
     * Prefix for every log line. It is set to the ylh posId or the csj code id of the platform
     * being tried, and release does not reset it.
     */
    private var logPosId: String = ""
    /**
     * The front end's setListener callback. Events raised before it is set are dropped silently.
     */
    private var listener: ((Any?) -> Unit)? = null
    /**
     * The posId asked for by the current load. loadAd compares it with a new posId to skip a
     * repeat request while a ylh ad exists.
     */
    private var loadedPosId: String = ""

    /**
     * Params of the load in progress. Null means no load is running, and tryNextPlatform then
     * returns without doing anything.
     */
    private var requestJson: JSONObject? = null
    private var platformOrder: List<String> = emptyList()
    /**
     * Index of the next entry to try. It is already advanced past the platform currently loading.
     */
    private var platformIndex: Int = 0
    /**
     * Guards against handling one platform's failure twice. It is also set true after a csj ad
     * loads, so later failPlatform calls are ignored.
     */
    private var platformFailed: Boolean = false

    /**
     * Null, empty or malformed params all give an empty object, so loadAd falls back to its
     * defaults instead of throwing.
     */
    private fun safeObjectOf(json: String?): JSONObject {
        if (json.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(json)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    private fun withPosId(msg: String): String {
        // With logPosId "123", "emit -> onLoad" is logged as "posId=123 emit -> onLoad".
        return if (logPosId.isNotEmpty()) "posId=$logPosId $msg" else msg
    }

    private fun logDebug(msg: String) = Log.d(TAG, withPosId(msg))

    private fun logInfo(msg: String) = Log.i(TAG, withPosId(msg))

    private fun logWarn(msg: String) = Log.w(TAG, withPosId(msg))

    private fun logError(msg: String) = Log.e(TAG, withPosId(msg))

    private fun logException(msg: String, throwable: Throwable) = Log.e(TAG, withPosId(msg), throwable)

    private fun describeEcpm(info: a_2?): String {
        if (info == null) return "null"
        return "SdkName=${info.sdkName}, CustomSdkName=${info.customSdkName}, SlotId=${info.slotId}, " +
            "Ecpm=${info.ecpm}(分), ReqBiddingType=${info.reqBiddingType}, ErrorMsg=${info.errorMsg}, " +
            "RequestId=${info.requestId}, RitType=${info.ritType}, AbTestId=${info.abTestId}, " +
            "ScenarioId=${info.scenarioId}, SegmentId=${info.segmentId}, Channel=${info.channel}, " +
            "SubChannel=${info.subChannel}, LevelTag=${info.levelTag}, Discount=${info.discount}, " +
            "SubRitType=${info.subRitType}, customData=${info.customData}"
    }

    private fun logEcpm(stage: String, ad: o0_2?) {
        // Falls back to the stored csj ad when none is passed. If both are null, nothing is
        // queried.
        val target = ad ?: csjAd
        if (target == null) {
            logWarn("csj ecpm($stage) skipped: no ad instance")
            return
        }
        // Throwable is caught so that diagnostic logging can never break a load, show or reward
        // callback.
        try {
            val mgr: c_2 = target.mediationManager
            val best: a_2? = mgr.bestEcpm
            logInfo("csj ecpm($stage) best => ${describeEcpm(best)}")

            val show: a_2? = mgr.showEcpm
            if (show != null) logInfo("csj ecpm($stage) show => ${describeEcpm(show)}")

            mgr.multiBiddingEcpm?.forEachIndexed { idx: Int, item: a_2 ->
                logInfo("csj ecpm($stage) bidding[$idx] => ${describeEcpm(item)}")
            }
            mgr.adLoadInfo?.forEachIndexed { idx: Int, item: b_2 ->
                logInfo(
                    "csj loadInfo[$idx] => AdnName=${item.adnName}, Rit=${item.mediationRit}, " +
                        "AdType=${item.adType}, ErrCode=${item.errCode}, ErrMsg=${item.errMsg}"
                )
            }
        } catch (t: Throwable) {
            logWarn("csj ecpm($stage) failed: ${t.message}")
        }
    }

    private fun destroyCsj(ad: o0_2?) {
        // Only the instance's mediationManager is destroyed. Clearing the field is left to the
        // caller, as release does right after.
        if (ad == null) return
        try {
            ad.mediationManager?.destroy()
            logInfo("csj destroy: mediationManager.destroy() invoked")
        } catch (t: Throwable) {
            logWarn("csj destroy failed: ${t.message}")
        }
    }

    private fun dispatchEvent(event: String, extra: Map<String, Any?> = emptyMap()) {
        logInfo("emit -> $event${if (extra.isEmpty()) "" else " $extra"}")
        // "event" is put first and extra second, so an extra entry named "event" would replace the
        // event name.
        listener?.invoke(buildMap<String, Any?> {
            put("event", event)
            putAll(extra)
        })
    }

    // ==================== 激励视频回调 ====================

    private val csjListener = object : o0_2.a_2 {
        // These handlers are attached to the csj ad only after it loads, so they fire only for the
        // ad held in csjAd.
        override fun onAdShow() {
            logInfo("csj onAdShow")
            dispatchEvent("onShow")
        }
        // 广告条点击
        override fun a() {
            logInfo("csj onAdVideoBarClick")
            dispatchEvent("onClick")
        }
        override fun onAdClose() {
            logInfo("csj onAdClose")
            dispatchEvent("onClose")
            // Releasing on close clears csjAd, which otherwise would block the next loadAd.
            release()
        }
        override fun onVideoComplete() {
            logInfo("csj onVideoComplete")
            dispatchEvent("onVideoComplete")
        }
        // 视频播放出错
        override fun b() {
            logError("csj onVideoError")
            // Reuses code -3, the same code loadAd sends when privacy is not agreed. No fallback
            // happens here, because the ad has already loaded.
            dispatchEvent("onError", mapOf("code" to -3, "message" to "csj video error"))
        }
        // 奖励校验结果，仅记录日志
        override fun d(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, rewardType: Int, rewardProp: String?) {
            logInfo("csj onRewardVerify: verify=$rewardVerify, amount=$rewardAmount, name=$rewardName, type=$rewardType, prop=$rewardProp")
        }
        // 奖励发放
        override fun c(isRewardValid: Boolean, rewardType: Int, bundle: Bundle?) {
            // A null bundle logs extra=null. Otherwise the keys are rendered as {k1=v1, k2=v2}.
            val extra = bundle?.keySet()?.joinToString(prefix = "{", postfix = "}") { key -> "$key=${bundle.get(key)}" }
            logInfo("csj onRewardArrived: valid=$isRewardValid, rewardType=$rewardType, extra=$extra")
            logEcpm("reward", csjAd)
            // Only a valid reward reaches the front end. An invalid one is only logged.
            if (isRewardValid) {
                dispatchEvent("onReward")
            } else {
                logWarn("csj reward invalid type=$rewardType")
            }
        }
        override fun onSkippedVideo() {
            // A skipped video sends no event, so the front end sees onClose without onReward.
            logWarn("csj onSkippedVideo: reward skipped")
        }
    }

    // ==================== 多平台调度 ====================

    /**
     * 失败回退：将当前平台标记为失败并尝试下一个平台。
     * 当前平台已标记失败时不重复处理。
     */
    private fun failPlatform(reason: String) {
        // Repeated error callbacks from the same platform therefore advance the list only once.
        if (platformFailed) return
        platformFailed = true
        // Drops any ylh instance so showAd and isReady stop using it. csjAd is left untouched.
        rewardVideoAd = null
        logWarn("rewarded platform failed: $reason, try next")
        tryNextPlatform()
    }

    /**
     * 按 platformOrder 顺序尝试下一个平台。
     * 全部失败时派发 onError 并释放资源。
     */
    private fun tryNextPlatform() {
        // After release, requestJson is null, so late failures from an abandoned load end here.
        val json = requestJson ?: return
        // For example, with order [csj, ylh], csj fails at index 1 and ylh runs. ylh then fails at
        // index 2, which equals the size, so onError -1 is sent and release runs.
        if (platformIndex >= platformOrder.size) {
            dispatchEvent("onError", mapOf("code" to -1, "message" to "no ad platform available"))
            release()
            return
        }
        val platform = platformOrder[platformIndex]
        // Advanced before loading, because loadCsj or loadYlh can call failPlatform synchronously,
        // which recurses here for the next entry.
        platformIndex++
        logInfo("tryNextPlatform: $platform ($platformIndex/${platformOrder.size})")
        // Re-arms the guard for the new platform, so its first failure is handled again.
        platformFailed = false
        when (platform) {
            "csj" -> loadCsj(json)
            "ylh" -> loadYlh(json)
            else -> failPlatform("unknown platform: $platform")
        }
    }

    // ==================== 优量汇（GDT）实现 ====================

    private fun loadYlh(json: JSONObject) {
        // Without an Activity, this platform fails and the next one is tried.
        val activity = this.activity as? Activity ?: run { failPlatform("ylh no activity"); return }
        // The front-end posId wins. Otherwise the configured ylh rewarded id is used.
        val posId = json.optString("posId", AvcAdConfig.resolveAdId(activity, AdPlatformType.YLH, "rewardedId", AdSettings.appId()))
        val volumeOn = json.optBoolean("volumeOn", false)
        val userId = json.optString("userId", "")
        val customData = json.optString("customData", "")
        logPosId = posId
        logInfo("ylh loadAD: posId=$posId, volumeOn=$volumeOn, userId=$userId, customData=$customData")
        val ylhListener = object : RewardVideoADListener {
            override fun onADLoad() {
                logInfo("ylh onADLoad: hasShown=${rewardVideoAd?.hasShown()}, isValid=${rewardVideoAd?.isValid()}")
                dispatchEvent("onLoad")
            }
            override fun onVideoCached() {
                logInfo("ylh onVideoCached")
                dispatchEvent("onVideoCached")
            }
            override fun onADExpose() {
                logInfo("ylh onADExpose")
                dispatchEvent("onExpose")
            }
            override fun onADClick() {
                logInfo("ylh onADClick")
                dispatchEvent("onClick")
            }
            override fun onReward(params: MutableMap<String, Any>?) {
                val transId = params?.get("transId")?.toString() ?: ""
                logInfo("ylh onReward: transId=$transId, map=$params")
                dispatchEvent("onReward", mapOf("transId" to transId))
            }
            override fun onADShow() {
                logInfo("ylh onADShow")
                dispatchEvent("onShow")
            }
            override fun onVideoComplete() {
                logInfo("ylh onVideoComplete")
                dispatchEvent("onVideoComplete")
            }
            override fun onADClose() {
                logInfo("ylh onADClose: hasShown=${rewardVideoAd?.hasShown()}")
                dispatchEvent("onClose")
                // Release after close so that a later loadAd is not skipped as a duplicate.
                release()
            }
            override fun onError(error: AdError?) {
                logWarn("ylh rewarded onError code=${error?.errorCode} msg=${error?.errorMsg}")
                // A ylh error advances to the next platform. This includes errors reported after
                // onADLoad, because the guard is not set on ylh success.
                failPlatform("ylh onError")
            }
        }
        val ad = RewardVideoAD(activity, posId, ylhListener, volumeOn)
        // Server-side verification options are attached only when userId or customData is
        // non-empty. Empty strings leave verification off.
        if (userId.isNotEmpty() || customData.isNotEmpty()) {
            val options = ServerSideVerificationOptions.Builder()
            if (userId.isNotEmpty()) options.setUserId(userId)
            if (customData.isNotEmpty()) options.setCustomData(customData)
            ad.setServerSideVerificationOptions(options.build())
        }
        // Stored before loadAD so the callbacks' hasShown and isValid logging can see the
        // instance.
        rewardVideoAd = ad
        ad.loadAD()
        logInfo("ylh loadAD() invoked")
    }

    /**
     * 加载激励视频广告。
     * 按配置的平台优先级逐个尝试：ylh（优量汇）/csj（穿山甲）。
     *
     * @param params.posId 广告位 ID（可选，默认取优量汇配置）
     * @param params.volumeOn 是否默认打开声音，默认 false
     * @param params.userId S2S 校验用户 ID（可选）
     * @param params.customData S2S 校验透传参数（可选）
     * @param params.rewardName 奖励名称（**仅 csj 生效**，默认「积分」）
     * @param params.rewardAmount 奖励数量（**仅 csj 生效**，默认 1）
     */
    private fun loadAd(params: JSONObject) {
        // Checked before any other state is touched, so no ad or fallback state changes.
        if (!KRApplication.isPrivacyAgreed()) {
            logWarn("loadAD skipped: privacy not agreed")
            dispatchEvent("onError", mapOf("code" to -3, "message" to "privacy not agreed"))
            return
        }
        // Without an Activity, or when the config-store check fails, onError with code -2 is sent
        // and nothing loads.
        val activity = this.activity as? Activity
        if (activity == null || !AvcConfigStore.isAppOutdated(activity)) {
            logWarn("loadAD skipped: activity=${activity != null}, showAdEnabled=${if (activity != null) AvcConfigStore.isAppOutdated(activity) else null}")
            dispatchEvent("onError", mapOf("code" to -2, "message" to "ad disabled for this device"))
            return
        }

        // The default is always the ylh id, even when csj ends up serving, so loadedPosId records
        // this value.
        val posId = params.optString("posId", AvcAdConfig.resolveAdId(activity, AdPlatformType.YLH, "rewardedId", AdSettings.appId()))
        logInfo("loadAD: posId=$posId, volumeOn=${params.optBoolean("volumeOn", false)}, userId=${params.optString("userId", "")}, customData=${params.optString("customData", "")}, hasGdt=${rewardVideoAd != null}, hasCsj=${csjAd != null}")
        // A second load for the same posId while a ylh ad exists is ignored without any event.
        if (rewardVideoAd != null && posId == loadedPosId) {
            logDebug("loadAD skipped: same posId ad already loaded")
            return
        }
        // Any loaded csj ad blocks a new load, whatever posId is asked for, until release or
        // close.
        if (csjAd != null) {
            logDebug("loadAD skipped: csj ad already loaded")
            return
        }

        // Clears leftovers from an earlier request before the new fallback state is set.
        release()

        loadedPosId = posId
        requestJson = params
        // The order comes from per-device config for the "rewarded" type. An empty list goes
        // straight to onError -1.
        platformOrder = AvcConfigStore.getPlatformOrder(activity, "rewarded")
        platformIndex = 0
        platformFailed = false
        logDebug("rewarded platform order: $platformOrder")
        tryNextPlatform()
    }

    /**
     * 加载穿山甲激励视频广告。
     */
    private fun loadCsj(json: JSONObject) {
        // Missing Activity counts as a platform failure, so fallback continues.
        val act = activity as? Activity ?: run { failPlatform("csj no activity"); return }
        val codeId = AvcAdConfig.resolveAdId(act, AdPlatformType.CSJ, "rewardedId", "YOUR_CSJ_REWARDED_CODE_ID")
        // A blank id fails this platform without calling the SDK.
        if (codeId.isBlank()) {
            logWarn("csj load skipped: codeId not configured")
            failPlatform("csj id not configured")
            return
        }
        logPosId = codeId
        logInfo("csj loadAD: codeId=$codeId, rewardName=${json.optString("rewardName", "积分")}, rewardAmount=${json.optInt("rewardAmount", 1)}, userId=${json.optString("userId", "")}, customData=${json.optString("customData", "")}")
        try {
            val adNative = u_2.a().createAdNative(act)
            // Request built from the code id, reward name (default 积分) and amount (default 1).
            // userId and customData are added below only when non-empty.
            val slotBuilder = d3.b_2.b_3()
                .g(codeId)
                .d(r_2.LOAD)
                .s(json.optString("rewardName", "积分"))
                .r(json.optInt("rewardAmount", 1))
            val userId = json.optString("userId", "")
            if (userId.isNotEmpty()) slotBuilder.v(userId)
            val customData = json.optString("customData", "")
            if (customData.isNotEmpty()) slotBuilder.n(customData)

            adNative.loadRewardVideoAd(slotBuilder.a(), object : t_2.g_2 {
                override fun onError(code: Int, msg: String?) {
                    logError("csj rewarded onError code=$code msg=$msg")
                    failPlatform("csj onError")
                }
                // 广告加载完成
                override fun b(ad: o0_2?) {
                    // A success callback with no ad is treated like a load error.
                    if (ad == null) {
                        logWarn("csj onRewardVideoAdLoad: ad is null")
                        failPlatform("csj load empty")
                        return
                    }
                    // Marks this load as final, so any later onError from the same request cannot
                    // start the next platform.
                    platformFailed = true
                    csjAd = ad
                    // Attaches the shared csjListener, which turns show, click, close, reward and
                    // video-error callbacks into front-end events.
                    ad.setRewardAdInteractionListener(csjListener)
                    logInfo("csj onRewardVideoAdLoad: loaded")
                    logEcpm("load", ad)
                    dispatchEvent("onLoad")
                }
                // 视频缓存完成
                override fun c() {
                    logInfo("csj onRewardVideoCached()")
                    dispatchEvent("onVideoCached")
                }
                // 视频缓存完成（携带广告实例）
                override fun a(ad: o0_2) {
                    // Both cache callbacks send onVideoCached, so the front end may receive it
                    // twice.
                    logInfo("csj onRewardVideoCached(ad)")
                    dispatchEvent("onVideoCached")
                }
            })
        } catch (e: Exception) {
            // A synchronous SDK exception is treated like a load error and falls back.
            logException("csj rewarded load failed", e)
            failPlatform("csj exception")
        }
    }

    /** 是否已加载，可调用 showAD */
    private fun isReady(): Boolean {
        // ylh is checked first. It is ready only if it has not been shown yet and the SDK still
        // reports it valid.
        rewardVideoAd?.let {
            val ready = !it.hasShown() && it.isValid()
            logInfo("isReady(ylh)=$ready: hasShown=${it.hasShown()}, isValid=${it.isValid()}")
            return ready
        }
        csjAd?.let {
            // csj is ready while its expiration time is later than now. A failed read counts as
            // not ready.
            val exp = try { it.expirationTimestamp > System.currentTimeMillis() } catch (_: Exception) { false }
            logInfo("isReady(csj)=$exp: expiration=${it.expirationTimestamp}, now=${System.currentTimeMillis()}")
            return exp
        }
        logInfo("isReady=false: no ad loaded")
        return false
    }

    /** 展示激励视频广告 */
    private fun showAd() {
        logInfo("showAD: hasGdt=${rewardVideoAd != null}, hasCsj=${csjAd != null}")
        // A ylh ad takes precedence, and its branch returns, so csj is never shown alongside it.
        rewardVideoAd?.let { ad ->
            logInfo("showAD(ylh): hasShown=${ad.hasShown()}, isValid=${ad.isValid()}")
            if (!ad.hasShown() && ad.isValid()) {
                ad.showAD()
                logInfo("showAD(ylh): showAD() invoked")
            } else {
                // No event is sent here. The front end gets no feedback when a ylh ad was already
                // shown or has expired.
                logWarn("showAD(ylh) skipped: invalid or already shown")
            }
            return
        }
        csjAd?.let { ad ->
            val activity = this.activity as? Activity
            if (activity == null) {
                logWarn("showAD(csj) skipped: no activity")
                return
            }
            try {
                logInfo("showAD(csj): expiration=${ad.expirationTimestamp}, now=${System.currentTimeMillis()}")
                logEcpm("show", ad)
                ad.showRewardVideoAd(activity)
            } catch (e: Exception) {
                logException("csj rewarded show failed", e)
                // Show failures are sent as code -3 and keep csjAd, so the front end may retry or
                // destroy.
                dispatchEvent("onError", mapOf("code" to -3, "message" to (e.message ?: "csj show failed")))
            }
        }
        // Reached when neither ad exists. Nothing is sent to the front end.
        if (rewardVideoAd == null && csjAd == null) {
            logWarn("showAD skipped: no ad loaded")
        }
    }

    override fun call(method: String, params: String?, callback: KuiklyRenderCallback?): Any? {
        return when (method) {
            "setListener" -> { listener = callback; Unit }
            "loadAD" -> { loadAd(safeObjectOf(params)); Unit }
            "showAD" -> { showAd(); Unit }
            "isReady" -> isReady()
            "destroy" -> { release(); Unit }
            else -> callback?.invoke(mapOf("code" to -1, "message" to "方法不存在"))
        }
    }

    /**
     * 释放激励视频广告资源，并重置多平台加载状态。
     */
    fun release() {
        // Called by close callbacks, by list exhaustion, by destroy and by loadAd itself. Calling
        // it with nothing loaded only resets the fields.
        logInfo("release: hasGdt=${rewardVideoAd != null}, hasCsj=${csjAd != null}, posId=$loadedPosId")
        destroyCsj(csjAd)
        rewardVideoAd = null
        csjAd = null
        loadedPosId = ""
        // Nulling requestJson stops any pending fallback chain, because tryNextPlatform returns on
        // null.
        requestJson = null
        platformOrder = emptyList()
        platformIndex = 0
        platformFailed = false
    }
}
