/*
 * Holds a logged-in session and converts it to and from JSON, so the output of toJson is what
 * storage keeps and parse reads back, along with login responses. Parse does not fail on missing
 * keys. Strings default to empty, expires to 0 and access_version to 1, and absent objects become
 * null. Employee roles are nested under "emp", while group roles sit at the top-level "roles" key.
 */
package app.access

import util.HeaderUtils.optStringOrNull
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

class AccessSession(
    val user: JSONObject,
    val employee: AkCoreEmployee?,
    val etp: AkCoreEtp?,
    val token: String,
    val expiresAt: Long,
    val type: AccessLoginType,
    val extData: JSONObject?,
    val scope:String?,
    val accessVersion: Int,
    val roleGroup:AkRoleGroup?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("token",         token)
        put("expires",       expiresAt)
        scope?.let { put("scope", it) }
        put("access_version", accessVersion)
        put("type",          type.name)
        put("user",          user)
        extData?.let { put("extData", it) }

        // emp.roles is written only when non-null, and parse turns an absent or empty array back
        // into null, so an empty list does not survive a round trip.
        employee?.let { emp -> put("emp", JSONObject().apply {
            put("id",    emp.id);   put("name",  emp.name)
            put("job_id", emp.jobId)
            emp.tel?.let   { put("tel",  it) }
           emp.roles?.let { put("roles", JSONArray().also { arr ->
                it.forEach { role ->
                    arr.put(role)
                }
            }) }
        }) }

        etp?.let { put("etp", JSONObject().apply {
            put("id",   it.id)
            put("name", it.name)
        }) }

        // The group's codes go to the top-level "roles" key. A group with null codes writes
        // nothing, and parse then gives a null roleGroup. An empty list writes an empty array,
        // which parses to AkRoleGroup(null).
        roleGroup?.let { group ->
        group.codes?.let {
            put("roles", JSONArray().also { arr ->
                it.forEach { role->
                        arr.put(role) }
            }
        )
        }

        }
    }

    companion object {
        /**
         * Used both for server responses and for stored sessions, and user falls back to an empty
         * object so it is never null.
         */
        internal fun parse(json: JSONObject) = AccessSession(
            token         = json.optString("token",   ""),
            expiresAt     = json.optLong("expires", 0L),
            accessVersion = json.optInt("access_version", 1),
            scope         = optStringOrNull(json, "scope"),
           user          = json.optJSONObject("user") ?: JSONObject(),
            extData          = json.optJSONObject("extData") ,
            type =AccessLoginType.fromValue(optStringOrNull(json, "type")),
            employee      = json.optJSONObject("emp")?.let { o ->
                val roles = mutableListOf<String>()
                o.optJSONArray("roles")?.let { arr ->
                    for (i in 0 until arr.length()) {
                        // Null or blank entries are skipped, so ["a", "", "b"] yields [a, b], and
                        // a list left empty becomes null.
                        arr.optString(i, null)?.takeIf { it.isNotBlank() }?.let { role ->
                            roles.add(role)
                        }
                    }
                }
            AkCoreEmployee(
                id    = o.optString("id",     ""),
                name  = o.optString("name",   ""),
                jobId = o.optString("job_id", ""),
                tel   = optStringOrNull(o, "tel"),
                roles = roles.takeIf { it.isNotEmpty() },
            ) },
            etp           = json.optJSONObject("etp")?.let { o ->
                AkCoreEtp(
                    id   = o.optString("id",   ""),
                    name = o.optString("name", ""),
                )
            },
            roleGroup  = json.optJSONArray("roles")?.let {arr->
                val roles = mutableListOf<String>()

                for (i in 0 until arr.length()) {
                    // This is the same filtering as for employee roles, so an array with only
                    // blank entries gives AkRoleGroup(null), not a null group.
                    arr.optString(i, null)?.takeIf { it.isNotBlank() }?.let { role ->
                        roles.add(role)
                    }
                }
                AkRoleGroup(roles.takeIf { it.isNotEmpty() })
            },
        )
    }
}
