/*
 * Holds one ad platform's app id and slot id, as loadAdConfigs builds them.
 */
package app.ad

data class AdConfigItem(
    val platform: AdPlatformType,
    val appId: String,
    val posId: String
)
