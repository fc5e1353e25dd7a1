/*
 * Drives a tutorial-video page: persisted cache entries are shown first, then replaced by a list
 * fetched from the server, and the group for the selected platform tab is downloaded into local
 * files. GuideViewModel owns the shared state: an observable video list the view renders, an
 * id-keyed cache of downloaded files saved through bridgeModule, and a set of group codes with a
 * download chain in progress. Creation must run loadCache, restoreVideoList and loadVideos in that
 * order, because the latter two read the cache. Downloads run one video at a time, and each
 * finished chain saves the cache and refreshes the group's local paths.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.media2.NativeMediaModule
import app.session.ThemeColors
import avc.AvcApi
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONArray
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GuideViewModel : BasePager() {

    /**
     * Index into platforms for the selected tab; the Scroller's vif blocks compare against it, and
     * downloadCurrentGroup uses it to pick which group to fetch.
     */
    internal var tutorialIndex by observable(0)

    /**
     * Rendered list, always replaced wholesale through diffUpdate so the view receives only the
     * differences.
     */
    internal val videos by observableList<TutorialVideo>()
    internal var videosLoaded by observable(false)
    /**
     * Downloaded files keyed by video id; an entry only counts for a video when its version
     * matches.
     */
    private val videoCache = mutableMapOf<Long, CachedVideo>()
    /**
     * Group codes whose download chain is still running, so a second call for the same group
     * returns early.
     */
    private val pendingCodes = mutableSetOf<String>()

    override fun body(): ViewBuilder = {
        contentView(this@GuideViewModel)
    }

    override fun created() {
        // Ordering matters: restoreVideoList is empty without a loaded cache, and loadVideos
        // derives localPath from it.
        super.created()
        tutorialIndex = platformIndexOf(pagerData.params.optString("platform"))
        loadCache()
        restoreVideoList()
        loadVideos()
    }

    fun downloadCurrentGroup() {
        val code = platforms.getOrNull(tutorialIndex)?.code ?: return
        if (code.isEmpty() || code in pendingCodes) return

        val groupVideos = videos.filter { it.platform == code }
        val needDownload = groupVideos.filter { video ->
            val cached = videoCache[video.id]
            // A video is fetched when it has no entry, a different version (cached 2, server 3) or
            // an empty path.
            cached == null || cached.version != video.version || cached.path.isEmpty()
        }
        if (needDownload.isEmpty()) {
            // Nothing to fetch, but local paths for the group may still be stale, so they are
            // recomputed.
            updateGroupStatus(code)
            return
        }

        pendingCodes.add(code)
        downloadTutorialVideos(code, needDownload, 0)
    }

    // Downloads the videos one after another; once all are done the cache is saved.
    fun downloadTutorialVideos(code: String, list: List<TutorialVideo>, index: Int) {
        // End of the chain: release the group, persist all entries and push the new paths into the
        // list.
        if (index >= list.size) {
            pendingCodes.remove(code)
            saveCache()
            updateGroupStatus(code)
            return
        }

        val video = list[index]
        val mediaModule = acquireModule<NativeMediaModule>("NativeMediaModule")
        mediaModule.downloadToCache(
            url = video.url,
            referer = "",
            name = "tutorial_${code}_${video.id}_v${video.version}"
        ) { status, _, path ->
            setPagerTimeout(0) {
                // On failure the old entry is kept and the chain still advances, so one bad
                // download never stalls the rest.
                if (status == 0 && path.isNotEmpty()) {
                    val oldCache = videoCache[video.id]
                    // The old file is deleted only when the new path differs, so a download
                    // written to the same path is not removed.
                    if (oldCache != null && oldCache.path != path) {
                        mediaModule.deleteFile(oldCache.path) { _, _ -> }
                    }
                    videoCache[video.id] = CachedVideo(
                        id = video.id,
                        platform = video.platform,
                        title = video.title,
                        url = video.url,
                        duration = video.duration,
                        version = video.version,
                        path = path
                    )
                }
                // Recursion from inside the callback means the next download starts only after
                // this one reports back.
                downloadTutorialVideos(code, list, index + 1)
            }
        }
    }

    /**
     * Minutes and zero-padded seconds: 125 gives "2:05", 59 gives "0:59"; zero or negative gives
     * an empty string.
     */
    fun formatDuration(seconds: Int): String {
        if (seconds <= 0) return ""
        val min = seconds / 60
        val sec = seconds % 60
        val secStr = if (sec < 10) "0$sec" else "$sec"
        return "$min:$secStr"
    }

    fun loadCache() {
        // Cleared first so a reload never mixes old and new entries.
        videoCache.clear()
        val json = bridgeModule.getString(KEY_VIDEO_CACHE)
        if (json.isEmpty()) return
        try {
            val root = JSONObject(json)
            val arr = root.optJSONArray("items") ?: return
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val id = item.optLong("id", 0)
                val path = item.optString("path", "")
                // Entries without a positive id or a path are dropped; a parse error mid-array
                // keeps whatever was read before it.
                if (id <= 0 || path.isEmpty()) continue
                videoCache[id] = CachedVideo(
                    id = id,
                    platform = item.optString("platform", ""),
                    title = item.optString("title", ""),
                    url = item.optString("url", ""),
                    duration = item.optInt("duration", 0),
                    version = item.optInt("version", 0),
                    path = path
                )
            }
        } catch (_: Exception) {
        }
    }

    fun loadVideos() {
        // The request runs on the IO dispatcher; the result is handled inside setPagerTimeout
        // before any state changes.
        GlobalScope.launch(Dispatchers.IO) {
            val data = AvcApi.tutorialVideos()
            setPagerTimeout(0) {
            // A failed request keeps the list restored from cache and only ends the loading state.
            if (data == null) {
                videosLoaded = true
                return@setPagerTimeout
            }
            val array = data.optJSONArray("list")
            val list = mutableListOf<TutorialVideo>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    val url = item.optString("url", "")
                    // Items without a url cannot be played or downloaded and are skipped.
                    if (url.isEmpty()) continue
                    val id = item.optLong("id", 0)
                    val version = item.optInt("version", 0)
                    val cached = videoCache[id]
                    // A cached file from an older version is ignored, so the item plays from its
                    // url until re-downloaded.
                    val localPath = if (cached != null && cached.version == version) {
                        cached.path
                    } else {
                        ""
                    }
                    list.add(TutorialVideo(
                        id = id,
                        platform = item.optString("platform", ""),
                        title = item.optString("title", ""),
                        url = url,
                        duration = item.optInt("duration", 0),
                        version = version,
                        localPath = localPath
                    ))
                }
            }
            // A response without a list array yields an empty list, which clears the displayed
            // videos.
            videos.diffUpdate(list)
            videosLoaded = true
            // Only the selected tab's group is downloaded once fresh versions are known.
            downloadCurrentGroup()
            }
        }
    }

    fun onVideoClick(v: TutorialVideo) {
        // Falls back to a fixed title when the item has none.
        val name = if (v.title.isEmpty()) "演示视频" else v.title
        val localPath = v.localPath
        if (localPath.isEmpty()) {
            openVideoPlayer(v.url, name)
            return
        }
        val mediaModule = acquireModule<NativeMediaModule>("NativeMediaModule")
        // The stored path is checked first because the file may have been removed since caching.
        mediaModule.fileExists(localPath) { exists ->
            setPagerTimeout(0) {
                if (exists) {
                    openVideoPlayer(localPath, name)
                } else {
                    // A missing file drops its entry and persists the change, then plays the
                    // remote url instead.
                    videoCache.remove(v.id)
                    saveCache()
                    openVideoPlayer(v.url, name)
                }
            }
        }
    }

    /**
     * Recomputes localPath for one group only; other items are returned unchanged, using the same
     * version rule as loadVideos.
     */
    fun updateGroupStatus(code: String) {
        val newList = videos.map { video ->
            if (video.platform != code) return@map video
            val cached = videoCache[video.id]
            video.copy(localPath = if (cached != null && cached.version == video.version) cached.path else "")
        }
        videos.diffUpdate(newList)
    }

    /**
     * Writes every entry under "items", the shape loadCache reads back.
     */
    fun saveCache() {
        val arr = JSONArray()
        for (cached in videoCache.values) {
            val item = JSONObject()
            item.put("id", cached.id)
            item.put("platform", cached.platform)
            item.put("title", cached.title)
            item.put("url", cached.url)
            item.put("duration", cached.duration)
            item.put("version", cached.version)
            item.put("path", cached.path)
            arr.put(item)
        }
        val root = JSONObject()
        root.put("items", arr)
        bridgeModule.setString(KEY_VIDEO_CACHE, root.toString())
    }

    fun restoreVideoList() {
        if (videoCache.isEmpty()) return
        // Cached entries are sorted by id so the restored order is stable before the server list
        // arrives.
        videos.diffUpdate(videoCache.values
            .sortedBy { it.id }
            .map { cached ->
                TutorialVideo(
                    id = cached.id,
                    platform = cached.platform,
                    title = cached.title,
                    url = cached.url,
                    duration = cached.duration,
                    version = cached.version,
                    localPath = cached.path
                )
            })
    }

    fun getVideosByCode(code: String): List<TutorialVideo> {
        return videos.filter { it.platform == code }
    }

    /**
     * The "url" parameter carries either a local file path or a remote address, depending on the
     * caller.
     */
    private fun openVideoPlayer(url: String, title: String) {
        val params = JSONObject().apply {
            put("url", url)
            put("title", title)
        }
        pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME)
            .openPage("videoPlayer", params)
    }

    companion object {
        private const val KEY_VIDEO_CACHE = "avc_tutorial_video_cache_v1"
    }

}

