package app.media2

import com.tencent.kuikly.core.module.Module

/**
 * 激励视频广告 Native 模块，原生侧注册名为 "NativeRewardVideoADModule"。
 * 事件：onLoad、onVideoCached、onShow、onReward、onClose、onError 等。
 */
class RewardVideoAdModule : Module() {

    override fun moduleName(): String = "NativeRewardVideoADModule"

    /**
     * 设置事件监听，回调 (事件名, 奖励凭证 transId, 错误码, 错误信息)；再次设置会替换前一个。
     */
    fun setAdListener(listener: (String, String, Int, String) -> Unit) {
        // Kept alive: the native side answers every ad event through this one callback.
        toNative(true, "setListener", null, { json ->
            if (json != null) {
                listener(
                    json.optString("event", ""),
                    json.optString("transId", ""),
                    json.optInt("code", 0),
                    json.optString("message", ""),
                )
            }
        }, false)
    }

    /** 加载广告，缓存完成后发 onVideoCached */
    fun loadAd() {
        toNative(false, "loadAD", "{}")
    }

    /** 与 loadAd 相同 */
    fun preload() = loadAd()

    fun showAd() {
        toNative(false, "showAD")
    }
}
