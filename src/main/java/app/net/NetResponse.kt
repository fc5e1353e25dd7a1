/*
 * Turns a server JSON reply, a caught exception or an error text into one response value whose
 * success rests only on code 1000. Only fromJson fills origResp; the other factories leave it
 * unset, so reading it on their results throws.
 */
package app.net

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import util.optStringOrNull

data class NetResponse(
    val code: Int,
    val message: String,
    val msg: String?,
    val url: String?,
) : Response2 {
    override lateinit var origResp: JSONObject

    override val isSuccess: Boolean
        get() = code == 1000

    // Keeps the original "AkResp" text in log and debug output.
    override fun toString(): String =
        "AkResp(code=$code, message=$message, msg=$msg, url=$url)"

    companion object {
        fun fromException(e: Exception, url: String? = null) =
            NetResponse(503, "网络错误：${e.message}", null, url)
        /**
         * Missing fields fall back to code -1 and an empty message, so a reply without a code
         * never counts as success.
         */
        fun fromJson(json: JSONObject, url: String?) = NetResponse(
            code = json.optInt("code", -1),
            message = json.optString("message", ""),
            msg = json.optStringOrNull("msg"),
            url = url,
        ).also { it.origResp = json }
        fun create(code: Int, errorMsg: String, url: String?) = NetResponse(
            code = code,
            message = errorMsg,
            msg = errorMsg,
            url = url,
        )

        fun error(errorMsg: String, url: String?) = create(-1, errorMsg, url)
    }
}
