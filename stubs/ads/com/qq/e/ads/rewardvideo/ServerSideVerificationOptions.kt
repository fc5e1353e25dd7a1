// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.rewardvideo

/** Server-side reward check data (user id, custom data). */
class ServerSideVerificationOptions private constructor(val userId: String?, val customData: String?) {
    class Builder {
        private var userId: String? = null
        private var customData: String? = null

        fun setUserId(userId: String) = apply { this.userId = userId }

        fun setCustomData(customData: String) = apply { this.customData = customData }

        fun build() = ServerSideVerificationOptions(userId, customData)
    }
}
