/*
 * Forwards log lines to the native "AkCoreModule" as a JSON string with tag and msg, without
 * waiting for a reply.
 */
package ak.core

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/** 核心日志模块，原生侧注册名为 "AkCoreModule" */
class AkCoreModule : Module() {

    override fun moduleName(): String = "AkCoreModule"

    fun log(tag: String, msg: String) {
        toNative(false, "log", JSONObject().put("tag", tag).put("msg", msg).toString())
    }
}
