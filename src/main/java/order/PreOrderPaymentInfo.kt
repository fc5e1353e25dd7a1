/*
 * Wraps a pre-order response: the request id, an error code and message, and the parsed payment
 * details.
 */
package order

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import util.HeaderUtils

data class PreOrderPaymentInfo(
    val reqId: String?,
    val errorCode: Int,
    val error: String?,
    val paymentInfo: PreOrderPayment?,
) {

    val isSuccess: Boolean
        get() = errorCode == 0

    override fun toString(): String {
        return "AkCorePreOrderPaymentInfo(reqId=$reqId, errorCode=$errorCode, error=$error, paymentInfo=$paymentInfo)"
    }

    companion object {
        fun parse(json: JSONObject?): PreOrderPaymentInfo? {
            if (json == null) return null
            // errorCode defaults to -1 when absent, so a response without it never counts as
            // isSuccess, and paymentInfo is null when its object is missing.
            return PreOrderPaymentInfo(
                reqId = HeaderUtils.optStringOrNull(json, "reqId"),
                errorCode = json.optInt("errorCode", -1),
                error = HeaderUtils.optStringOrNull(json, "error"),
                paymentInfo = PreOrderPayment.parse(json.optJSONObject("paymentInfo"))
            )
        }
    }
}
