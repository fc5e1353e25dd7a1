/*
 * Holds a user's unionid and openid and converts them to and from JSON under the same key names.
 */
package order

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import util.HeaderUtils

data class WxIndentUser(
    val unionid: String? = null,
    val openid: String? = null
) {

    /**
     * Null ids are left out, so a user with neither id serializes to an empty object.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            unionid?.let { put("unionid", it) }
            openid?.let { put("openid", it) }
        }
    }

    override fun toString(): String {
        return "AkWxIndentUser(unionid=$unionid, openid=$openid)"
    }

    companion object {
        fun parse(json: JSONObject?): WxIndentUser? {
            if (json == null) return null
            return WxIndentUser(
                unionid = HeaderUtils.optStringOrNull(json, "unionid"),
                openid = HeaderUtils.optStringOrNull(json, "openid")
            )
        }
    }
}
