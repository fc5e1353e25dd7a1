// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package l3

/** MediationRewardManager: bidding and load info of a loaded ad. */
interface c_2 {
    val bestEcpm: a_2?

    val showEcpm: a_2?

    val multiBiddingEcpm: List<a_2>?

    val adLoadInfo: List<b_2>?

    fun destroy()
}
