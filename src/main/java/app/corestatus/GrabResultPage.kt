/*
 * Shows one grab result from its route parameters and offers playing, saving the video or its
 * cover, and opening the editor. created copies the parameters, reports a local grab's success,
 * and resolves a local copy either from the localPath parameter or from an earlier cache row whose
 * file still exists. Every time a local file is known, onCached records it as a "grab" resource
 * and, for local grabs, sends its path to AvcApi. Save video and open editor go through
 * withLocalFile, which downloads the video into the cache once and then reuses localPath, with
 * busy blocking a second start while the download runs.
 */
package app.corestatus

import app.ad.BasePager
import app.ad.buildPopup
import app.audio2.TimeFormatter
import app.grab.GrabManager
import app.grab.GrabResult
import app.media2.CacheDbModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
import avc.AvcApi
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import event.EventCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.norvilor.Platform

/**
 * 抓取结果页（route "taskGrabResult"）：展示抓取到的视频，可播放、保存视频与封面、进入「修改创作」。
 * Params: url, audioUrl, videoUrls, audioUrls, originUrl, requestId, platform, title, cover, author,
 * duration (seconds), source, and localPath when the video is already on the device.
 */
class GrabResultPage : BasePager() {
    /**
     * Both modules are fetched lazily by their registered names on first use.
     */
    private val mediaModule by lazy { acquireModule<NativeMediaModule>("NativeMediaModule") }
    private val dbModule by lazy { acquireModule<CacheDbModule>("NativeSQLiteModule") }

    /**
     * Set once in created and not shown directly, so they are plain fields; the observables below
     * are read by the view.
     */
    private var videoUrl = ""
    private var originUrl = ""
    private var requestId = ""
    private var platform = ""
    private var source = ""
    private var duration = 0
    private var title by observable("")
    private var cover by observable("")
    private var author by observable("")
    /**
     * Empty until a local copy is known; once set, play, save video and open editor use it instead
     * of the remote URL.
     */
    private var localPath by observable("")
    /**
     * True only while withLocalFile is downloading; saveVideo and openStudio return early while it
     * is set.
     */
    private var busy by observable(false)
    /**
     * Set after a successful save to the device; it only changes the button label, so saving again
     * is still possible.
     */
    private var saved by observable(false)

    override fun created() {
        super.created()
        // Missing parameters fall back to empty strings and a duration of 0.
        val p = pagerData.params
        videoUrl = p.optString("url", "")
        originUrl = p.optString("originUrl", "")
        requestId = p.optString("requestId", "")
        platform = p.optString("platform", "")
        source = p.optString("source", "")
        duration = p.optInt("duration", 0)
        title = p.optString("title", "")
        cover = p.optString("cover", "")
        author = p.optString("author", "")
        localPath = p.optString("localPath", "")
        // A local grab is charged by the server once its success is reported.
        if (source == "local") GlobalScope.launch(Dispatchers.Default) {
            // Launched on GlobalScope with Dispatchers.Default, so the report is not tied to this
            // page and keeps running after it closes.
            GrabManager.reportLocalSuccess(requestId, originUrl, GrabResult(platform, title, cover, videoUrl, author, duration, true))
        }
        // Without an origin link there is no cache row to update or look up, so no resource is
        // recorded here.
        if (originUrl.isEmpty()) return
        if (localPath.isNotEmpty()) {
            // A merged file from taskGrabMerge is kept on the cache row of this link.
            dbModule.updateGrabCache(originUrl, localPath)
            // A file handed in by the caller is trusted as present and is not checked with
            // fileExists.
            onCached(localPath)
        } else {
            // An earlier download of the same link is reused when its file is still there.
            dbModule.queryGrabByOrigin(originUrl) { rec ->
                val path = rec?.localPath ?: ""
                // The cached path is adopted only if the file exists and localPath is still empty,
                // so a download that finished first is not replaced.
                if (path.isNotEmpty()) mediaModule.fileExists(path) { exists -> if (exists && localPath.isEmpty()) { localPath = path; onCached(path) } }
            }
        }
    }

