package event

import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 事件数据封装
 * @param type 事件类型
 * @param customEventName 自定义事件名称（用于扩展）
 * @param payload 事件数据
 */
data class CoreEventData(
    val type: EventType,
    val customEventName: String? = null,
    val payload: JSONObject? = null,
)
