/*
 * Loads a remote JSON configuration, keeps it in memory, saves it to shared preferences and passes
 * its text to the native bridge, and falls back to the saved copy when the remote one is missing
 * or empty. load must run in a coroutine. Only a non-empty remote result is saved and synced, and
 * the helper methods log or swallow their own errors instead of throwing.
 */
package avc

import app.ad.BridgeModule
import com.tencent.kuikly.core.log.KLog
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

object GlobalConfig {

    /**
     * Can only be set inside this object; each load call replaces it, with null when both remote
     * and saved configs are unusable.
     */
    var cachedConfig: JSONObject? = null
        private set

    suspend fun load(): JSONObject? {
        val remoteConfig = runCatching { AvcApi.appConfig() }
            .onFailure { KLog.e("GlobalConfig", "load remote failed: ${it.message}") }
            .getOrNull()
        // An empty JSON object counts as invalid, so a blank server reply never overwrites a good
        // saved copy.
        if (remoteConfig != null && remoteConfig.length() > 0) {
            cachedConfig = remoteConfig
            saveCache(remoteConfig)
            syncToNative(remoteConfig)
            return remoteConfig
        }

        // The fallback is only assigned to cachedConfig; it is neither saved again nor synced to
        // native.
        val fallbackConfig = loadCachedConfig()
        cachedConfig = fallbackConfig
        KLog.d("GlobalConfig", "remote invalid, fallback cache: ${fallbackConfig != null}")
        return fallbackConfig
    }

    fun loadCachedConfig(): JSONObject? {
        return runCatching {
            // A stored but empty object is returned as null, as is any error while reading
            // preferences.
            getPreferences().getObject("avc_global_config")?.takeIf { it.length() > 0 }
        }.getOrNull()
    }

    fun saveCache(config: JSONObject) {
        runCatching { getPreferences().setObject("avc_global_config", config) }
            .onFailure { KLog.e("GlobalConfig", "save cache failed: ${it.message}") }
    }

    fun getPreferences(): SharedPreferencesModule {
        return PagerManager.getCurrentPager().acquireModule("KRSharedPreferencesModule") as SharedPreferencesModule
    }

    fun syncToNative(config: JSONObject) {
        runCatching {
            val bridge = PagerManager.getCurrentPager().acquireModule("HRBridgeModule") as BridgeModule
            // The native side receives the serialized text under the same avc_global_config key
            // that is used for local storage.
            bridge.putString("avc_global_config", config.toString())
        }.onFailure {
            KLog.e("GlobalConfig", "sync to native failed: ${it.message}")
        }
    }

}