    /** The video is on the phone: its row in the resource library, and on a local grab its path for the server. */
    private fun onCached(path: String) {
        // The row key is "grab:" plus the origin link and the file name is the last path segment,
        // so "/cache/abc.mp4" is stored as "abc.mp4"; the event is sent when the write's callback
        // runs.
        dbModule.upsertResource(
            "grab", "video", "grab:$originUrl", path.substringAfterLast('/'), title.ifEmpty { "未命名视频" }, path,
            cover = cover, sourceUrl = originUrl, platform = platform, taskStatus = "success",
        ) { EventCenter.sendCustomEvent("avc.grab.resource.changed") }
        // Only local grabs send the device path to the server, on a background coroutine.
        if (source == "local") GlobalScope.launch(Dispatchers.Default) { AvcApi.grabLocalFilePath(requestId, path) }
    }

    /**
     * Picks the first non-empty of requestId, title and "video"; with no requestId and title
     * "clip" the video file is "clip" and the cover "clip_cover".
     */
    private fun fileName(): String = requestId.ifEmpty { title.ifEmpty { "video" } }

    /**
     * Falls back to the raw platform string when no Platform entry has that value.
     */
    private fun platformLabel(): String = Platform.entries.firstOrNull { it.value == platform }?.label() ?: platform

    /**
     * The duration parameter is in seconds, so 65 is passed as 65000 ms; 0 or less gives an empty
     * text, which the meta line then leaves out.
     */
    private fun durationText(): String = if (duration > 0) TimeFormatter.formatDuration(duration * 1000L) else ""

    /** Runs then with a local copy of the video, downloading it to the cache first when needed. */
    private fun withLocalFile(then: (String) -> Unit) {
        // A known local copy runs then at once, with no download, loading dialog or busy flag.
        if (localPath.isNotEmpty()) { then(localPath); return }
        if (videoUrl.isEmpty()) { postEvent("视频地址为空"); return }
        busy = true
        showLoading("正在下载视频…")
        // The download is keyed by both the video URL and the origin link and named by fileName().
        mediaModule.downloadToCache(videoUrl, originUrl, fileName()) { code, message, path ->
            busy = false
            hideLoading()
            // Success needs both code 0 and a non-empty path; the cache row and the resource row
            // are written only when there is an origin link, but then always runs.
            if (code == 0 && path.isNotEmpty()) {
                localPath = path
                if (originUrl.isNotEmpty()) { dbModule.updateGrabCache(originUrl, path); onCached(path) }
                then(path)
            } else {
                postEvent(message.ifEmpty { "视频下载失败，请重试" })
            }
        }
    }

    private fun play() {
        // Plays the local copy when there is one, otherwise streams the remote URL.
        val url = localPath.ifEmpty { videoUrl }
        if (url.isEmpty()) { postEvent("视频地址为空"); return }
        acquireModule<RouterModule>("KRRouterModule").openPage("videoPlayer", JSONObject().apply {
            put("url", url); put("title", title)
        })
    }

    private fun saveVideo() {
        if (busy) return
        // saveToDevice always gets a local path, downloading first when the video is not yet
        // cached.
        withLocalFile { path ->
            mediaModule.saveToDevice(path) { code, message ->
                if (code == 0) {
                    saved = true
                    // The resource is marked saved by its path under the "grab" group.
                    dbModule.markResourceSaved("grab", path, true)
                    postEvent(message.ifEmpty { "已保存到相册" })
                } else {
                    postEvent(message.ifEmpty { "保存失败" })
                }
            }
        }
    }

    private fun saveCover() {
        if (cover.isEmpty()) { postEvent("暂无封面"); return }
        // The cover is saved straight from its URL and needs no local video.
        mediaModule.saveImageUrl(cover, fileName() + "_cover") { code, message ->
            postEvent(if (code == 0) message.ifEmpty { "封面已保存" } else message.ifEmpty { "封面保存失败" })
        }
    }

