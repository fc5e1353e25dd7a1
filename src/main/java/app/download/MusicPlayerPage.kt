/*
 * Shows a full-screen audio player that reads a url and title from the page parameters, plays the
 * url through a Video view stretched over the page, and draws a back bar, an artwork tile, the
 * title, a progress bar and a play button on top of it. Reactive fields hold all state: the
 * Video's events write playEnded, errorMsg, curMs and totalMs, and togglePlayback writes playing,
 * hasPlayed and pauseAdLoaded. body() reads these fields to pick the play control, the button
 * glyph, the progress width and whether the pause ad is shown. created() must seed musicUrl,
 * errorMsg and playing before body() runs, because the Video is only added when the url is
 * non-empty. The bridge module is switched off while this page is visible and switched back on
 * when it disappears.
 */
package app.download

import app.ad.BasePager
import app.ad.NativeVideoAd
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.media2.NativeEnvModule
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.PlayState
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.VideoPlayControl
import com.tencent.kuikly.core.views.Video
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class MusicPlayerPage : BasePager() {

    /**
     * Filled from the "url" page parameter in created(). An empty value sets errorMsg and keeps
     * the Video view out of the tree.
     */
    internal var musicUrl: String by observable("")
    internal var musicTitle: String by observable("")
    /**
     * Drives the Video's playControl. It starts true, so playback begins on open unless created()
     * clears it.
     */
    internal var playing: Boolean by observable(true)
    /**
     * Set by the Video's PLAY_END event. While it is true, the button shows ▶ and the next tap
     * replays from the start instead of toggling.
     */
    internal var playEnded: Boolean by observable(false)
    /**
     * A non-empty value puts the page in an error state: togglePlayback ignores taps, the message
     * shows under the title, and the pause ad is hidden.
     */
    internal var errorMsg: String by observable("")
    /**
     * Position and duration in milliseconds, both copied from playTimeDidChanged. totalMs stays 0
     * until the first report, which keeps the progress fill at zero width.
     */
    internal var curMs: Int by observable(0)
    internal var totalMs: Int by observable(0)
    /** bridge 是否已 load 出广告；false = 隐藏暂停态占位视图 */
    internal var pauseAdLoaded: Boolean by observable(false)
    /** 是否已开始过播放 */
    internal var hasPlayed: Boolean by observable(false)

    override fun created() {
        super.created()
        // optString falls back to an empty string, so a missing parameter leads into the error
        // branch below.
        musicUrl = pagerData.params.optString("url", "")
        musicTitle = pagerData.params.optString("title", "")
        // Disabled here as well as in pageDidAppear, so the module is off from creation and not
        // only once the page appears.
        bridgeModule.setEnabled(false)
        if (musicUrl.isEmpty()) {
            errorMsg = "播放源为空"
        }
        // 鸿蒙环境下起播态改为 false
        if ((pager.acquireModule<NativeEnvModule>("NativeEnvModule")).isOhos()) {
            playing = false
        }
        // Copies the starting play state. When playback does not start on its own, the pause ad
        // stays hidden until the user has pressed play once.
        hasPlayed = playing
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        bridgeModule.setEnabled(false)
    }

    override fun pageDidDisappear() {
        super.pageDidDisappear()
        // Re-enabled when the page leaves the screen, pairing with the disable calls in created()
        // and pageDidAppear().
        bridgeModule.setEnabled(true)
    }

    private fun closeWithoutResult() {
        val module = pager.acquireModule<RouterModule>("KRRouterModule")
        module.closePage()
    }

    /**
     * Integer division drops the sub-second part, and minutes are not capped at 60. For example,
     * 125000 ms gives 125 s, which is 2 min 5 s, shown as "02:05". 3725000 ms gives "62:05".
     */
    private fun formatTime(ms: Int): String {
        val totalSec = ms / 1000
        val min = totalSec / 60
        val sec = totalSec % 60
        val minStr = if (min < 10) "0$min" else "$min"
        val secStr = if (sec < 10) "0$sec" else "$sec"
        return "$minStr:$secStr"
    }

    private fun togglePlayback() {
        // Once an error is set, taps do nothing, and nothing on this page clears errorMsg.
        if (errorMsg.isNotEmpty()) return
        if (playEnded) {
            // 重播
            playEnded = false
            // Resets the bar and the timer to 00:00 at once. playing is then held false and set
            // true after 30 ms, which switches playControl from PAUSE to PLAY.
            curMs = 0
            playing = false
            setPagerTimeout(30) {
                playing = true
            }
            return
        }
        // A normal tap flips the state. Switching to play records hasPlayed. Switching to pause
        // clears pauseAdLoaded, so the ad slot starts collapsed until a new ad is received.
        playing = !playing
        if (playing) {
            hasPlayed = true
        }
        if (!playing) {
            pauseAdLoaded = false
        }
    }

    override fun body(): ViewBuilder {
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundLinearGradient(
                        direction = Direction.TO_BOTTOM,
                        ColorStop(Color(0xFF232633L), 0.0f),
                        ColorStop(Color(0xFF15161CL), 1.0f),
                    )
                }

                // This is a plain if that is evaluated when the builder runs, not a reactive vif.
                // The Video exists only if musicUrl was non-empty at build time.
                if (page.musicUrl.isNotEmpty()) {
                    Video {
                        attr {
                            positionAbsolute()
                            absolutePosition(top = 0f, left = 0f)
                            size(1f, 1f)
                            src(page.musicUrl)
                            // Re-evaluated whenever playing changes. This is how togglePlayback
                            // and the replay timer start and stop the media.
                            playControl(if (page.playing) VideoPlayControl.PLAY else VideoPlayControl.PAUSE)
                        }
                        event {
                            playStateDidChanged { state, _ ->
                                when (state) {
                                    PlayState.PLAY_END -> {
                                        // Ending also clears playing. Because playEnded is now
                                        // true, the pause-ad condition stays false, and the button
                                        // offers ▶ for a replay.
                                        page.playEnded = true
                                        page.playing = false
                                    }
                                    PlayState.ERROR -> {
                                        // An error both shows the message and stops playback.
                                        // After that, togglePlayback refuses further taps.
                                        page.errorMsg = "播放失败"
                                        page.playing = false
                                    }
                                    else -> {}
                                }
                            }
                            playTimeDidChanged { cur, total ->
                                page.curMs = cur
                                page.totalMs = total
                            }
                        }
                    }
                }

                // 顶部导航栏
                Row {
                    attr {
                        paddingTop(page.pagerData.statusBarHeight)
                        height(page.pagerData.statusBarHeight + 52f)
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
                                page.closeWithoutResult()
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
                            textAlignCenter()
                            text("音乐播放")
                        }
                    }
                    // An empty box the same size as the back button, so the flexible title stays
                    // centered across the bar.
                    View {
                        attr {
                            size(52f, 52f)
                        }
                    }
                }

                View {
                    attr {
                        // Places the artwork tile 12% of the page height below the bar. For
                        // example, a 667-high page gives about 80.
                        marginTop(page.pagerData.pageViewHeight * 0.12f)
                        alignSelfCenter()
                        size(200f, 200f)
                        borderRadius(28f)
                        backgroundLinearGradient(
                            direction = Direction.TO_BOTTOM_RIGHT,
                            ColorStop(Color(0xFF2E6BF0L), 0.0f),
                            ColorStop(Color(0xFF38C6F4L), 1.0f),
                        )
                        allCenter()
                    }
                    Text {
                        attr {
                            fontSize(88f)
                            color(Color.WHITE)
                            text("♪")
                        }
                    }
                }

                Text {
                    attr {
                        marginTop(20f)
                        alignSelfCenter()
                        // Leaves 24 on each side of the page for the single-line title.
                        maxWidth(page.pagerData.pageViewWidth - 48f)
                        fontSize(16f)
                        fontWeightBold()
                        color(Color.WHITE)
                        lines(1)
                        textAlignCenter()
                        text(page.musicTitle)
                    }
                }

                vif({
                    page.errorMsg.isNotEmpty()
                }) {
                    Text {
                        attr {
                            marginTop(8f)
                            alignSelfCenter()
                            fontSize(13f)
                            color(Color(0x99FFFFFFL))
                            text(page.errorMsg)
                        }
                    }
                }

                // 暂停时显示的广告占位
                vif({ !page.playing && page.hasPlayed && !page.playEnded && page.errorMsg.isEmpty() }) {
                    // Covers the whole page. It appears only when the user has paused a track that
                    // had started, has not ended and has no error. Pausing mid-track shows it;
                    // reaching the end does not.
                    View {
                        attr {
                            positionAbsolute()
                            absolutePosition(0f, 0f, 0f, 0f)
                            allCenter()
                        }
                        NativeVideoAd {
                            attr {
                                width(280f)
                                // The height stays 0 until the ad reports it was received, so
                                // nothing takes space while loading or after an ad error.
                                height(if (page.pauseAdLoaded) 180f else 0f)
                            }
                            event {
                                setAdReceiveHandler {
                                    page.pauseAdLoaded = true
                                }
                                setAdErrorHandler { _, _ ->
                                    page.pauseAdLoaded = false
                                }
                            }
                        }
                    }
                }

                // 底部进度条与播放控制
                View {
                    attr {
                        positionAbsolute()
                        // Pins the controls 48 above the bottom edge, with 32 of margin on each
                        // side.
                        absolutePosition(left = 0f, bottom = 48f, right = 0f)
                        margin(left = 32f, right = 32f)
                    }
                    View {
                        attr {
                            height(4f)
                            borderRadius(2f)
                            backgroundColor(Color(0x33FFFFFFL))
                        }
                        View {
                            attr {
                                height(4f)
                                borderRadius(2f)
                                backgroundColor(Color.WHITE)
                                // The fill width is the track width times the played fraction. The
                                // track is the page width minus the 32 margins on each side. For
                                // example, a 375-wide page gives 311, and 30000 of 120000 ms gives
                                // 77.75. The totalMs check avoids dividing by zero before the
                                // duration is known.
                                width(
                                    if (page.totalMs > 0) {
                                        (page.pagerData.pageViewWidth - 64f) * page.curMs / page.totalMs
                                    } else {
                                        0f
                                    }
                                )
                            }
                        }
                    }
                    Row {
                        attr {
                            marginTop(10f)
                            flexDirectionRow()
                        }
                        Text {
                            attr {
                                fontSize(12f)
                                color(Color(0xCCFFFFFFL))
                                // Both times go through formatTime, so they read "00:00 / 00:00"
                                // until the first time report arrives.
                                text(page.formatTime(page.curMs))
                            }
                        }
                        Text {
                            attr {
                                marginLeft(4f)
                                fontSize(12f)
                                color(Color(0x66FFFFFFL))
                                text("/ " + page.formatTime(page.totalMs))
                            }
                        }
                    }
                    Button {
                        attr {
                            marginTop(24f)
                            alignSelfCenter()
                            size(64f, 64f)
                            borderRadius(32f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM,
                                ColorStop(Color(0xFF2E6BF0L), 0.0f),
                                ColorStop(Color(0xFF38C6F4L), 1.0f),
                            )
                            allCenter()
                            titleAttr {
                                // Shows the pause glyph only while playing and not ended. The
                                // ended state shows ▶, so the next tap takes the replay path in
                                // togglePlayback.
                                text(if (!page.playEnded && page.playing) "❚❚" else "▶")
                                fontSize(22f)
                                color(Color.WHITE)
                            }
                        }
                        event {
                            click {
                                page.togglePlayback()
                            }
                        }
                    }
                }
            }
        }
    }
}
