/*
 * Process-wide store of JSON payloads keyed by task id, kept in insertion order; reusing an id
 * replaces its payload, and an unknown id reads as null.
 */
package app.audio2

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

import java.util.LinkedHashMap

object TaskPayloadStore {
    @JvmField
    val payloads = LinkedHashMap<String, JSONObject>()

    fun putPayload(taskId: String, payload: JSONObject) {
        payloads[taskId] = payload
    }

    fun getPayload(taskId: String): JSONObject? = payloads[taskId]

    fun removePayload(taskId: String) {
        payloads.remove(taskId)
    }
}
