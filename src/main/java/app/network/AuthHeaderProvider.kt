/*
 * Builds the common header set for each outgoing request. It starts with a default Content-Type,
 * then copies the non-blank default headers, then the non-blank caller headers, and each later
 * layer overwrites earlier keys. Next it reads the stored login state and picks one token,
 * preferring an Authorization header already in the merged set, and normalizes it to a Bearer
 * value. The token is written to the prefixed APP-TK header when the wxCloud check passes,
 * otherwise to Authorization. Claim-type and app identity headers are stamped last, and debug-only
 * logging masks the token.
 */
package app.network

import ak.core.AkCore
import app.access.loadAccess
import app.net.HeaderProvider
import util.HeaderUtils
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 统一的网络 Header 注入器。
 *
 * 仅依赖本地登录态，构造网络请求所需的公共头：
 * - {PREFIX}-APP-ID / {PREFIX}-APP-Version / {PREFIX}-OS
 * - {PREFIX}-CLAIM-TYPE（登录态存在时）
 * - wxCloud 模式：有 Token -> {PREFIX}-APP-TK；匿名 -> 不注入
 * - 其它模式：有 Token -> Authorization: Bearer ...；匿名 -> 不注入
 *
 * 只要没有可用 Token（header 内显式 Authorization 或登录态），一律不注入鉴权头。
 */
class AuthHeaderProvider : HeaderProvider {
    /**
     * Read once at construction, so changing the debug flag later does not affect a provider that
     * already exists.
     */
    private val logEnabled = AkCore.isDebug

    override fun buildHeaders(customHeader: JSONObject): JSONObject {
        val prefix=AkCore.config.prefix
        val headers: JSONObject = JSONObject()
        // 1) Content-Type 作为默认值，可被 defaultHeaders/customHeader 覆盖
        headers.put("Content-Type", "application/json")
        // 2) 合并默认头（跳过空值）
        HeaderUtils.keys(defaultHeaders).forEach { key ->
            val value = defaultHeaders.optString(key, "")
            if (value.isNotBlank()) headers.put(key, value)
        }
        // 3) 合并自定义头（跳过空值）
        HeaderUtils.keys(customHeader).forEach { key ->
            val value = customHeader.optString(key, "")
            if (value.isNotBlank()) headers.put(key, value)
        }

        // 4) 从鉴权存储获取登录态
        val access = loadAccess()

        // 5) 注入鉴权 Token：
        //    优先使用调用方显式指定的 Authorization，否则使用登录态中的 token。
        //    wxCloud 模式写入 {PREFIX}-APP-TK，其它模式写入 Authorization，统一补齐 Bearer 前缀
        //    无 Token → 不注入任何鉴权头
        var tokenSource: String? = if (headers.has("Authorization")) {
            "header"
        } else if (access?.token!=null) {
            "access"
        } else null
        var token: String?=null
        // Same precedence as tokenSource: an explicit Authorization header wins even when a stored
        // token exists. If login state exists but its token is null, token stays null and the
        // request goes out anonymous.
        if (headers.has("Authorization")) {
            token= HeaderUtils.getString(headers, "Authorization")
        }else if (access != null) {
            token = access.token
        }

        // Blank caller headers were skipped during merging, so a blank token here can only come
        // from login state, and it is treated like no token.
        if (token != null && token.isNotBlank()) {
            // The case-insensitive check avoids a double prefix: "bearer xyz" is kept as is, while
            // "xyz" becomes "Bearer xyz".
            if (!token.startsWith("Bearer ", ignoreCase = true)) {
                token = "Bearer $token"
            }
            if (AkCore.config.isWxCloudReady()) {
                // In wxCloud mode the token travels only in the prefixed header, so any
                // Authorization header is dropped before that header is written.
                HeaderUtils.remove(headers, "Authorization")
                headers.put("${prefix.uppercase()}-APP-TK", token)
                logAuth("wxCloud -> ${prefix.uppercase()}-APP-TK", tokenSource, token)
            } else {
                headers.put("Authorization", token)
                logAuth("Authorization", tokenSource, token)
            }
        } else {
            // 无 Token（未登录）：不注入鉴权头，仅记录日志
            logAnonymous()
        }

        // 6) 补充应用上下文字段
        access?.let {
            // Added whenever login state exists, even if its token was missing. This key uses the
            // prefix as configured, while the token header above uses it upper-cased.
            headers.put("$prefix-CLAIM-TYPE", it.type.name)
        }
        // Written last, so these identity headers replace any default or caller header with the
        // same name.
        headers.put("$prefix-APP-ID", AkCore.config.aid)
        headers.put("$prefix-APP-Version", AkCore.config.version)
        headers.put("$prefix-OS", AkCore.config.platform)
        return headers
    }

    /**
     * 记录注入的鉴权头（AK-AUTH 桶），掩码化展示 token
     */
    private fun logAuth(label: String, source: String?, token: String) {
        if (!logEnabled) return
        AkCore.extensionModule?.log("AK-AUTH", "注入鉴权头 $label (source=${source ?: "-"}) ${maskToken(token)}")
    }

    /**
     * 记录无登录态的匿名请求（AK-AUTH 桶）
     */
    private fun logAnonymous() {
        if (!logEnabled) return
        AkCore.extensionModule?.log("AK-AUTH", "无登录态，匿名请求（未注入鉴权头）")
    }

    /**
     * 掩码化 token：去掉 Bearer 前缀，仅展示长度与末 4 位
     */
    private fun maskToken(token: String): String {
        // Only the two exact prefix spellings are stripped after trimming. For example, "Bearer
        // abcdef1234" gives length 10 and tail "1234". A value of 4 characters or fewer shows
        // "****", so the whole value is never printed.
        val trimmed = token.trim()
        val value = trimmed.removePrefix("Bearer ").removePrefix("bearer ")
        if (value.isBlank()) return "token=<empty>"
        val preview = if (value.length > 4) value.takeLast(4) else "****"
        return "token=<len:${value.length}, tail:$preview>"
    }

    /**
     * defaultHeaders is empty here; any entries put into it are merged before caller headers, so
     * callers can override them.
     */
    companion object {
        // 默认头，可以不带任何鉴权头
        val defaultHeaders = JSONObject().apply {
        }
    }
}
