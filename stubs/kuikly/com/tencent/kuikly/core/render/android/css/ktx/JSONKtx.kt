// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.css.ktx

import org.json.JSONArray
import org.json.JSONObject

/** The object as a map; nested objects become maps and arrays lists. */
fun JSONObject.toMap(): MutableMap<String, Any> {
    val map = LinkedHashMap<String, Any>()
    keys().forEach { key -> map[key] = unwrap(get(key)) }
    return map
}

private fun unwrap(value: Any): Any = when (value) {
    is JSONObject -> value.toMap()
    is JSONArray -> (0 until value.length()).map { unwrap(value.get(it)) }
    else -> value
}
