/*
 * Gathers the fields of a pre-order request, and toJson turns them into a JSON body, nesting
 * channel and payUser through their own toJson.
 */
package order

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 预下单参数
 */
data class PreOrderParams(
    val reqId: String,
    val group: String,
    val channel: OrderPayChannel,
    val content: JSONObject? = null,
    val totalPrice: Long? = null,
    val orderNums: Int? = null,
    val attach: JSONObject? = null,
    var payUser: OrderPayUser? = null,
    val spuId: String? = null,
    val skuId: String? = null,
    val orderNo: String? = null,
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("reqId", reqId)
            put("group", group)
            put("channel", channel.toJson())
            // Missing numbers are sent as fixed defaults, so a request with neither set carries
            // totalPrice 0 and orderNums 1.
            put("totalPrice", totalPrice ?: 0L)
            put("orderNums", orderNums ?: 1)
            content?.let { put("content", it) }
            attach?.let { put("attach", it) }
            payUser?.let { put("payUser", it.toJson()) }
            spuId?.let { put("spuId", it) }
            skuId?.let { put("skuId", it) }
            // Unlike the camelCase keys above, the order number is sent under the snake_case key
            // order_no.
            orderNo?.let { put("order_no", it) }
        }
    }

    override fun toString(): String {
        return "AkCorePreOrderParams(reqId=$reqId, group=$group, channel=$channel, content=$content" +
            ", totalPrice=$totalPrice, orderNums=$orderNums, attach=$attach, payUser=$payUser, spuId=$spuId" +
            ", skuId=$skuId, orderNo=$orderNo)"
    }
}
