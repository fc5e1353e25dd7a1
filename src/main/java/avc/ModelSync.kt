/*
 * Fetches the server's model and font lists and makes sure the first entry of the requested kind
 * exists locally with a matching hash, downloading it through the native model module otherwise.
 * ensureFont and ensureModel each call fetchList and then ensureFile. fetchList drops malformed
 * entries, and ensureFile turns the module's event callback into a suspending call. A null result
 * means the list, the entry, the module or the download was unavailable.
 */
package avc

import app.media2.ModelModule
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import kotlin.coroutines.suspendCoroutine

object ModelSync {

    /**
     * size and sha256 become 0 and "" when the server leaves them out, and an empty sha256 turns
     * off hash checking.
     */
    class ModelFile(val name: String, val size: Long, val sha256: String, val url: String)

    /**
     * 拉取远程列表并下载/校验首个字体，返回本地文件路径。
     */
    suspend fun ensureFont(callback: (received: Long, total: Long) -> Unit): String? {
        /**
         * The list is fetched again on every call; ensureFont and ensureModel do not share a
         * result.
         */
        val (_, fonts) = fetchList() ?: return null
        val name = fonts.firstOrNull() ?: return null
        return ensureFile("font", name, callback)
    }

    /**
     * 拉取远程列表并下载/校验首个模型，返回本地文件路径。
     */
    suspend fun ensureModel(callback: (received: Long, total: Long) -> Unit): String? {
        val (models, _) = fetchList() ?: return null
        val name = models.firstOrNull() ?: return null
        return ensureFile("model", name, callback)
    }

    /**
     * 从服务器获取模型和字体列表。
     */
    suspend fun fetchList(): Pair<List<ModelFile>, List<ModelFile>>? {
        val data = AvcApi.toolModels() ?: return null
        // A missing array gives an empty list, and elements that are not objects or lack a name or
        // url are skipped because parseModel returns null.
        val models = data.optJSONArray("models")?.let { arr ->
            (0 until arr.length()).mapNotNull { parseModel(arr.optJSONObject(it)) }
        } ?: emptyList()
        val fonts = data.optJSONArray("fonts")?.let { arr ->
            (0 until arr.length()).mapNotNull { parseModel(arr.optJSONObject(it)) }
        } ?: emptyList()
        return models to fonts
    }

    /**
     * 单个文件下载+校验，返回本地文件路径。
     */
    suspend fun ensureFile(type: String, file: ModelFile, callback: (received: Long, total: Long) -> Unit): String? {
        val module = try {
            PagerManager.getCurrentPager().acquireModule("NativeModelModule") as ModelModule
        } catch (e: Exception) {
            return null
        }
        val localPath = module.getLocalPath(type, file.name)
        // An existing file is reused without a download when no hash is given, or when the native
        // hash matches with case ignored, so uppercase and lowercase hex compare equal.
        if (localPath.isNotEmpty() && (file.sha256.isEmpty() || module.getSha256(type, file.name).equals(file.sha256, true))) {
            return localPath
        }
        // The done flag makes sure the continuation resumes at most once, since a second
        // resumeWith would throw; progress events still reach callback after that.
        return suspendCoroutine { continuation ->
            var done = false
            module.ensureResource(type, file.name, file.url, file.size, file.sha256) { event, received, total, path, _ ->
                when (event) {
                    "progress" -> callback(received, total)
                    "done" -> if (!done) { done = true; continuation.resumeWith(Result.success(path)) }
                    else -> if (!done) { done = true; continuation.resumeWith(Result.success(null)) }
                }
            }
        }
    }

    fun parseModel(json: JSONObject?): ModelFile? {
        if (json == null) return null
        val name = json.optString("name", "")
        val url = json.optString("url", "")
        // name and url are required, while size and sha256 are optional.
        if (name.isEmpty() || url.isEmpty()) return null
        return ModelFile(name, json.optLong("size", 0), json.optString("sha256", ""), url)
    }
}
