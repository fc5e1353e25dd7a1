/*
 * Shows a full-screen page that builds a local video file from the URLs passed in the page
 * parameters and then hands that file to a result page. created() reads the parameters and calls
 * startTask(), which takes one of two paths. If an .m3u8 video URL exists, FFmpegModule.mergeM3u8
 * runs. Otherwise the video is downloaded, and an audio track is downloaded and swapped in when
 * one is given. Every native callback goes through setPagerTimeout, is dropped once active is
 * false, and ends in completeTask or failTask, which set the observable taskState and progress
 * that the layout redraws from.
 */
package app.corestatus

import app.ad.BasePager
import app.ad.addAdBannerView
import app.ad.addNativeExpressView
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.media2.FFmpegModule
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import net.norvilor.Platform

internal class VideoSynthPage : BasePager() {

    // 0 = running, 1 = done, 2 = failed
    var taskState: Int by observable(0)
    /**
     * Merge progress as a percentage; -1 means no progress has been reported yet, which switches
     * the card to the indeterminate bar and the waiting text.
     */
    var progress: Int by observable(-1)
    /**
     * Text shown under the failed state; startTask clears it and failTask sets it.
     */
    private var errorMsg: String by observable("")

    /**
     * True only while a pipeline is running. startTask refuses to start a second run while it is
     * set. completeTask and failTask clear it, so any native callback that arrives later is
     * ignored.
     */
    private var active = false
    /**
     * Set by pageDidAppear and cleared by pageDidDisappear, so completeTask only opens the result
     * page while this page is on screen.
     */
    private var pageVisible = false
    /**
     * Makes sure the result page opens automatically at most once, whether that happens in
     * completeTask or later in pageDidAppear.
     */
    private var autoOpened = false
    /**
     * Built in created() from the serialized pager params; openResultPage adds localPath to this
     * object before passing it to the router.
     */
    private var pageParams: JSONObject = JSONObject()
    /**
     * Path of the finished file; empty until completeTask accepts a non-empty path, and reset by
     * every startTask.
     */
    private var localPath: String = ""
    private var videoUrl: String = ""
    private var audioUrl: String = ""
    private var videoUrls: List<String> = emptyList()
    private var audioUrls: List<String> = emptyList()
    private var platform: String = ""
    private var title: String = ""
    /**
     * When non-empty, used instead of title as the cache file name for downloads and merges; the
     * audio download adds "_a" to that name.
     */
    private var requestId: String = ""

