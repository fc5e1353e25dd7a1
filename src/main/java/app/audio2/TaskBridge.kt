/*
 * Publishes task status and opens the task-processing page. dispatchTaskEvent builds one JSON
 * object, stores it under its taskId and broadcasts it as a custom event. openTaskProcessing first
 * removes any payload stored for that taskId, then hides loading and routes to the page with the
 * task details. The top-level functions forward to the extensions, taking the page as first
 * argument.
 */
package app.audio2

import app.ad.BasePager
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import event.EventCenter

/** 把任务状态按 taskId 暂存并广播出去；只处理 onError/onDone/onProgress。 */
fun BasePager.dispatchTaskEvent(
    taskId: String,
    event: String,
    percent: Int,
    path: String,
    message: String,
    size: Long,
    kind: String,
) {
    // Any other event name, such as "onStart", returns here with nothing stored or sent.
    val safe = event == "onError" || event == "onDone" || event == "onProgress"
    if (!safe) {
        return
    }
    val obj = JSONObject().apply {
        put("taskId", taskId)
        put("event", event)
        put("progress", percent)
        put("path", path)
        put("message", message)
        put("size", size)
        put("kind", kind)
    }
    // The same object is stored first, then broadcast on "tool.task.progress".
    TaskPayloadStore.putPayload(taskId, obj)
    EventCenter.sendCustomEvent("tool.task.progress", obj)
}

/** 打开任务处理页，payload 含 taskId/funcTitle/requestId/files。 */
fun BasePager.openTaskProcessing(
    taskId: String,
    funcTitle: String,
    files: List<String> = emptyList(),
    requestId: String = "",
) {
    TaskPayloadStore.removePayload(taskId)
    val targetPager = "taskProcessing"
    val payload = JSONObject().apply {
        put("taskId", taskId)
        put("funcTitle", funcTitle)
        put("requestId", requestId)
        // Files keep their list order; an empty list yields an empty array.
        put("files", JSONArray().also { arr -> files.forEach { arr.put(it) } })
    }
    hideLoading()
    val router = getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)
    router.openPage(targetPager, payload)
}

/** Same as the extensions above, called with the page as the first argument. */
@JvmName("dispatchTaskEventOf")
fun dispatchTaskEvent(page: BasePager, taskId: String, event: String, percent: Int, path: String, message: String, size: Long, kind: String) =
    page.dispatchTaskEvent(taskId, event, percent, path, message, size, kind)

/**
 * Extensions compile to static methods taking the receiver first, so without distinct JVM names
 * these wrappers would clash with them.
 */
@JvmName("openTaskProcessingOf")
fun openTaskProcessing(page: BasePager, taskId: String, funcTitle: String, files: List<String> = emptyList(), requestId: String = "") =
    page.openTaskProcessing(taskId, funcTitle, files, requestId)
