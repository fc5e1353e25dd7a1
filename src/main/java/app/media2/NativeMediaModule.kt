/*
 * Bridges Kotlin calls to a native module registered as NativeMediaModule: each public method
 * packs its arguments into a JSON string and sends it through toNative under a fixed native method
 * name. The media operations (audio, video, image work and the pickers) pass no callback. Any
 * result from them can reach Kotlin only through the listener that setListener registers with
 * keepAlive true. The file and cache methods pass one-shot callbacks. A private helper decodes
 * each JSON reply into typed arguments and substitutes code -1 and empty values when the reply is
 * null.
 */
package app.media2

import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * 原生媒体桥接模块。
 *
 * 事件监听：setListener 把处理进度推回 Kotlin。
 */
class NativeMediaModule : Module() {

    /**
     * Holds the most recent listener given to setListener, and stays null until the first
     * registration. Dispatch itself goes through the lambda captured inside setListener.
     */
    private var listener: ((String, Int, String, String, Long, String) -> Unit)? = null

    /**
     * Kuikly routes toNative calls by this module name, so it has to equal the name under which
     * the native side registers the module.
     */
    override fun moduleName(): String = NAME

    // ---------- 选取 ----------
    fun pickVideo() {
        // Sends no parameters and no callback. Whatever the picker yields can only come back
        // through the setListener channel.
        toNative(false, "pickVideo", null, null)
    }

    // 选取音频
    fun pickAudio() {
        toNative(false, "pickAudio", null, null)
    }

    // 选取字幕
    fun pickSubtitle() {
        toNative(false, "pickSubtitle", null, null)
    }

    // 选取任意单个文件，不限类型
    fun pickAny() {
        toNative(false, "pickAny", null, null)
    }

    // ---------- 进度监听 ----------
    fun setListener(listener: (event: String, progress: Int, path: String, message: String, size: Long, kind: String) -> Unit) {
        // Each call sends its own setListener request. The reply lambda captures the listener
        // passed to this call, not the field read later.
        this.listener = listener
        // keepAlive：原生侧可反复推送进度事件
        toNative(true, "setListener", null, { obj -> onProgressEvent(listener, obj) })
    }

    /**
     * Turns one pushed event into the six listener arguments. A null event is dropped without
     * calling cb, and absent keys fall back to defaults. For example,
     * {"event":"done","path":"/a.mp3"} becomes cb("done", 0, "/a.mp3", "", 0, "").
     */
    private fun onProgressEvent(
        cb: (String, Int, String, String, Long, String) -> Unit,
        obj: com.tencent.kuikly.core.nvi.serialization.json.JSONObject?,
    ) {
        if (obj == null) return
        cb(
            obj.optString("event", ""),
            obj.optInt("progress", 0),
            obj.optString("path", ""),
            obj.optString("message", ""),
            obj.optLong("size", 0),
            obj.optString("kind", ""),
        )
    }

    // ---------- 音频 ----------
    fun compressAudio(srcPath: String, preset: String) {
        // The payload is {"path":srcPath,"preset":preset}, and the preset string is passed through
        // as given.
        toNative(false, "compressAudio", JSONObject().apply {
            put("path", srcPath); put("preset", preset)
        }.toString(), null)
    }

    /**
     * The volumes travel under the shorter keys volA and volB. No range check is done here, so any
     * Float, negative ones included, reaches native.
     */
    fun mixAudios(pathA: String, pathB: String, volumeA: Float, volumeB: Float) {
        toNative(false, "mixAudios", JSONObject().apply {
            put("pathA", pathA); put("pathB", pathB); put("volA", volumeA); put("volB", volumeB)
        }.toString(), null)
    }

    /**
     * speedHz is sent under the key hz.
     */
    fun audio8d(srcPath: String, speedHz: Float) {
        toNative(false, "audio8d", JSONObject().apply { put("path", srcPath); put("hz", speedHz) }.toString(), null)
    }

    /**
     * intensity is sent under the key level, the same key denoiseVideo uses.
     */
    fun denoiseAudio(srcPath: String, intensity: Int) {
        toNative(false, "denoiseAudio", JSONObject().apply { put("path", srcPath); put("level", intensity) }.toString(), null)
    }

