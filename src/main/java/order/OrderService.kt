/*
 * Calls three order endpoints through the shared API client: create a pre-order, fetch a payment
 * string by order number, and query that order's status. Each suspend call sends JSON and maps the
 * response's data only when isSuccess is true.
 */
package order

import app.net.ApiClientProvider
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 订单接口：预下单、取支付串、查支付结果。请求失败时返回 null。
 */
class OrderService {

    /** 预下单，返回订单与支付信息 */
    suspend fun createPreOrder(params: PreOrderParams): PreOrderPaymentInfo? {
        val resp = ApiClientProvider.getClient().post("/order/pre-order", params.toJson())
        return if (resp.isSuccess) PreOrderPaymentInfo.parse(resp.data) else null
    }

    /** 按订单号取支付串，响应 data 的 qrCode 为支付二维码地址 */
    suspend fun requestQrCode(orderNo: String, reqId: String, openId: String): JSONObject? {
        val body = JSONObject().apply {
            put("orderNo", orderNo)
            put("reqId", reqId)
            put("openId", openId)
        }
        val resp = ApiClientProvider.getClient().post("/order/pay", body)
        return if (resp.isSuccess) resp.data else null
    }

    /** 查询订单支付状态（data.status） */
    suspend fun queryPayResult(orderNo: String): PayStatus? {
        val resp = ApiClientProvider.getClient().get("/order/status", JSONObject().put("orderNo", orderNo))
        // A missing or unrecognised status string also yields null, so null does not mean only a
        // failed request.
        return if (resp.isSuccess) PayStatus.parse(resp.data?.optString("status")) else null
    }
}