    private fun openStudio() {
        if (busy) return
        withLocalFile { path ->
            acquireModule<RouterModule>("KRRouterModule").openPage("createStudio", JSONObject().apply {
                put("path", path); put("title", title); put("cover", cover)
                // The duration goes as display text, and resolution is passed empty.
                put("duration", durationText()); put("resolution", "")
            })
        }
    }

    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr { height(52f); backgroundColor(ThemeColors.surface()); flexDirectionRow(); alignItemsCenter() }
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) }
                        }
                        event { click { ctx.closePage() } }
                    }
                    Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("抓取结果") } }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }
                    View {
                        attr {
                            margin(16f); marginTop(0f); borderRadius(16f)
                            backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow())
                        }
                        // The whole cover area, including the play badge, is one tap target that
                        // calls play.
                        View {
                            attr { height(200f); borderRadius(16f); backgroundColor(Color(0xFF101418L)); allCenter() }
                            // The image is added only when there is a cover URL, over a dark
                            // placeholder background.
                            vif({ ctx.cover.isNotEmpty() }) {
                                Image { attr { absolutePositionAllZero(); resizeCover(); src(ctx.cover) } }
                            }
                            View {
                                attr { size(52f, 52f); borderRadius(26f); backgroundColor(Color(0x66000000)); allCenter() }
                                Text { attr { fontSize(22f); color(Color.WHITE); text("▶") } }
                            }
                            event { click { ctx.play() } }
                        }
                        View {
                            attr { padding(16f) }
                            Text {
                                attr {
                                    fontSize(16f); fontWeightBold(); color(ThemeColors.textPrimary()); lines(2)
                                    text(ctx.title.ifEmpty { "未命名视频" })
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f); fontSize(12f); color(ThemeColors.textSecondary())
                                    // Empty parts are dropped before joining, so a platform label
                                    // "P", no author and a duration "D" read "P · D".
                                    text(listOf(ctx.platformLabel(), ctx.author, ctx.durationText()).filter { it.isNotEmpty() }.joinToString(" · "))
                                }
                            }
                            Text {
                                attr {
                                    marginTop(6f); fontSize(11f); color(ThemeColors.textSecondary())
                                    // Follows localPath, so it switches once a download or cache
                                    // lookup succeeds.
                                    text(if (ctx.localPath.isNotEmpty()) "已缓存到本机" else "尚未下载到本机")
                                }
                            }
                        }
                    }
                    View {
                        attr { margin(16f); marginTop(0f); flexDirectionRow() }
                        Button {
                            attr {
                                flex(1f); height(46f); borderRadius(23f); marginRight(12f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                titleAttr {
                                    // After a save the label shows a check mark, but the button
                                    // stays active.
                                    text(if (ctx.saved) "已保存 ✓" else "保存视频")
                                    fontSize(15f); color(ThemeColors.surface()); fontWeightBold()
                                }
                            }
                            event { click { ctx.saveVideo() } }
                        }
                        Button {
                            attr {
                                flex(1f); height(46f); borderRadius(23f)
                                backgroundColor(ThemeColors.surface())
                                titleAttr { text("保存封面"); fontSize(15f); color(ThemeColors.textPrimary()); fontWeightBold() }
                            }
                            event { click { ctx.saveCover() } }
                        }
                    }
                    View {
                        attr { margin(16f); marginTop(0f) }
                        Button {
                            attr {
                                flex(1f); height(46f); borderRadius(23f)
                                backgroundColor(ThemeColors.surface())
                                titleAttr { text("修改创作"); fontSize(15f); color(ThemeColors.accent()); fontWeightBold() }
                            }
                            // Opening the editor may first download the video through
                            // withLocalFile.
                            event { click { ctx.openStudio() } }
                        }
                    }
                    View { attr { height(16f) } }
                }
                buildPopup(this, ctx)
            }
        }
    }
}