    fun normalizeAudio(srcPath: String) {
        toNative(false, "normalizeAudio", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }

    fun reverseAudio(srcPath: String) {
        toNative(false, "reverseAudio", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }

    fun echoAudio(srcPath: String, preset: String) {
        toNative(false, "echoAudio", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }

    // 变声：preset 为变声预设
    fun changeVoice(srcPath: String, preset: String) {
        toNative(false, "changeVoice", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }

    /**
     * tempo is forwarded unchecked, so a value of 0 or below goes to native as is.
     */
    fun speedAudio(srcPath: String, tempo: Float) {
        toNative(false, "speedAudio", JSONObject().apply { put("path", srcPath); put("tempo", tempo) }.toString(), null)
    }

    // 音频分割：切成 parts 段
    fun splitAudio(srcPath: String, parts: Int) {
        // parts is not validated, so 0 or a negative count is forwarded unchanged.
        toNative(false, "splitAudio", JSONObject().apply { put("path", srcPath); put("parts", parts) }.toString(), null)
    }

    /**
     * The two inputs are kept distinct as pathA and pathB, so their order is part of the request.
     */
    fun crossfadeAudios(pathA: String, pathB: String, fadeSec: Float) {
        toNative(false, "crossfadeAudios", JSONObject().apply {
            put("pathA", pathA); put("pathB", pathB); put("fadeSec", fadeSec)
        }.toString(), null)
    }

    fun crossfeedAudio(srcPath: String, strength: Float) {
        toNative(false, "crossfeedAudio", JSONObject().apply { put("path", srcPath); put("strength", strength) }.toString(), null)
    }

    // 多段音频按顺序合并
    fun mergeAudios(srcPaths: List<String>) {
        // Builds {"paths":[...]} with srcPaths in list order, and that order is the merge order.
        // For example, listOf("a","b") gives {"paths":["a","b"]}. An empty list still sends
        // {"paths":[]}.
        val msg = JSONObject()
        val arr = JSONArray()
        for (p in srcPaths) {
            arr.put(p)
        }
        msg.put("paths", arr)
        toNative(false, "mergeAudios", msg.toString(), null)
    }

    // 静音切除：thresholdDb 为静音阈值
    fun silenceCut(srcPath: String, thresholdDb: Int) {
        toNative(false, "silenceCut", JSONObject().apply { put("path", srcPath); put("thresholdDb", thresholdDb) }.toString(), null)
    }

    // 循环：times 为循环次数
    fun loopAudio(srcPath: String, times: Int) {
        toNative(false, "loopAudio", JSONObject().apply { put("path", srcPath); put("times", times) }.toString(), null)
    }

    // 生成噪声：color 为噪声类型，durationSec 为时长（秒）
    fun genNoise(color: String, durationSec: Int) {
        toNative(false, "genNoise", JSONObject().apply { put("color", color); put("durationSec", durationSec) }.toString(), null)
    }

    // ---------- 视频 ----------
    fun burnSubtitle(videoPath: String, srtPath: String) {
        toNative(false, "burnSubtitle", JSONObject().apply { put("video", videoPath); put("srt", srtPath) }.toString(), null)
    }

    // 画中画合成：layout 为小窗布局
    fun pipCompose(mainPath: String, overlayPath: String, layout: String) {
        toNative(false, "pipCompose", JSONObject().apply {
            put("main", mainPath); put("overlay", overlayPath); put("layout", layout)
        }.toString(), null)
    }

    // ---------- 图片能力 ----------
    fun resizeImage(srcPath: String, longEdge: Int) {
        // The value named longEdge is sent under the key widthPx.
        toNative(false, "resizeImage", JSONObject().apply { put("path", srcPath); put("widthPx", longEdge) }.toString(), null)
    }
    fun cropImage(srcPath: String, ratio: String) {
        toNative(false, "cropImage", JSONObject().apply { put("path", srcPath); put("ratio", ratio) }.toString(), null)
    }
    fun rotateImage(srcPath: String, mode: String) {
        toNative(false, "rotateImage", JSONObject().apply { put("path", srcPath); put("mode", mode) }.toString(), null)
    }
    fun adjustImage(srcPath: String, preset: String) {
        toNative(false, "adjustImage", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }
    fun stripImage(srcPath: String) {
        toNative(false, "stripImage", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }
    fun watermarkImage(srcPath: String, text: String, colorHex: String, position: String, fontPct: Int) {
        // The Kotlin name watermarkImage maps to the native method textWatermarkImage. fontPct is
        // sent under the key sizeScale.
        toNative(false, "textWatermarkImage", JSONObject().apply { put("path", srcPath); put("text", text); put("color", colorHex); put("position", position); put("sizeScale", fontPct) }.toString(), null)
    }
    // 多图拼接：direction 为拼接方向
    fun concatImages(paths: List<String>, direction: String) {
        // The paths keep list order inside the array, and direction is added as a sibling key.
        val msg = JSONObject()
        val arr = JSONArray()
        for (p in paths) {
            arr.put(p)
        }
        msg.put("paths", arr)
        msg.put("direction", direction)
        toNative(false, "concatImages", msg.toString(), null)
    }
    fun gifFramesImage(srcPath: String, fps: Int) {
        toNative(false, "gifFramesImage", JSONObject().apply { put("path", srcPath); put("fps", fps) }.toString(), null)
    }
    fun spectrumImage(srcPath: String) {
        toNative(false, "spectrumImage", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }
    fun waveformImage(srcPath: String) {
        toNative(false, "waveformImage", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }

    // ---------- 文件 ----------
    fun saveToDevice(path: String, callback: (Int, String) -> Unit) {
        // The only file operation so far that sends a local path and wants a code reply. The reply
        // is decoded by onCodeResult through toResultCallback.
        val msg = JSONObject().apply { put("path", path) }
        toNative(false, "saveToDevice", msg.toString(), toResultCallback(callback))
    }

    // 网页图片下载
    fun saveImageUrl(url: String, name: String, callback: (Int, String) -> Unit) {
        // Delegates to saveUrlMedia with an empty referer and kind "image".
        saveUrlMedia(url, "", name, "image", callback)
    }

    // 按媒体类型把链接保存到本地
    fun saveUrlMedia(url: String, referer: String, name: String, kind: String, callback: (Int, String) -> Unit) {
        toNative(false, "saveUrlMedia", JSONObject().apply {
            put("url", url); put("referer", referer); put("name", name); put("kind", kind)
        }.toString(), toResultCallback(callback))
    }

    // 删除文件
    fun deleteFile(path: String, callback: (Int, String) -> Unit) {
        toNative(false, "deleteFile", JSONObject().apply { put("path", path) }.toString(), toResultCallback(callback))
    }

    // 文件是否存在：原生返回 exists == 1 视为存在
    fun fileExists(path: String, callback: (Boolean) -> Unit) {
        // Only an explicit exists of 1 counts as present. A null reply, a missing key, or a value
        // such as 2 all yield false.
        toNative(false, "fileExists", JSONObject().apply { put("path", path) }.toString(), { obj ->
            callback(obj != null && obj.optInt("exists", 0) == 1)
        })
    }

    // 下载到缓存目录：callback(code, message, path)
    fun downloadToCache(url: String, referer: String, name: String, callback: (code: Int, message: String, path: String) -> Unit) {
        // Sends no kind key. downloadImageToCache calls the same native method and adds kind
        // "image".
        toNative(false, "downloadToCache", JSONObject().apply {
            put("url", url); put("referer", referer); put("name", name)
        }.toString(), { obj -> onDownloadResult(callback, obj) })
    }

    // 以图片类型下载到缓存目录
    fun downloadImageToCache(url: String, referer: String, name: String, callback: (code: Int, message: String, path: String) -> Unit) {
        toNative(false, "downloadToCache", JSONObject().apply {
            put("url", url); put("referer", referer); put("name", name); put("kind", "image")
        }.toString(), { obj -> onDownloadResult(callback, obj) })
    }

    private fun onDownloadResult(cb: (Int, String, String) -> Unit, obj: JSONObject?) {
        // A null reply maps to (-1, "", ""). Otherwise a missing code also becomes -1, so callers
        // can treat negative codes as failure in both cases.
        if (obj == null) return cb(-1, "", "")
        cb(obj.optInt("code", -1), obj.optString("message", ""), obj.optString("path", ""))
    }

    // 缓存回收：本地缓存目录浏览（支持分页）
    data class CacheItem(val name: String, val path: String, val size: Long, val mtime: Long, val kind: String)
    // kind 为缓存类型
    fun listCache(
        kind: String,
        page: Int,
        pageSize: Int,
        callback: (code: Int, message: String, items: List<CacheItem>, hasMore: Boolean, totalSize: Long) -> Unit,
    ) {
        /**
         * page and pageSize are forwarded without bounds checks, so paging rules live on the
         * native side.
         */
        val msg = JSONObject().apply { put("kind", kind); put("page", page); put("pageSize", pageSize) }
        toNative(false, "listCache", msg.toString(), { obj -> onListCache(callback, obj) })
    }

    private fun onListCache(
        cb: (Int, String, List<CacheItem>, Boolean, Long) -> Unit,
        obj: JSONObject?,
    ) {
        // A null reply reports code -1, no items, hasMore false and totalSize 0.
        if (obj == null) return cb(-1, "", emptyList(), false, 0L)
        val code = obj.optInt("code", -1)
        val message = obj.optString("message", "")
        val hasMore = obj.optBoolean("hasMore", false)
        val totalSize = obj.optLong("totalSize", 0)
        val items = mutableListOf<CacheItem>()
        // The list field is read as a string holding JSON array text and parsed separately, not
        // read as a nested array.
        val listStr = obj.optString("list", "")
        if (listStr.isNotEmpty()) {
            try {
                // A parse error is swallowed by the empty catch. Items added before the failure
                // stay in the list, and code, message, hasMore and totalSize are still reported.
                val arr = JSONArray(listStr)
                for (i in 0 until arr.length()) {
                    // Array entries that are not objects are skipped. Fields missing from an entry
                    // default to empty or 0, and a missing kind defaults to "video".
                    val o = arr.optJSONObject(i) ?: continue
                    items.add(
                        CacheItem(
                            name = o.optString("name", ""),
                            path = o.optString("path", ""),
                            size = o.optLong("size", 0),
                            mtime = o.optLong("mtime", 0),
                            kind = o.optString("kind", "video"),
                        ),
                    )
                }
            } catch (_: Exception) {
            }
        }
        // Example: list "[{\"name\":\"x\",\"size\":10}]" with hasMore true gives one
        // CacheItem("x","",10,0,"video") and hasMore true.
        cb(code, message, items, hasMore, totalSize)
    }

    /**
     * Adapts a (code, message) callback to the raw JSON reply shape that toNative expects.
     */
    private fun toResultCallback(cb: (Int, String) -> Unit): (obj: JSONObject?) -> Unit = { obj -> onCodeResult(cb, obj) }

    /**
     * A null reply becomes (-1, ""). Otherwise a missing code also reads as -1 and a missing
     * message as "".
     */
    private fun onCodeResult(cb: (Int, String) -> Unit, obj: JSONObject?) {
        if (obj == null) {
            cb(-1, ""); return
        }
        cb(obj.optInt("code", -1), obj.optString("message", ""))
    }

    // 局部打码：regionsJson 为打码区域
    fun mosaicImage(srcPath: String, regionsJson: String) {
        // regionsJson is stored as a string value, so native receives it as escaped text inside
        // the payload and must parse it itself.
        toNative(false, "mosaicImage", JSONObject().apply { put("path", srcPath); put("regions", regionsJson) }.toString(), null)
    }

    fun probeMediaInfo(srcPath: String) {
        toNative(false, "probeMediaInfo", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }

    companion object {
        /**
         * Returned by moduleName().
         */
        private const val NAME = "NativeMediaModule"
    }

    // ==========================
    // 缓存回收
    // ==========================
    // 清空缓存。callback(code, message, freedBytes)
    fun clearCache(callback: (code: Int, message: String, freedBytes: Long) -> Unit) {
        // Sends no parameters. The reply is decoded by onClearCache.
        toNative(false, "clearCache", null, { obj -> onClearCache(callback, obj) })
    }

    private fun onClearCache(
        cb: (Int, String, Long) -> Unit,
        obj: JSONObject?,
    ) {
        if (obj == null) return cb(-1, "", 0L)
        // The freed byte count is read from the key freed. A null reply gives (-1, "", 0).
        cb(obj.optInt("code", -1), obj.optString("message", ""), obj.optLong("freed", 0))
    }

    // ==========================
    // 视频编辑功能接口
    // ==========================

    // 音效处理：preset 为效果预设
    fun fxAudio(srcPath: String, preset: String) {
        toNative(false, "fxAudio", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }
    // 片段拼接：segments 为片段列表
    fun segConcatAudio(srcPath: String, segments: List<Long>) {
        // The segments are added to segs in list order as plain numbers. This method does not pair
        // them, sort them or check their count.
        val msg = JSONObject()
        msg.put("path", srcPath)
        val arr = JSONArray()
        for (seg in segments) {
            arr.put(seg)
        }
        msg.put("segs", arr)
        toNative(false, "segConcatAudio", msg.toString(), null)
    }
    // 提取人声
    fun vocalExtractAudio(srcPath: String) {
        toNative(false, "vocalExtractAudio", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }
    // 消除人声
    fun vocalRemove(srcPath: String) {
        toNative(false, "vocalRemove", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }

    // 声道处理：mode 为声道模式
    fun channelAudio(srcPath: String, mode: String) {
        toNative(false, "channelAudio", JSONObject().apply { put("path", srcPath); put("mode", mode) }.toString(), null)
    }

    // EQ 均衡器
    fun equalizeAudio(srcPath: String, preset: String) {
        // The Kotlin name equalizeAudio maps to the native method eqAudio.
        toNative(false, "eqAudio", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }
    // 变调：semitones 半音值
    fun pitchAudio(srcPath: String, semitones: Int) {
        toNative(false, "pitchAudio", JSONObject().apply { put("path", srcPath); put("semitones", semitones) }.toString(), null)
    }
    // 铃声：从 startMs 到 endMs 截取
    fun ringtoneAudio(srcPath: String, startMs: Long, endMs: Long) {
        // startMs and endMs are sent as given, and nothing here requires endMs to be greater than
        // startMs.
        toNative(false, "ringtoneAudio", JSONObject().apply { put("path", srcPath); put("startMs", startMs); put("endMs", endMs) }.toString(), null)
    }
    // 电话音化
    fun phoneAudio(srcPath: String, preset: String) {
        toNative(false, "phoneAudio", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }
    // 立体声加宽
    fun widenAudio(srcPath: String, preset: String) {
        toNative(false, "widenAudio", JSONObject().apply { put("path", srcPath); put("preset", preset) }.toString(), null)
    }

    // 视频拼接（带转场）
    fun xfadeMerge(pathA: String, pathB: String, transition: String, fadeSec: Float) {
        // fadeSec is a Float, so fractional durations such as 0.5 pass through unchanged.
        toNative(false, "xfadeMerge", JSONObject().apply { put("pathA", pathA); put("pathB", pathB); put("transition", transition); put("fadeSec", fadeSec) }.toString(), null)
    }
    // 视频分割：一个视频切数段
    fun splitVideo(srcPath: String, segments: Int) {
        // segments is sent under the key parts, the same key splitAudio uses.
        toNative(false, "splitVideo", JSONObject().apply { put("path", srcPath); put("parts", segments) }.toString(), null)
    }
    // 视频降噪
    fun denoiseVideo(srcPath: String, level: Int) {
        // level is forwarded unchecked.
        toNative(false, "denoiseVideo", JSONObject().apply { put("path", srcPath); put("level", level) }.toString(), null)
    }
    // 视频增强：amount 为增强强度
    fun sharpenVideo(srcPath: String, amount: Float) {
        // amount is forwarded unchecked.
        toNative(false, "sharpenVideo", JSONObject().apply { put("path", srcPath); put("amount", amount) }.toString(), null)
    }
    // 视频稳定
    fun stabilizeVideo(srcPath: String) {
        // Only the path is sent. Any tuning of the stabilization happens on the native side.
        toNative(false, "stabilizeVideo", JSONObject().apply { put("path", srcPath) }.toString(), null)
    }
}
