/*
 * Full-screen video playback page that reads a url and title from the page params, drives a Video
 * view through observable state, and lays a pause ad, a large play button, a title bar, bottom
 * controls and a thin progress bar over it. Player callbacks write the playback, time and error
 * fields, and togglePlay changes the playing state from user taps. The shouldShow predicates
 * combine those fields to decide which overlays exist, so most behaviour comes from which fields
 * are set and in what order. While the page is visible, bridgeModule is disabled, and it is
 * enabled again when the page disappears.
 */
package app.download

import app.ad.BasePager
import app.ad.NativeVideoAd
import app.ad.NativeVideoAdView
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.media2.NativeEnvModule
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.PlayState
import com.tencent.kuikly.core.views.VideoPlayControl
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Video
import com.tencent.kuikly.core.views.View

/**
 * Video Player Page
 * Features:
 * - Full screen video playback
 * - Native video ad while paused
 * - Time display and progress bar
 * - Play/pause toggle
 */
internal class VideoPlayerPage : BasePager() {

    // ── video routing params ──────────────────────────────────────────────
    internal var videoUrl: String by observable("")
    /**
     * Shown in the title bar; like videoUrl it is filled from the page params in created and
     * defaults to empty.
     */
    internal var videoTitle: String by observable("")

    // ── playback state ────────────────────────────────────────────────────
    internal var playing: Boolean by observable(true)   // true = playing
    /**
     * Set once by firstFrameDidDisplay and never cleared; it ends the loading hint and is required
     * before the pause ad may appear.
     */
    internal var firstFrameShown: Boolean by observable(false)
    /**
     * A non-empty message marks the error state: togglePlay returns at once, and the loading hint,
     * pause ad and play button are all hidden.
     */
    internal var errorMsg: String by observable("")
    internal var playEnded: Boolean by observable(false) // true = video played to end
    /**
     * Starts equal to playing, so a page that opens paused shows no pause ad until the user has
     * started playback once.
     */
    internal var hasPlayed: Boolean by observable(false) // true once playback has been started

    // ── time display ──────────────────────────────────────────────────────
    internal var curMs: Int by observable(0)
    /**
     * Both are written by playTimeDidChanged; totalMs stays 0 until the player reports a duration,
     * which keeps the progress bar at width 0.
     */
    internal var totalMs: Int by observable(0)

    // ── pause ad (native video) ───────────────────────────────────────────
    internal var pauseAdLoaded: Boolean by observable(false)
    /**
     * Default height restored on every pause; a positive height reported by the ad replaces it,
     * and it is only applied while pauseAdLoaded is true.
     */
    internal var pauseAdHeight: Float by observable(180f)

    override fun body(): ViewBuilder {
        // Captured so that the builder lambdas, where this is a view, can still read page state
        // and call page methods.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color.BLACK)
                }

                // ── video / loading / error layer ──────────────────────────
                View {
                    renderVideoLayer(ctx)
                }

                // The vif condition is re-evaluated when the observable fields it reads change, so
                // the ad container and play button appear and disappear with playback state.
                vif({ ctx.shouldShowAdVideo() }) {
                    // ── Ad container ──
                    View {
                        attr {
                            positionAbsolute()
                            absolutePosition(0f, 0f, 0f, 0f)
                            allCenter()
                        }
                        NativeVideoAd {
                            ctx.renderNativeVideoAd(this)
                        }
                    }
                }

                vif({ ctx.shouldShowOverlay() }) {
                    ctx.renderPlayButton(this)
                }

                // ── title bar ──────────────────────────────────────────────
                Row {
                    renderTitleBar(ctx)
                }

                // ── bottom controls ────────────────────────────────────────
                View {
                    renderControlLayer(ctx)
                }

