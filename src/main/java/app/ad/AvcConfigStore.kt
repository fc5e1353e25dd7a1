/*
 * Keeps the remote ad config as one JSON string in private SharedPreferences and derives per-slot
 * platform orders from it. AvcAdConfig writes through saveGlobalConfig and reads through
 * readGlobalConfig, and every read parses the stored string again.
 */
package app.ad

import android.content.Context
import android.util.Log
import app.ads.AdSettings
import org.json.JSONObject

object AvcConfigStore {

    private const val TAG = "AvcAdConfigStore"
    private const val SP_NAME = "avc_kv"
    private const val KEY_GLOBAL_CONFIG = "avc_global_config"

    /**
     * Used whenever the config gives no usable order or channelSwitch filters out every platform.
     */
    private val DEFAULT_PLATFORM_ORDER = listOf("csj", "ylh")

    /**
     * Unparsable text and an empty object both return null, so callers treat them the same as no
     * config.
     */
    fun readGlobalConfig(context: Context): JSONObject? {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        val content = sp.getString(KEY_GLOBAL_CONFIG, null) ?: return null
        return try {
            val json = JSONObject(content)
            if (json.length() > 0) json else null
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Reads the adPriority.android.<slot> array, drops empty names, then removes platforms whose
     * channelSwitch flag is false; platforms absent from channelSwitch stay. For example,
     * ["ylh","csj"] with {"ylh":false} gives ["csj"], and with both flags false it gives
     * ["csj","ylh"].
     */
    fun getPlatformOrder(context: Context, slot: String): List<String> {
        val platformOrder = try {
            val globalConfig = readGlobalConfig(context)
            val adPriority = globalConfig?.optJSONObject("adPriority")
            val android = adPriority?.optJSONObject("android")
            if (globalConfig == null || adPriority == null || android == null) {
                Log.d(TAG, "platformOrder $slot: no config, default=$DEFAULT_PLATFORM_ORDER")
                // Returns from the whole function, so channelSwitch filtering is skipped here.
                return DEFAULT_PLATFORM_ORDER
            }
            val arr = android.optJSONArray(slot)
            val list = mutableListOf<String>()
            for (index in 0 until (arr?.length() ?: 0)) {
                val name = arr?.optString(index)
                if (!name.isNullOrEmpty()) list.add(name)
            }
            list
        } catch (e: Exception) {
            Log.w(TAG, "platformOrder $slot: parse failed ${e.message}")
            emptyList()
        }
        // A missing or empty slot array also falls back to the default order.
        val ordered = if (platformOrder.isEmpty()) DEFAULT_PLATFORM_ORDER else platformOrder
        val switchConfig = try {
            val globalConfig = readGlobalConfig(context)
            globalConfig
                ?.optJSONObject("adPriority")
                ?.optJSONObject("android")
                ?.optJSONObject("channelSwitch")
        } catch (_: Exception) {
            null
        }
        val filtered = ordered.filter { platform ->
            switchConfig?.optBoolean(platform, true) ?: true
        }
        val result = if (filtered.isEmpty()) DEFAULT_PLATFORM_ORDER else filtered
        Log.d(TAG, "platformOrder $slot: raw=$ordered switch=${switchConfig ?: "missing"} filtered=$result")
        return result
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    fun saveGlobalConfig(context: Context, raw: String) {
        context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_GLOBAL_CONFIG, raw)
            .apply()
    }

    fun isAppOutdated(context: Context): Boolean {
        return AdSettings.shouldShowAd(context)
    }
}
