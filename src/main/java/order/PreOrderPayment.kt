/*
 * Holds the payment data returned for a pre-order and is built only from JSON by parse, which
 * hands the nested channel and user to their own parse methods.
 */
package order

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import util.HeaderUtils

data class PreOrderPayment(
    val channel: OrderPayChannel?,
    val orderNo: String,
    val seqNo: String?,
    val userInfo: OrderPayUser?,
    val orderContent: JSONObject?,
    val orderPrice: Long,
    val timeExpire: String?,
) {

    override fun toString(): String {
        return "AkCorePreOrderPayment(channel=$channel, orderNo=$orderNo, seqNo=$seqNo, userInfo=$userInfo" +
            ", orderContent=$orderContent, orderPrice=$orderPrice, timeExpire=$timeExpire)"
    }

    companion object {
        fun parse(json: JSONObject?): PreOrderPayment? {
            if (json == null) return null
            // Missing fields fall back instead of failing: orderNo becomes an empty string and
            // order_price becomes 0, and content and price are read from the snake_case keys
            // order_content and order_price.
            return PreOrderPayment(
                channel = OrderPayChannel.parse(json.optJSONObject("channel")),
                orderNo = json.optString("orderNo", ""),
                seqNo = HeaderUtils.optStringOrNull(json, "seqNo"),
                userInfo = OrderPayUser.parse(json.optJSONObject("userInfo")),
                orderContent = json.optJSONObject("order_content"),
                orderPrice = json.optLong("order_price", 0L),
                timeExpire = HeaderUtils.optStringOrNull(json, "timeExpire")
            )
        }
    }

}
