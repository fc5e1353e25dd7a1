/*
 * Maps a login type string to the enum by exact name match, using SMS code login for null or
 * unknown values.
 */
package app.access

/** 登录方式；枚举名即请求里的 type */
enum class AccessLoginType {
    CustomerSmsCode;

    companion object {
        /** 按名称取值，未知或为空时按短信验证码登录 */
        fun fromValue(value: String?): AccessLoginType =
            entries.firstOrNull { it.name == value } ?: CustomerSmsCode
    }
}
