/*
 * Fetches a remote ad configuration on a background thread, stores it through AvcConfigStore, and
 * answers ad id questions from that stored JSON, falling back to built-in ids when a key is
 * absent. loadAdConfigs is the main entry. It checks the show gates, maps the slot name to a JSON
 * id field, takes the platform order from AvcConfigStore, and builds one AdConfigItem for each
 * supported platform in that order. A refreshed config becomes visible to these lookups once the
 * main-thread save in fetchRemoteConfig has run, which happens just before onDone.
 */
package app.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.ads.AdSettings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object AvcAdConfig {

    private const val TAG = "AvcAdConfig"

    /**
     * Platform names that appear in the config's priority arrays; any name not listed here maps to
     * null and is skipped by loadAdConfigs.
     */
    private val platformByName = mapOf(
        "csj" to AdPlatformType.CSJ,
        "ylh" to AdPlatformType.YLH,
        "jh" to AdPlatformType.JH
    )

    /**
     * Top-level JSON key for each platform; its "android" object holds both the appId and the slot
     * ids.
     */
    private val adConfigKeyByPlatform = mapOf(
        AdPlatformType.CSJ to "csjAdConfig",
        AdPlatformType.YLH to "ylhAdConfig",
        AdPlatformType.JH to "jhAdConfig"
    )

    /**
     * videoPatch and nativeExpress share nativeExpressId, so a single remote value serves both
     * slots; a slot missing from this map makes loadAdConfigs return an empty list.
     */
    private val slotIdFields = mapOf(
        "splash" to "splashId",
        "rewarded" to "rewardedId",
        "banner" to "bannerId",
        "videoPatch" to "nativeExpressId",
        "nativeExpress" to "nativeExpressId"
    )

    fun getChannel(): String = AdSettings.resolveChannel()

    /**
     * Returns at once; onDone runs later on the main thread whether the fetch succeeded or not.
     */
    fun refreshConfig(context: Context, onDone: () -> Unit) {
        thread {
            fetchRemoteConfig(context, onDone)
        }
    }

    private fun fetchRemoteConfig(context: Context, onDone: () -> Unit) {
        val startMs = System.currentTimeMillis()
        var result: String? = null
        var conn: HttpURLConnection? = null
        val serverUrl = AdSettings.serverUrl()
        try {
            Log.d(TAG, "fetch remote config: GET $serverUrl/api/v3/avc/config")
            val url = URL("$serverUrl/api/v3/avc/config")
            conn = url.openConnection() as HttpURLConnection
            // Short timeouts keep an unreachable server from holding up onDone for long.
            conn.connectTimeout = 1500
            conn.readTimeout = 1500
            conn.requestMethod = "GET"
            if (conn.responseCode == 200) {
                val body = conn.inputStream
                    .bufferedReader()
                    .readText()
                val json = JSONObject(body)
                val data = json.optJSONObject("data")
                // Only a non-empty "data" object is kept. For example, {"data":{}} leaves result
                // null, so the previously stored config stays in use.
                if (data != null && data.length() > 0) {
                    result = data.toString()
                }
            } else {
                Log.w(TAG, "fetch remote config http ${conn.responseCode}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "fetch remote config failed: ${e.message}")
        } finally {
            conn?.disconnect()
        }
        // Persist and notify on the main thread
        Handler(Looper.getMainLooper()).post {
            if (result != null) {
                // Only the data object is stored, so readers find keys such as csjAdConfig and
                // adPriority at its top level.
                AvcConfigStore.saveGlobalConfig(context, result)
                Log.i(TAG, "remote config applied (${result.length} bytes)")
            } else {
                Log.w(TAG, "remote config unavailable, keep local")
            }
            Log.d(TAG, "fetch remote config done, cost=${System.currentTimeMillis() - startMs}ms")
            onDone()
        }
    }

    /**
     * Reads <platform key>.android.<slotField> from the stored config. An unmapped platform, no
     * stored config, a missing path, an empty string or any exception all return fallback. For
     * example, CSJ with "splashId" reads csjAdConfig.android.splashId.
     */
    fun resolveAdId(
        context: Context,
        platform: AdPlatformType,
        slotField: String,
        fallback: String
    ): String {
        val key = adConfigKeyByPlatform[platform] ?: return fallback
        val remote = try {
            val globalConfig = AvcConfigStore.readGlobalConfig(context)
            globalConfig
                ?.optJSONObject(key)
                ?.optJSONObject("android")
                ?.optString(slotField, "")
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
        // An empty remote string counts as missing, so the caller's fallback wins.
        if (remote.isNotEmpty()) {
            Log.d(TAG, "adId $key.android.$slotField=$remote (remote)")
            return remote
        }
        Log.d(TAG, "adId $key.android.$slotField missing, fallback=$fallback")
        return fallback
    }

    fun getAppId(context: Context, platform: AdPlatformType, fallback: String): String {
        return resolveAdId(context, platform, "appId", fallback)
    }

    /**
     * A valid slot can still yield an empty list, because JH and unknown names in the order are
     * dropped.
     */
    fun loadAdConfigs(context: Context, slot: String): List<AdConfigItem> {
        if (!shouldShowAd(context)) {
            Log.w(TAG, "loadAdConfigs $slot: showAd disabled for channel=${getChannel()}, return empty")
            return emptyList()
        }
        // The splash slot has an extra gate that depends on the channel, on top of shouldShowAd.
        if (slot == "splash" && !shouldShowSplash(context)) {
            Log.w(
                TAG,
                "loadAdConfigs $slot: splash disabled for channel=${getChannel()} (remote showSplash)"
            )
            return emptyList()
        }
        // The slot name selects which id field is read for every platform.
        val slotField = slotIdFields[slot] ?: return emptyList()
        val order = AvcConfigStore.getPlatformOrder(context, slot)
        val list = mutableListOf<AdConfigItem>()
        for (platformName in order) {
            val platform = platformByName[platformName]
            val item = when (platform) {
                // appId and posId fall back separately, so a remote slot id can pair with the
                // built-in app id when the remote appId is missing.
                AdPlatformType.CSJ -> AdConfigItem(
                    platform = AdPlatformType.CSJ,
                    appId = resolveAdId(context, AdPlatformType.CSJ, "appId", "5913222"),
                    posId = resolveAdId(
                        context,
                        AdPlatformType.CSJ,
                        slotField,
                        defaultAdId(slot, AdPlatformType.CSJ)
                    )
                )

                AdPlatformType.YLH -> AdConfigItem(
                    platform = AdPlatformType.YLH,
                    appId = resolveAdId(context, AdPlatformType.YLH, "appId", "1219632161"),
                    posId = resolveAdId(
                        context,
                        AdPlatformType.YLH,
                        slotField,
                        defaultAdId(slot, AdPlatformType.YLH)
                    )
                )

                // JH may appear in the priority order, but it never produces an item here.
                AdPlatformType.JH -> {
                    Log.d(TAG, "platform jh not supported on android, skip")
                    null
                }

                null -> null
            }
            if (item != null) list.add(item)
        }
        Log.d(TAG, "ad configs slot=$slot items=$list")
        return list
    }

    /**
     * Pairs not listed, including any JH pair or an unknown slot, return "", which then becomes
     * the posId fallback. For rewarded on YLH, the value comes from AdSettings.appId().
     */
    fun defaultAdId(slot: String, platform: AdPlatformType): String {
        return when {
            slot == "splash" && platform == AdPlatformType.CSJ -> "899378346"
            slot == "splash" && platform == AdPlatformType.YLH -> "6328085052454401"
            slot == "rewarded" && platform == AdPlatformType.CSJ -> "992251035"
            slot == "rewarded" && platform == AdPlatformType.YLH -> "${AdSettings.appId()}"
            slot == "banner" && platform == AdPlatformType.YLH -> "4348885034030075"
            slot == "banner" && platform == AdPlatformType.CSJ -> "992252088"
            slot == "videoPatch" && platform == AdPlatformType.YLH -> "6318294014159773"
            slot == "videoPatch" && platform == AdPlatformType.CSJ -> "992252089"
            slot == "nativeExpress" && platform == AdPlatformType.YLH -> "6490157242613618"
            slot == "nativeExpress" && platform == AdPlatformType.CSJ -> "992252089"
            else -> ""
        }
    }

    /**
     * Always returns true; the outdated check and the showAd config are only logged.
     */
    fun shouldShowAd(context: Context): Boolean {
        if (AdSettings.isAppOutdated(context)) {
            Log.d(TAG, "app outdated, force show ads")
        }
        Log.d(TAG, "channel=${getChannel()} debug=false showAd=true showAdCfg=${getShowAdConfig(context)}")
        return true
    }

    /**
     * Reads adPriority.android.showSplash[channel]. When that object is missing, the channel key
     * is missing, or reading throws, the result defaults to true for every channel except "vivo".
     * For example, {"vivo":true} shows splash on vivo, while {} hides it there.
     */
    fun shouldShowSplash(context: Context): Boolean {
        return try {
            val globalConfig = AvcConfigStore.readGlobalConfig(context)
            val showSplash = globalConfig
                ?.optJSONObject("adPriority")
                ?.optJSONObject("android")
                ?.optJSONObject("showSplash")
            if (showSplash != null) {
                val channel = getChannel()
                showSplash.optBoolean(channel, getChannel() != "vivo")
            } else {
                getChannel() != "vivo"
            }
        } catch (_: Exception) {
            getChannel() != "vivo"
        }
    }

    /**
     * Returns the raw showAd object as text, or null; shouldShowAd only writes it to the log.
     */
    fun getShowAdConfig(context: Context): String? {
        return try {
            val globalConfig = AvcConfigStore.readGlobalConfig(context)
            val showAd = globalConfig
                ?.optJSONObject("adPriority")
                ?.optJSONObject("android")
                ?.optJSONObject("showAd")
            showAd?.toString()
        } catch (_: Exception) {
            null
        }
    }
}
