// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package l3

/** MediationAdLoadInfo. */
interface b_2 {
    val adnName: String?
    val mediationRit: String?
    val adType: String?
    val errCode: Int
    val errMsg: String?
}
