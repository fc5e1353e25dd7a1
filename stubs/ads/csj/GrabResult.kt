// Stand-in for the CSJ (Pangle) ad SDK under the names this project imports it by (csj.*): written from the callers; there is never an ad.
package csj

/** A load error: code and message. */
class GrabResult(val code: Int, val msg: String)
