/*
 * Null-safe JSON helpers in which getString and the JSONObject extension both go through
 * optStringOrNull. That function stringifies any present value, so a stored number 5 reads as "5".
 */
package util

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** JSON 取值小工具（请求头与解析共用） */
object HeaderUtils {
    fun keys(json: JSONObject): List<String> = json.keySet().toList()

    fun getString(json: JSONObject, key: String): String? = optStringOrNull(json, key)

    fun remove(json: JSONObject, key: String) {
        json.remove(key)
    }

    /** 键不存在或为 null 时返回 null */
    fun optStringOrNull(json: JSONObject, key: String): String? =
        if (json.has(key)) json.opt(key)?.toString() else null
}

fun JSONObject.optStringOrNull(key: String): String? = HeaderUtils.optStringOrNull(this, key)
