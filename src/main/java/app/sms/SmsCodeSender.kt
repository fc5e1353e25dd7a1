/*
 * Posts the phone and code purpose to the send endpoint and returns only whether the call
 * succeeded.
 */
package app.sms

import app.net.ApiClientProvider
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 请求后端向手机号发送验证码 */
class SmsCodeSender {

    /** 后端受理返回 true；请求失败或被拒绝返回 false */
    suspend fun send(request: SmsCodeRequest): Boolean {
        val body = JSONObject().apply {
            put("phone", request.phone)
            // Sends the enum constant's name.
            put("type", request.type.name)
        }
        return ApiClientProvider.getClient().post("/sms/send", body).isSuccess
    }
}
