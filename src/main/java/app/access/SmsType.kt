/*
 * Lists what an SMS code can be requested for; only one purpose is defined.
 */
package app.access

/** 短信验证码用途 */
enum class SmsType {
    CustomerSmsCode,
}