    /**
     * Starts at 0 so the native ad takes no space until setOnAdReceive reports a height.
     */
    internal var expressAdHeight: Float by observable(0f)
    /**
     * Once set, the banner block below is added in place of the failed native ad; nothing in this
     * page sets it back to false.
     */
    internal var expressAdFailed: Boolean by observable(false)
    /**
     * Switches the banner height between 56 and 0 as its receive and error handlers fire.
     */
    internal var bannerVisible: Boolean by observable(false)

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes the content below the status bar, using the height the pager reports.
                    paddingTop(pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    Button(
                        {
                            attr {
                                size(52f, 52f)
                                allCenter()
                                titleAttr {
                                    text("‹")
                                    fontSize(28f)
                                    color(ThemeColors.textPrimary())
                                }
                            }
                            event {
                                click {
                                    closePage()
                                }
                            }
                        }
                    )
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            text("视频合成")
                        }
                    }
                    // Empty block the same width as the back button, so the title has equal space
                    // on both sides.
                    View {
                        attr {
                            width(52f)
                        }
                    }
                }

                Scroller {
                    attr {
                        flex(1f)
                    }
                    View {
                        attr {
                            height(16f)
                        }
                    }
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(20f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                            alignItemsCenter()
                        }
                        View {
                            attr {
                                size(64f, 64f)
                                borderRadius(32f)
                                allCenter()
                                // Badge colours and symbol follow taskState: 1 is done, 2 is
                                // failed, and both 0 and any other value fall to the running look.
                                backgroundColor(
                                    when (taskState) {
                                        1 -> Color(0xFFE8F6EEL)
                                        2 -> Color(0xFFFDECEAL)
                                        else -> Color(0xFFE8F1FFL)
                                    }
                                )
                            }
                            Text {
                                attr {
                                    fontSize(28f)
                                    color(
                                        when (taskState) {
                                            1 -> Color(0xFF3BA776L)
                                            2 -> Color(0xFFE65A4FL)
                                            else -> ThemeColors.primary()
                                        }
                                    )
                                    text(
                                        when (taskState) {
                                            1 -> "✓"
                                            2 -> "✕"
                                            else -> "…"
                                        }
                                    )
                                }
                            }
                        }
                        Text {
                            attr {
                                marginTop(14f)
                                fontSize(16f)
                                fontWeightBold()
                                color(ThemeColors.textPrimary())
                                text(
                                    when (taskState) {
                                        1 -> "合成完成"
                                        2 -> "合成失败"
                                        else -> "视频合成处理中"
                                    }
                                )
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                color(ThemeColors.textSecondary())
                                textAlignCenter()
                                text(
                                    when {
                                        // A failure shows the stored message, which is either the
                                        // native error text or a fixed fallback chosen by the
                                        // caller of failTask.
                                        taskState == 2 -> errorMsg
                                        taskState == 1 -> "视频已就绪，正在打开…"
                                        else -> {
                                            // A progress of 0 or more shows the percentage; -1
                                            // shows the generic download and merge text.
                                            if (progress >= 0) {
                                                "正在合成 $progress%"
                                            } else {
                                                "正在下载并合成视频，请耐心等待…"
                                            }
                                        }
                                    }
                                )
                            }
                        }

                        // Determinate bar, shown only while running with known progress.
                        vif({ taskState == 0 && progress >= 0 }) {
                            Row {
                                attr {
                                    marginTop(18f)
                                    height(8f)
                                    borderRadius(4f)
                                    backgroundColor(ThemeColors.trackBackground())
                                    flexDirectionRow()
                                }
                                View {
                                    attr {
                                        // The two flex weights always add to 100, and progress is
                                        // clamped to 1..99. For example, progress 0 gives 1:99, 45
                                        // gives 45:55, and 100 would draw as 99:1, though at 100
                                        // the task is already done and this bar is hidden.
                                        flex(progress.toFloat().coerceIn(1f, 99f))
                                        borderRadius(4f)
                                        backgroundLinearGradient(
                                            Direction.TO_RIGHT,
                                            ColorStop(ThemeColors.progressStart(), 0f),
                                            ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                    }
                                }
                                View {
                                    attr {
                                        flex(100f - progress.toFloat().coerceIn(1f, 99f))
                                    }
                                }
                            }
                        }
                        // indeterminate bar while nothing is known about progress yet
                        vif({ taskState == 0 && progress < 0 }) {
                            Row {
                                attr {
                                    marginTop(18f)
                                    height(8f)
                                    borderRadius(4f)
                                    backgroundColor(ThemeColors.trackBackground())
                                    flexDirectionRow()
                                }
                                View {
                                    attr {
                                        flex(40f)
                                        borderRadius(4f)
                                        backgroundLinearGradient(
                                            Direction.TO_RIGHT,
                                            ColorStop(ThemeColors.progressStart(), 0f),
                                            ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                    }
                                }
                                View {
                                    attr {
                                        flex(60f)
                                    }
                                }
                            }
                        }
                    }

                    // The native ad stays at height 0 until it loads. On error it collapses and
                    // sets expressAdFailed, which brings in the banner fallback below.
                    addNativeExpressView {
                        attr {
                            height(expressAdHeight)
                            setAspectRatio(0.9f)
                            marginTop(16f)
                        }
                        event {
                            setOnAdReceive {
                                expressAdHeight = it.toFloat()
                            }
                            setOnAdError { code, msg ->
                                expressAdHeight = 0f
                                expressAdFailed = true
                            }
                        }
                    }

                    vif({ expressAdFailed }) {
                        addAdBannerView {
                            attr {
                                height(if (bannerVisible) 56f else 0f)
                                setPlace("common")
                            }
                            event {
                                setAdReceiveHandler {
                                    bannerVisible = true
                                }
                                setAdErrorHandler { code, msg ->
                                    bannerVisible = false
                                }
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            flexDirectionRow()
                        }
                        // The two action buttons exclude each other: "view result" appears only
                        // when done and "retry" only when failed; the running state shows neither.
                        vif({ taskState == 1 }) {
                            Button(
                                {
                                    attr {
                                        flex(1f)
                                        height(46f)
                                        borderRadius(23f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM,
                                            ColorStop(ThemeColors.primary(), 0f),
                                            ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                        allCenter()
                                        titleAttr {
                                            text("查看结果")
                                            fontSize(15f)
                                            color(ThemeColors.surface())
                                            fontWeightBold()
                                        }
                                    }
                                    event {
                                        click {
                                            openResultPage()
                                        }
                                    }
                                }
                            )
                        }
                        vif({ taskState == 2 }) {
                            Button(
                                {
                                    attr {
                                        flex(1f)
                                        height(46f)
                                        borderRadius(23f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM,
                                            ColorStop(ThemeColors.primary(), 0f),
                                            ColorStop(ThemeColors.gradientEnd(), 1f)
                                        )
                                        allCenter()
                                        titleAttr {
                                            text("重新合成")
                                            fontSize(15f)
                                            color(ThemeColors.surface())
                                            fontWeightBold()
                                        }
                                    }
                                    event {
                                        click {
                                            // Retry reruns the whole pipeline from the start; it
                                            // can only be reached with taskState 2, so startTask's
                                            // guards let it through.
                                            startTask()
                                        }
                                    }
                                }
                            )
                        }
                    }

                    View {
                        attr {
                            height(16f)
                        }
                    }
                }
                buildPopup(this@VideoSynthPage)
            }
        }
    }

    /**
     * Reads every input from the page parameters before starting work. Missing keys become empty
     * strings, and missing arrays become empty lists. The task starts right away, without waiting
     * for the page to appear.
     */
    override fun created() {
        super.created()
        bridgeModule.setEnabled(true)
        // Parses the serialized params into a new JSONObject, so later writes from openResultPage
        // go into this object.
        pageParams = JSONObject(pagerData.params.toString())
        videoUrl = pageParams.optString("url", "")
        audioUrl = pageParams.optString("audioUrl", "")
        videoUrls = parseUrlList(pageParams, "videoUrls")
        audioUrls = parseUrlList(pageParams, "audioUrls")
        platform = pageParams.optString("platform", "")
        title = pageParams.optString("title", "")
        requestId = pageParams.optString("requestId", "")
        startTask()
    }

    /**
     * Covers a task that finished while the page was hidden: the result opens the next time the
     * page is shown, if the first automatic open has not happened yet.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        pageVisible = true
        if (taskState == 1 && localPath.isNotEmpty() && !autoOpened) {
            autoOpened = true
            openResultPage()
        }
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        pageVisible = false
    }

    /**
     * Direct download path, used when no .m3u8 video URL is found. It saves videoUrl into the
     * platform's cache folder. On success it moves on to the optional audio step; otherwise it
     * fails with the native message, or a fixed text when that message is empty.
     */
    fun startVideoDownload() {
        val dirName = Platform.dirNameOf(platform)
        val mediaModule = acquireModule<NativeMediaModule>("NativeMediaModule")
        mediaModule.downloadToCache(videoUrl, dirName, if (requestId.isEmpty()) title else requestId) { code, message, path ->
            setPagerTimeout(0) {
                // The page may have completed, failed or restarted while the download ran; once
                // active is false the result is dropped.
                if (!active) return@setPagerTimeout
                if (code == 0 && path.isNotEmpty()) {
                    startAudioMix(path)
                } else {
                    failTask(if (message.isEmpty()) "视频下载失败，请重试" else message)
                }
            }
        }
    }

    /**
     * Adds the separate audio track to a downloaded video. With no audioUrl, or when the audio
     * download fails, the plain video is accepted as the result, so this step never fails the
     * task.
     */
    fun startAudioMix(videoPath: String) {
        if (audioUrl.isEmpty()) {
            completeTask(videoPath)
            return
        }
        val dirName = Platform.dirNameOf(platform)
        val mediaModule = acquireModule<NativeMediaModule>("NativeMediaModule")
        // The "_a" suffix keeps the audio file name apart from the video file, which uses the same
        // base name.
        mediaModule.downloadToCache(audioUrl, dirName, "${if (requestId.isEmpty()) title else requestId}_a") { code, _, audioPath ->
            setPagerTimeout(0) {
                if (!active) return@setPagerTimeout
                if (code == 0 && audioPath.isNotEmpty()) {
                    val ffmpegModule = acquireModule<FFmpegModule>("NativeFFmpegModule")
                    // The listener is registered before replaceAudio starts, so progress and
                    // completion events from that call reach handleAudioMixEvent together with the
                    // original videoPath to fall back on.
                    ffmpegModule.setListener { event, code2, outputPath, _, _, _ ->
                        handleAudioMixEvent(event, code2, outputPath, videoPath)
                    }
                    ffmpegModule.replaceAudio(videoPath, audioPath)
                } else {
                    completeTask(videoPath)
                }
            }
        }
    }

    // Audio mixing is optional: on failure the plain video is used.
    private fun handleAudioMixEvent(
        event: String,
        code: Int,
        outputPath: String,
        videoPath: String
    ) {
        // Event names not listed here are ignored. Progress is clamped to 0..99, so only
        // completeTask can set 100.
        setPagerTimeout(0) {
            if (!active) return@setPagerTimeout
            when (event) {
                "onDone" -> {
                    // Falls back to the unmixed video when the mix reports done with no output
                    // path.
                    val finalPath = if (outputPath.isEmpty()) videoPath else outputPath
                    completeTask(finalPath)
                }
                "onError" -> {
                    completeTask(videoPath)
                }
                "onProgress" -> {
                    progress = code.coerceIn(0, 99)
                }
            }
        }
    }

    /**
     * Stream path: merges the video and audio playlists into one file named from requestId or
     * title. audioM3u8Url may be empty when pickAudioUrl finds nothing. Any earlier listener on
     * the module is replaced first, so events reach handleSynthEvent.
     */
    fun startFfmpegMix(videoM3u8Url: String, audioM3u8Url: String) {
        val dirName = Platform.dirNameOf(platform)
        val fileName = if (requestId.isEmpty()) title else requestId
        val ffmpegModule = acquireModule<FFmpegModule>("NativeFFmpegModule")
        ffmpegModule.setListener { event, code, outputPath, message, _, _ ->
            handleSynthEvent(event, code, outputPath, message)
        }
        ffmpegModule.mergeM3u8(videoM3u8Url, audioM3u8Url, dirName, fileName)
    }

    /**
     * Unlike the audio mix, this path has no file to fall back on, so an empty output or an error
     * fails the whole task.
     */
    private fun handleSynthEvent(
        event: String,
        code: Int,
        outputPath: String,
        message: String
    ) {
        setPagerTimeout(0) {
            if (!active) return@setPagerTimeout
            when (event) {
                "onProgress" -> {
                    progress = code.coerceIn(0, 99)
                }
                "onDone" -> {
                    if (outputPath.isNotEmpty()) {
                        completeTask(outputPath)
                    } else {
                        failTask("合成结果为空，请重试")
                    }
                }
                "onError" -> {
                    // Shows the native error message when there is one, and a fixed retry hint
                    // otherwise.
                    failTask(if (message.isEmpty()) "视频合成失败，请重试" else message)
                }
            }
        }
    }

    /**
     * Final step of every successful path. Calls after the task has ended are ignored. An empty
     * path also returns early, which leaves the task running and active. Otherwise it stores the
     * path, shows 100% and the done state, and opens the result right away if the page is visible.
     */
    fun completeTask(path: String) {
        if (!active) return
        if (path.isEmpty()) return
        active = false
        localPath = path
        progress = 100
        taskState = 1
        if (pageVisible && !autoOpened) {
            autoOpened = true
            openResultPage()
        }
    }

    /**
     * Ends the run in the failed state with the given message. Calls after the task has ended are
     * ignored. Unlike completeTask, it does not check the message, so an empty message gives an
     * empty error line.
     */
    fun failTask(message: String) {
        if (!active) return
        active = false
        taskState = 2
        errorMsg = message
    }

    /**
     * Starts a run unless one is active or a result already exists, so a finished task cannot be
     * restarted. It resets the visible state to running with unknown progress, then picks a path:
     * if any .m3u8 video URL is found it merges streams, otherwise it downloads videoUrl directly.
     */
    fun startTask() {
        if (active) return
        if (taskState == 1) return
        active = true
        taskState = 0
        errorMsg = ""
        progress = -1
        localPath = ""

        val m3u8Url = pickVideoUrl()
        if (m3u8Url.isNotEmpty()) {
            val audioM3u8Url = pickAudioUrl()
            startFfmpegMix(m3u8Url, audioM3u8Url)
        } else {
            startVideoDownload()
        }
    }

    /**
     * Does nothing until a result path exists. The router receives the original page parameters
     * plus localPath.
     */
    fun openResultPage() {
        if (localPath.isEmpty()) return
        pageParams.put("localPath", localPath)
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)
            .openPage("taskGrabResult", pageParams)
    }

    /**
     * Picks the audio playlist to use: audioUrl itself if it ends in .m3u8, otherwise the first
     * such entry in audioUrls, otherwise an empty string.
     */
    fun pickAudioUrl(): String {
        if (isM3u8Url(audioUrl)) return audioUrl
        return audioUrls.firstOrNull { isM3u8Url(it) } ?: ""
    }

    /**
     * Same rule as pickAudioUrl, applied to the video URLs; an empty result sends startTask to the
     * direct download path.
     */
    fun pickVideoUrl(): String {
        if (isM3u8Url(videoUrl)) return videoUrl
        return videoUrls.firstOrNull { isM3u8Url(it) } ?: ""
    }

    companion object {
        /**
         * Tells callers, from the same parameters, whether this page can produce a video. It needs
         * the exact platform string checked here and a non-empty url. After that it accepts any
         * non-empty audioUrl, an .m3u8 url, or an .m3u8 entry in videoUrls. The audioUrls array is
         * never read here.
         */
        fun canSynthesize(params: JSONObject): Boolean {
            val platform = params.optString("platform", "")
            if (platform != "douyin") return false
            val url = params.optString("url", "")
            if (url.isEmpty()) return false
            val audioUrl = params.optString("audioUrl", "")
            if (audioUrl.isNotEmpty()) return true
            if (isM3u8Url(url)) return true
            val videoUrls = params.optJSONArray("videoUrls") ?: return false
            for (i in 0 until videoUrls.length()) {
                val v = videoUrls.optString(i, "") ?: ""
                if (isM3u8Url(v)) return true
            }
            return false
        }

        private fun isM3u8Url(url: String): Boolean {
            // Plain, case-sensitive suffix test: "a/b.m3u8" matches, but "a/b.m3u8?t=1" and
            // "a/b.M3U8" do not.
            return url.endsWith(".m3u8")
        }

        /**
         * Turns a JSON array of strings into a list in the same order and drops empty entries; a
         * missing or non-array key gives an empty list.
         */
        private fun parseUrlList(params: JSONObject, key: String): List<String> {
            val array = params.optJSONArray(key) ?: return emptyList()
            val length = array.length()
            val list = ArrayList<String>(length)
            for (i in 0 until length) {
                val url = array.optString(i, "") ?: ""
                if (url.length > 0) {
                    list.add(url)
                }
            }
            return list
        }
    }
}
