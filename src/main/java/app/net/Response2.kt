/*
 * Reads the raw reply shared by response types: data yields its data object only on success, and
 * requireData throws when that is null.
 */
package app.net

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

interface Response2 {
    val origResp: JSONObject

    val data: JSONObject?
        get() = if (isSuccess) origResp.optJSONObject("data") else null

    fun requireData(): JSONObject = data!!

    fun getBoolean(defaultValue: Boolean = false): Boolean =
        origResp.optBoolean("data", defaultValue)

    val isSuccess: Boolean
}
