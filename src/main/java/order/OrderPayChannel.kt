/*
 * Holds how an order is paid: a required pay type plus an optional sub-type and trade type. toJson
 * stores each one by its enum name, and parse reads the same keys back.
 */
package order

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import util.HeaderUtils

data class OrderPayChannel(
    val payType: PayType,
    val subPayType: SubPayType? = null,
    val tradeType: TradeType? = null,
) {

    /**
     * Optional fields that are unset are left out of the JSON rather than written as null.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("payType", payType.name)
            subPayType?.let { put("subPayType", it.name) }
            tradeType?.let { put("tradeType", it.name) }
        }
    }

    override fun toString(): String {
        return "AkCoreOrderPayChannel(payType=$payType, subPayType=$subPayType, tradeType=$tradeType)"
    }

    companion object {
        fun parse(json: JSONObject?): OrderPayChannel? {
            if (json == null) return null
            // If payType cannot be resolved, the whole channel parses to null, while sub-type and
            // trade type just stay null.
            val payType = PayType.parse(HeaderUtils.optStringOrNull(json, "payType")) ?: return null
            return OrderPayChannel(
                payType = payType,
                subPayType = SubPayType.parse(HeaderUtils.optStringOrNull(json, "subPayType")),
                tradeType = TradeType.parse(HeaderUtils.optStringOrNull(json, "tradeType"))
            )
        }
    }
}
