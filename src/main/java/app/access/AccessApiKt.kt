/*
 * Logs in with a phone number and SMS code: blank inputs fail require with
 * IllegalArgumentException before any request, the pair is wrapped as a CustomerSmsCode login, and
 * a returned session is saved and announced by persistAccess.
 */
package app.access

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import event.EventCenter

suspend fun coreLoginWithSms(phone: String, code: String): AccessSession? {
    require(phone.isNotBlank()) { "手机号码不能为空" }
    require(code.isNotBlank()) { "验证码不能为空" }

    val params = AccessLoginParams(
        type =AccessLoginType.CustomerSmsCode,
        params =  JSONObject().apply {
            put("phone",  phone)
            put("code", code)
        }
    )
    val api = AccessApi()
    return api.invokeLogin(params).persistAccess()
}

// Stores a successful login and announces it; passes the session through unchanged.
fun   AccessSession?. persistAccess():AccessSession? { if (this != null) { saveAccess(this)
    // The session is saved before the event is posted, so loadAccess already returns it when the
    // login event goes out.
    EventCenter.postLogin(this.toJson()) }
    return this }
