/*
 * Plays a video from an http(s) URL or a local file path into a TextureView, and reports state and
 * progress to a listener. Control calls store their values in fields so they still count before a
 * player exists. onPrepared then applies size, mute, a pending seek and the play request in that
 * order. Surface callbacks create and tear down the player. While playing, a main-thread ticker
 * reports the position every 250 ms. stop() is final: stopped is never cleared, so no new player
 * is built afterwards.
 */
package app.jalderel.render

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import com.tencent.kuikly.core.render.android.adapter.IKRVideoView
import com.tencent.kuikly.core.render.android.adapter.IKRVideoViewListener
import com.tencent.kuikly.core.render.android.expand.component.KRVideoPlayState
import com.tencent.kuikly.core.render.android.expand.component.KRVideoViewContentMode
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * [IKRVideoView] 的 TextureView + [android.media.MediaPlayer] 实现。
 *
 * 生命周期：
 * - Surface 可用时创建并异步准备 MediaPlayer；准备完成前的跳转请求会被保存，准备完成后执行。
 * - MediaPlayer 事件通过 [IKRVideoViewListener] 回调状态变化：
 *   准备完成 → 播放或暂停，首帧渲染 → 首帧显示，异常 → 失败，完成 → 播放结束。
 */
class VideoTextureView(
    context: Context,
    private val src: String,
    private val listener: IKRVideoViewListener
) : TextureView(context), IKRVideoView, TextureView.SurfaceTextureListener {

    /**
     * Runs progressTicker on the main looper. stop() and startPlayback() remove its pending posts,
     * so only one ticker chain stays scheduled.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Non-null from preparePlayer until stop(). While it is set, preparePlayer won't build a
     * second player.
     */
    private var player: MediaPlayer? = null
    private var surface: Surface? = null

    /**
     * Set only in onPrepared. Until then, pause, seek and startPlayback leave the player alone.
     */
    private var prepared = false
    private var playRequested = false
    /**
     * Set by stop() and never reset, so later surface callbacks cannot create a new player.
     */
    private var stopped = false

    private var muted = false
    private var videoWidth = 0
    private var videoHeight = 0
    private var contentMode: KRVideoViewContentMode = KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFit
    private var rate = 1f
    /**
     * A negative value means no seek is pending. onPrepared applies any value of zero or more
     * once, then resets it to -1.
     */
    private var pendingSeekMs = -1L

    init {
        surfaceTextureListener = this
    }

    override fun call(method: String, value: String) {
        // no-op: no custom calls are handled.
    }

    override fun setProp(propKey: String, propValue: Any): Boolean {
        return false
    }

    /** Pause playback. */
    override fun pause() {
        playRequested = false
        val p = player ?: return
        // Before preparation only the request flag changes and no Paused event is sent. onPrepared
        // reports Paused itself when play was not requested.
        if (!prepared || stopped) return
        try {
            if (p.isPlaying) p.pause()
            listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStatePaused, emptyMap())
        } catch (_: Throwable) {
        }
    }

    /** Request playback; it starts once the player is prepared. */
    override fun play() {
        playRequested = true
        startPlayback()
    }

    /** Clear the play request. */
    override fun preplay() {
        playRequested = false
        // MediaPlayer creation is lazy, tied to surface availability.
    }

    /** Seek to the given time (ms). Before the player is prepared the position is kept and applied once prepared. */
    override fun seekToTime(milliseconds: Long) {
        val p = player
        if (p == null || !prepared || stopped) {
            pendingSeekMs = milliseconds
            return
        }
        try {
            // SEEK_CLOSEST (API 26+) seeks to the nearest frame rather than only a sync frame.
            // Older devices use the int overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                p.seekTo(milliseconds, MediaPlayer.SEEK_CLOSEST)
            } else {
                @Suppress("DEPRECATION")
                p.seekTo(milliseconds.toInt())
            }
        } catch (_: Throwable) {
        }
    }

    /** Set video content mode. */
    override fun setVideoContentMode(videoViewContentMode: KRVideoViewContentMode) {
        contentMode = videoViewContentMode
        applyContentMode()
    }

    /** Set muted. */
    override fun setMuted(muted: Boolean) {
        this.muted = muted
        player?.let { applyMute(it) }
    }

    /** Set playback rate. */
    override fun setRate(rate: Float) {
        this.rate = rate
        player?.let { applyRate(it) }
    }

    /** End playback, release player instance and resources. */
    override fun stop() {
        stopped = true
        // Removing the ticker first keeps it from querying a released player.
        mainHandler.removeCallbacks(progressTicker)
        try {
            player?.stop()
        } catch (_: Throwable) {
        }
        // stop and release are caught separately, so a failing stop still lets release run.
        try {
            player?.release()
        } catch (_: Throwable) {
        }
        player = null
        try {
            surface?.release()
        } catch (_: Throwable) {
        }
        surface = null
    }

    private fun startPlayback() {
        val p = player ?: return
        if (!prepared || stopped) return
        try {
            // The rate is applied before start, so playback begins at the requested speed.
            applyRate(p)
            p.start()
            listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStatePlaying, emptyMap())
            // Clearing earlier posts before posting keeps repeated play() calls from running
            // several tickers side by side.
            mainHandler.removeCallbacks(progressTicker)
            mainHandler.post(progressTicker)
        } catch (_: Throwable) {
        }
    }

    private fun preparePlayer() {
        // Returns when there is no surface, after stop(), or when a player already exists, so one
        // view builds at most one player.
        if (stopped || player != null) return
        val s = surface ?: return
        try {
            val mp = MediaPlayer()
            player = mp
            mp.setSurface(s)
            when {
                src.startsWith("http://") || src.startsWith("https://") -> {
                    mp.setDataSource(context, Uri.parse(src))
                }
                else -> {
                    val filePath = src
                    if (File(filePath).exists()) {
                        mp.setDataSource(filePath)
                    } else {
                        listener.videoPlayStateDidChangedWithState(
                            KRVideoPlayState.KRVideoPlayStateFaild,
                            mapOf("error" to "file not found")
                        )
                        return
                    }
                }
            }
            // Listeners are attached before prepareAsync, so the prepared callback cannot be
            // missed.
            mp.setOnPreparedListener { onPrepared(mp) }
            mp.setOnCompletionListener { onCompletion(it) }
            mp.setOnErrorListener { _, what, extra -> onError(mp, what, extra) }
            mp.setOnInfoListener { _, what, extra -> onInfo(mp, what, extra) }
            mp.setOnVideoSizeChangedListener { _, w, h -> onVideoSizeChanged(mp, w, h) }
            mp.prepareAsync()
        } catch (th: Throwable) {
            listener.videoPlayStateDidChangedWithState(
                KRVideoPlayState.KRVideoPlayStateFaild,
                mapOf("error" to (th.message ?: "prepare failed"))
            )
        }
    }

    private fun onPrepared(mp: MediaPlayer) {
        // Video size must be known before applyContentMode can build a transform. Play or Paused
        // is decided only after mute and any pending seek are applied.
        prepared = true
        videoWidth = mp.videoWidth
        videoHeight = mp.videoHeight
        applyContentMode()
        applyMute(mp)
        if (pendingSeekMs >= 0) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mp.seekTo(pendingSeekMs, MediaPlayer.SEEK_CLOSEST)
                } else {
                    @Suppress("DEPRECATION")
                    mp.seekTo(pendingSeekMs.toInt())
                }
            } catch (_: Throwable) {
            }
            pendingSeekMs = -1
        }
        if (playRequested) {
            startPlayback()
        } else {
            listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStatePaused, emptyMap())
        }
    }

    private fun onCompletion(mp: MediaPlayer) {
        listener.videoPlayStateDidChangedWithState(KRVideoPlayState.KRVideoPlayStatePlayEnd, emptyMap())
    }

    private fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        listener.videoPlayStateDidChangedWithState(
            KRVideoPlayState.KRVideoPlayStateFaild,
            mapOf("what" to what.toString(), "extra" to extra.toString())
        )
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true
    }

    private fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Only the rendering-start info fires the first-frame callback. Returning false leaves
        // every info event unhandled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            listener.videoFirstFrameDidDisplay()
        }
        return false
    }

    private fun onVideoSizeChanged(mp: MediaPlayer, w: Int, h: Int) {
        videoWidth = w
        videoHeight = h
        applyContentMode()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyContentMode()
    }

    private fun applyMute(mp: MediaPlayer) {
        try {
            val v = if (muted) 0f else 1f
            mp.setVolume(v, v)
        } catch (_: Throwable) {
        }
    }

    private fun applyRate(mp: MediaPlayer) {
        // At the default rate, playbackParams is only touched when the player runs at another speed.
        try {
            // Any rate other than 1, or a return to 1 after another speed, replaces PlaybackParams
            // with one holding just the new speed. Failures are swallowed.
            if (rate == 1f && mp.playbackParams.speed == 1f) return
            mp.playbackParams = PlaybackParams().setSpeed(rate)
        } catch (_: Throwable) {
        }
    }

    private fun applyContentMode() {
        val vw = videoWidth.toFloat()
        val vh = videoHeight.toFloat()
        val tw = width.toFloat()
        val th = height.toFloat()
        // A zero video size (before preparation) or zero view size (before layout) leaves the
        // current transform in place. The method runs again from onPrepared, onVideoSizeChanged,
        // onSizeChanged and onSurfaceTextureSizeChanged.
        if (vw == 0f || vh == 0f || tw == 0f || th == 0f) return

        // TextureView already stretches the frame to the view, so the matrix only corrects that
        // stretch. sx and sy are the per-axis stretch factors, and ratio = scale / s gives the
        // size relative to the stretched image.
        val sx = tw / vw
        val sy = th / vh
        val matrix = Matrix()
        when (contentMode) {
            KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFit,
            KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFill -> {
                val scale =
                    if (contentMode == KRVideoViewContentMode.KRVideoViewContentModeScaleAspectFit) {
                        min(sx, sy)
                    } else {
                        max(sx, sy)
                    }
                // Example: a 1000x500 view showing a 1920x1080 video gives sx≈0.521 and sy≈0.463.
                // Fit uses 0.463, so ratioX≈0.889, ratioY=1 and x shifts by ≈55.6, leaving a
                // centered 889x500 picture. Fill uses 0.521, so ratioY=1.125 and y shifts by
                // -31.25, cropping the top and bottom.
                val ratioX = scale / sx
                val ratioY = scale / sy
                matrix.setScale(ratioX, ratioY)
                matrix.postTranslate((tw * (1f - ratioX)) / 2f, (th * (1f - ratioY)) / 2f)
            }
            KRVideoViewContentMode.KRVideoViewContentModeScaleToFill -> {
                // The identity matrix keeps TextureView's own stretch to fill the view.
                matrix.reset()
            }
        }
        setTransform(matrix)
    }

    private val progressTicker = object : Runnable {
        override fun run() {
            val p = player
            // Reposts only while a prepared player exists and stop() hasn't run. While paused it
            // keeps polling every 250 ms but sends no update.
            if (p != null && prepared && !stopped) {
                try {
                    if (p.isPlaying) {
                        listener.playTimeDidChangedWithCurrentTime(p.currentPosition.toLong(), p.duration.toLong())
                    }
                } catch (_: Throwable) {
                }
                mainHandler.postDelayed(this, 250L)
            }
        }
    }

    // --- SurfaceTextureListener ---
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
        // The Surface wraps the texture as MediaPlayer output. Player creation waits for this
        // callback.
        surface = Surface(st)
        preparePlayer()
    }

    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, width: Int, height: Int) {
        applyContentMode()
    }

    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture. stop() has already
        // released the player and Surface, and the view won't play again.
        stop()
        return true
    }

    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {
        // no-op
    }
}
