/*
 * Wraps a login type and its free-form params into the request body {type: name, params}.
 */
package app.access

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

internal data class AccessLoginParams(
    val type: AccessLoginType,
    val params: JSONObject,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("type",   type.name)
        put("params", params)
    }
}
