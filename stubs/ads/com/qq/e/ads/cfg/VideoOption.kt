// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.ads.cfg

/** How a video ad plays (kept, never used: there is no ad). */
class VideoOption private constructor(val autoPlayPolicy: Int, val autoPlayMuted: Boolean) {
    class Builder {
        private var policy = 0
        private var muted = true

        fun setAutoPlayPolicy(policy: Int) = apply { this.policy = policy }

        fun setAutoPlayMuted(muted: Boolean) = apply { this.muted = muted }

        fun build() = VideoOption(policy, muted)
    }
}