                // ── progress bar ───────────────────────────────────────────
                View {
                    attr {
                        positionAbsolute()
                        absolutePosition(left = 0f, bottom = 0f, right = 0f)
                        height(3f)
                        backgroundColor(Color(0x33FFFFFF))
                    }
                    View {
                        attr {
                            height(3f)
                            backgroundColor(Color.WHITE)
                            // The fill width is the page width scaled by the played fraction; for
                            // example, width 400, curMs 30000 and totalMs 120000 give 100. The
                            // totalMs check avoids dividing by zero before a duration is known.
                            width(if (ctx.totalMs > 0) ctx.pagerData.pageViewWidth * ctx.curMs / ctx.totalMs else 0f)
                        }
                    }
                }
            }
        }
    }

    override fun created() {
        super.created()
        // A missing key yields an empty string, which leads to the error branch below and means no
        // Video view is built.
        videoUrl = pagerData.params.optString("url", "")
        videoTitle = pagerData.params.optString("title", "")
        // Disabled while this page is showing; pageDidDisappear and pageDidAppear toggle it back
        // and forth to match visibility.
        bridgeModule.setEnabled(false)

        if (videoUrl.isEmpty()) {
            errorMsg = "播放源为空"
        }

        // OHOS starts paused.
        val isOhos = (pager.acquireModule("NativeEnvModule") as NativeEnvModule).isOhos()
        if (isOhos) {
            playing = false
        }
        // On OHOS this leaves hasPlayed false, and the large play button shows because playing is
        // false.
        hasPlayed = playing
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        bridgeModule.setEnabled(true)
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        bridgeModule.setEnabled(false)
    }


    // ── actions ───────────────────────────────────────────────────────────────

    /** Toggle play/pause; after the video has ended, restart it from the beginning. */
    internal fun togglePlay() {
        // An error is terminal here; nothing clears errorMsg, so taps are ignored for the rest of
        // the page's life.
        if (errorMsg.isNotEmpty()) {
            return
        }
        if (playEnded) {
            // Restart from beginning
            playEnded = false
            curMs = 0
            playing = false
            setPagerTimeout(30) { playing = true }
            return
        }
        playing = !playing
        // Only the first transition to playing matters, since hasPlayed is never reset.
        if (playing) hasPlayed = true
        if (!playing) {
            // Paused → reset the pause ad state
            pauseAdLoaded = false
            pauseAdHeight = 180f
        }
    }

    /** Format milliseconds into MM:SS. */
    fun formatTime(ms: Int): String {
        // Integer division truncates, so 125900 ms gives 125 s, min 2 and sec 5, formatted as
        // "02:05". Minutes are not capped: 3725000 ms gives "62:05".
        val totalSec = ms / 1000
        val min = totalSec / 60
        val sec = totalSec % 60
        return "${if (min < 10) "0$min" else "$min"}:${if (sec < 10) "0$sec" else "$sec"}"
    }

    // ── title bar ─────────────────────────────────────────────────────────────

    private fun RowView.renderTitleBar(ctx: VideoPlayerPage) {
        attr {
            positionAbsolute()
            absolutePosition(top = 0f, left = 0f, right = 0f)
            // The top padding pushes the 52-unit bar below the status bar, while the total height
            // covers both.
            paddingTop(ctx.pagerData.statusBarHeight)
            height(ctx.pagerData.statusBarHeight + 52f)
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
                    color(Color.WHITE)
                }
            }
            event {
                click {
                    ctx.closePage()
                }
            }
        }
        Text {
            attr {
                flex(1f)
                fontSize(16f)
                fontWeightBold()
                color(Color.WHITE)
                lines(1)
                text(ctx.videoTitle)
            }
        }
    }

    // ── video layer ───────────────────────────────────────────────────────────

    private fun DivView.renderVideoLayer(ctx: VideoPlayerPage) {
        attr {
            positionAbsolute()
            absolutePosition(0f, 0f, 0f, 0f)
        }
        // The player is created once with its src; play/pause only switches playControl.
        if (ctx.videoUrl.isNotEmpty()) {
            Video {
                attr {
                    positionAbsolute()
                    absolutePosition(0f, 0f, 0f, 0f)
                    src(ctx.videoUrl)
                    resizeModeToContain()
                    // The Video view is built only once; later changes to playing only switch this
                    // control between PLAY and PAUSE.
                    playControl(if (ctx.playing) VideoPlayControl.PLAY else VideoPlayControl.PAUSE)
                }
                event {
                    playStateDidChanged { state, _ ->
                        when (state) {
                            PlayState.PLAY_END -> {
                                ctx.playEnded = true
                                ctx.playing = false
                            }
                            PlayState.ERROR -> {
                                ctx.errorMsg = "播放失败"
                                ctx.playing = false
                            }
                            else -> { }
                        }
                    }
                    playTimeDidChanged { current, total ->
                        ctx.curMs = current.toInt()
                        ctx.totalMs = total.toInt()
                    }
                    firstFrameDidDisplay {
                        ctx.firstFrameShown = true
                    }
                }
            }

            // Transparent overlay above the video: a tap toggles play/pause.
            View {
                attr {
                    positionAbsolute()
                    absolutePosition(0f, 0f, 0f, 0f)
                }
                event {
                    click {
                        ctx.togglePlay()
                    }
                }
            }
        }

        // With an empty url this hint never appears; only the error message shows.
        vif({ ctx.shouldShowProgress() }) {
            View {
                attr {
                    positionAbsolute()
                    absolutePosition(0f, 0f, 0f, 0f)
                    allCenter()
                }
                Text {
                    attr {
                        fontSize(14f)
                        color(Color(0x99FFFFFF))
                        text("加载中…")
                    }
                }
            }
        }

        // ── Error state message ──
        vif({ ctx.errorMsg.isNotEmpty() }) {
            View {
                attr {
                    positionAbsolute()
                    absolutePosition(0f, 0f, 0f, 0f)
                    allCenter()
                }
                Text {
                    attr {
                        fontSize(14f)
                        color(Color(0x99FFFFFF))
                        text(ctx.errorMsg)
                    }
                }
            }
        }
    }

    // ── control layer ──────────────────────────────────────────────────────────

    private fun DivView.renderControlLayer(ctx: VideoPlayerPage) {
        attr {
            positionAbsolute()
            absolutePosition(left = 0f, bottom = 0f, right = 0f)
            padding(16f)
            flexDirectionRow()
            alignItemsCenter()
        }
        Button {
            attr {
                size(40f, 40f)
                borderRadius(20f)
                backgroundColor(Color(0x33FFFFFF))
                allCenter()
                titleAttr {
                    // The label follows playing, so it flips as soon as togglePlay or a player
                    // callback changes that field.
                    text(if (ctx.playing) "❚❚" else "▶")
                    fontSize(14f)
                    color(Color.WHITE)
                }
            }
            event {
                click {
                    ctx.togglePlay()
                }
            }
        }
        Text {
            attr {
                marginLeft(12f)
                fontSize(12f)
                color(Color(0xCCFFFFFF))
                // Current and total times are separate Text views, each formatted with formatTime.
                text(ctx.formatTime(ctx.curMs))
            }
        }
        Text {
            attr {
                marginLeft(4f)
                fontSize(12f)
                color(Color(0x66FFFFFF))
                text("/ " + ctx.formatTime(ctx.totalMs))
            }
        }
    }

    /** Loading hint until the first frame is shown. */
    private fun shouldShowProgress(): Boolean {
        return videoUrl.isNotEmpty() && !firstFrameShown && errorMsg.isEmpty()
    }

    /** Native video ad is shown while paused, once playback has started and the first frame was shown. */
    private fun shouldShowAdVideo(): Boolean {
        // A page that starts paused on OHOS has hasPlayed false, so the ad only appears after
        // playback has begun and the user pauses.
        return !playing && hasPlayed && !playEnded && errorMsg.isEmpty() && firstFrameShown
    }

    /** Large play button is shown while paused as long as no pause ad is loaded. */
    private fun shouldShowOverlay(): Boolean {
        // The ad and this button can both be visible while the ad is still loading; the ad's
        // receive handler hides the button, and its error handler brings it back.
        return videoUrl.isNotEmpty() && !playing && !playEnded && errorMsg.isEmpty() && !pauseAdLoaded
    }

    // ── play button rendering ────────────────────────────────────────────────

    private fun renderPlayButton(container: ViewContainer<*, *>) {
        container.View {
            attr {
                positionAbsolute()
                absolutePosition(0f, 0f, 0f, 0f)
                allCenter()
            }
            Button {
                attr {
                    size(64f, 64f)
                    borderRadius(32f)
                    backgroundColor(Color(0x66000000))
                    allCenter()
                    titleAttr {
                        text("▶")
                        fontSize(24f)
                        color(Color.WHITE)
                    }
                }
                event {
                    click {
                        togglePlay()
                    }
                }
            }
        }
    }

    // ── native video ad rendering (pause ad) ─────────────────────────────────

    /** Native video ad; its height follows the loaded ad and is zero until it has loaded. */
    private fun renderNativeVideoAd(video: NativeVideoAdView) {
        video.attr {
            // The ad is 80% of the page width, for example 320 on a 400-wide page; its height
            // stays 0 until pauseAdLoaded is true.
            width(this@VideoPlayerPage.pagerData.pageViewWidth * 0.8f)
            height(if (pauseAdLoaded) pauseAdHeight else 0f)
        }
        video.event {
            setAdReceiveHandler { ad ->
                if (ad > 0) pauseAdHeight = ad.toFloat()
                pauseAdLoaded = true
            }
            setAdErrorHandler { _, _ ->
                pauseAdLoaded = false
            }
        }
    }

    companion object

}