/**
 * Builds the page: a header whose back button closes the page, the platform bar, a scroller
 * showing only the selected tab's entry, then the popup.
 */
private fun ViewContainer<*, *>.contentView(vm: GuideViewModel) {
    View {
        attr {
            flex(1f)
            backgroundColor(ThemeColors.pageBackground)
            // Top padding equals the status bar height so the header starts below it.
            paddingTop(vm.pagerData.statusBarHeight)
        }
        Row {
            attr {
                height(52f)
                backgroundColor(ThemeColors.headerBackground)
                flexDirectionRow()
                alignItemsCenter()
            }
            Button {
                attr {
                    size(52f, 52f)
                    allCenter()
                    titleAttr {
                        text("‹")
                        fontSize(28f)
                        color(ThemeColors.textColor)
                    }
                }
                event {
                    click {
                        (pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME))
                            .closePage()
                    }
                }
            }
            Text {
                attr {
                    flex(1f)
                    fontSize(17f)
                    color(ThemeColors.textColor)
                    fontWeightBold()
                    text("抓取教程")
                }
            }
        }
        renderPlatformBar(vm)
        Scroller {
            val scroller = this@Scroller
            scroller.attr { flex(1f) }
            var platformIndex = 0
            for (platform in platforms) {
                // Copied into a val per iteration because the vif lambdas capture variables;
                // reading platformIndex there would see its final value and no tab would match.
                val currentIndex = platformIndex++
                scroller.vif({ vm.tutorialIndex == currentIndex }) {
                    renderPlatformEntry(vm, platform)
                }
            }
        }
        buildPopup(vm)
    }
}

/** The route table and VideoGuideViews name this page TutorialPage. */
typealias TutorialPage = GuideViewModel
