// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package d3

/** AdSlot: what a load asks for (code id, express size, load type, reward and S2S data). */
class b_2 private constructor(
    val codeId: String,
    val expressWidth: Float,
    val expressHeight: Float,
    val loadType: r_2?,
    val rewardName: String?,
    val rewardAmount: Int,
    val userId: String?,
    val mediaExtra: String?,
) {
    /** AdSlot.Builder. */
    class b_3 {
        private var codeId = ""
        private var width = 0f
        private var height = 0f
        private var loadType: r_2? = null
        private var rewardName: String? = null
        private var rewardAmount = 0
        private var userId: String? = null
        private var mediaExtra: String? = null

        /** setCodeId */
        fun g(codeId: String) = apply { this.codeId = codeId }

        /** setExpressViewAcceptedSize (dp) */
        fun i(width: Float, height: Float) = apply { this.width = width; this.height = height }

        /** setAdLoadType */
        fun d(type: r_2) = apply { loadType = type }

        /** setRewardName */
        fun s(name: String) = apply { rewardName = name }

        /** setRewardAmount */
        fun r(amount: Int) = apply { rewardAmount = amount }

        /** setUserID */
        fun v(userId: String) = apply { this.userId = userId }

        /** setMediaExtra */
        fun n(extra: String) = apply { mediaExtra = extra }

        /** build */
        fun a() = b_2(codeId, width, height, loadType, rewardName, rewardAmount, userId, mediaExtra)
    }
}
