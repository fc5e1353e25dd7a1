package app.sms

import app.access.SmsType

/** 发送短信验证码的请求：手机号与验证码用途 */
data class SmsCodeRequest(val phone: String, val type: SmsType)
