// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.nvi.serialization.json

/** JSON object of the core side; backed by org.json, converting nested values both ways. */
class JSONObject internal constructor(internal val raw: org.json.JSONObject) {
    constructor() : this(org.json.JSONObject())
    constructor(text: String) : this(org.json.JSONObject(text))

    fun put(key: String, value: Any?): JSONObject {
        raw.put(key, toRaw(value) ?: org.json.JSONObject.NULL)
        return this
    }

    fun opt(key: String): Any? = fromRaw(raw.opt(key))
    fun optString(key: String, defaultValue: String = ""): String =
        if (raw.isNull(key)) defaultValue else raw.optString(key, defaultValue)
    fun optInt(key: String, defaultValue: Int = 0): Int = raw.optInt(key, defaultValue)
    fun optLong(key: String, defaultValue: Long = 0L): Long = raw.optLong(key, defaultValue)
    fun optDouble(key: String, defaultValue: Double = 0.0): Double = raw.optDouble(key, defaultValue)
    fun optBoolean(key: String, defaultValue: Boolean = false): Boolean = raw.optBoolean(key, defaultValue)
    fun optJSONObject(key: String): JSONObject? = raw.optJSONObject(key)?.let { JSONObject(it) }
    fun optJSONArray(key: String): JSONArray? = raw.optJSONArray(key)?.let { JSONArray(it) }
    fun getJSONObject(key: String): JSONObject = JSONObject(raw.getJSONObject(key))
    fun has(key: String): Boolean = raw.has(key)
    fun remove(key: String): Any? = fromRaw(raw.remove(key))
    fun length(): Int = raw.length()
    fun keys(): Iterator<String> = raw.keys()
    fun keySet(): Set<String> = raw.keys().asSequence().toSet()
    override fun toString(): String = raw.toString()
    override fun equals(other: Any?): Boolean = other is JSONObject && other.raw.toString() == raw.toString()
    override fun hashCode(): Int = raw.toString().hashCode()
}

/** JSON array of the core side; backed by org.json. */
class JSONArray internal constructor(internal val raw: org.json.JSONArray) {
    constructor() : this(org.json.JSONArray())
    constructor(text: String) : this(org.json.JSONArray(text))

    fun put(value: Any?): JSONArray {
        raw.put(toRaw(value) ?: org.json.JSONObject.NULL)
        return this
    }

    fun length(): Int = raw.length()
    fun opt(index: Int): Any? = fromRaw(raw.opt(index))
    fun get(index: Int): Any? = fromRaw(raw.get(index))
    fun optJSONObject(index: Int): JSONObject? = raw.optJSONObject(index)?.let { JSONObject(it) }
    fun optJSONArray(index: Int): JSONArray? = raw.optJSONArray(index)?.let { JSONArray(it) }
    fun optString(index: Int, defaultValue: String = ""): String =
        if (raw.isNull(index)) defaultValue else raw.optString(index, defaultValue)
    @JvmName("optStringOrNull")
    fun optString(index: Int, defaultValue: String?): String? =
        if (raw.isNull(index)) defaultValue else raw.optString(index, defaultValue)
    fun optInt(index: Int, defaultValue: Int = 0): Int = raw.optInt(index, defaultValue)
    fun optLong(index: Int, defaultValue: Long = 0L): Long = raw.optLong(index, defaultValue)
    fun optDouble(index: Int, defaultValue: Double = 0.0): Double = raw.optDouble(index, defaultValue)
    fun optBoolean(index: Int, defaultValue: Boolean = false): Boolean = raw.optBoolean(index, defaultValue)
    override fun toString(): String = raw.toString()
    override fun equals(other: Any?): Boolean = other is JSONArray && other.raw.toString() == raw.toString()
    override fun hashCode(): Int = raw.toString().hashCode()
}

internal fun toRaw(value: Any?): Any? = when (value) {
    null -> null
    is JSONObject -> value.raw
    is JSONArray -> value.raw
    is Float -> if (value.isNaN() || value.isInfinite()) value.toString() else value.toString().toDouble()
    is Double -> if (value.isNaN() || value.isInfinite()) value.toString() else value
    is Map<*, *> -> org.json.JSONObject().also { o -> value.forEach { (k, v) -> o.put(k.toString(), toRaw(v) ?: org.json.JSONObject.NULL) } }
    is Collection<*> -> org.json.JSONArray().also { a -> value.forEach { a.put(toRaw(it) ?: org.json.JSONObject.NULL) } }
    is Array<*> -> toRaw(value.toList())
    is Char -> value.toString()
    is Enum<*> -> value.name
    else -> value
}

internal fun fromRaw(value: Any?): Any? = when (value) {
    null, org.json.JSONObject.NULL -> null
    is org.json.JSONObject -> JSONObject(value)
    is org.json.JSONArray -> JSONArray(value)
    else -> value
}
