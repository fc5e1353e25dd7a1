/*
 * Holds the paying user's cid, eid and a nested WxIndentUser, written to and read from JSON under
 * the same keys.
 */
package order

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import util.HeaderUtils

data class OrderPayUser(
    var cid: String? = null,
    var eid: String? = null,
    val wxUser: WxIndentUser? = null,
) {

    /**
     * Null fields are left out, and wxUser nests as its own JSON object.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            cid?.let { put("cid", it) }
            eid?.let { put("eid", it) }
            wxUser?.let { put("wxUser", it.toJson()) }
        }
    }

    override fun toString(): String {
        return "AkCoreOrderPayUserInfo(cid=$cid, eid=$eid, wxUser=$wxUser)"
    }

    companion object {
        /**
         * A non-null input always yields a user, even if every field ends up null.
         */
        fun parse(json: JSONObject?): OrderPayUser? {
            if (json == null) return null
            return OrderPayUser(
                cid = HeaderUtils.optStringOrNull(json, "cid"),
                eid = HeaderUtils.optStringOrNull(json, "eid"),
                wxUser = WxIndentUser.parse(json.optJSONObject("wxUser"))
            )
        }
    }

}
