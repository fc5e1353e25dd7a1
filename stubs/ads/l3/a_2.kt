// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package l3

/** MediationAdEcpmInfo. */
interface a_2 {
    val sdkName: String?
    val customSdkName: String?
    val slotId: String?
    val ecpm: String?
    val reqBiddingType: Int
    val errorMsg: String?
    val requestId: String?
    val ritType: String?
    val abTestId: String?
    val scenarioId: String?
    val segmentId: String?
    val channel: String?
    val subChannel: String?
    val levelTag: String?
    val discount: String?
    val subRitType: String?
    val customData: Map<String, String>?
}
