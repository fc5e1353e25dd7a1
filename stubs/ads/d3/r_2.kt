// Stand-in for the CSJ (Pangle/GroMore) ad SDK under the obfuscated names this project imports it by (d3.*, l3.*): written from the callers; there is never an ad.
package d3

/** TTAdLoadType. */
enum class r_2 {
    LOAD,
}
