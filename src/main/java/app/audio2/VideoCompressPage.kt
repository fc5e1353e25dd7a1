/*
 * Lets the user pick a video through the native FFmpeg module, choose one of three target
 * resolutions, run a compression and open a result page when it finishes. The observable fields
 * hold the picked path and name, the chosen tier, a busy flag and a percent, and the views rebuild
 * from them. Button taps call into the module, and its answers arrive later through
 * `onFfmpegEvent`, which updates that state. The listener must be registered in `created()` before
 * any pick or compress call, or those events would not reach the page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.FFmpegModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * Page whose layout reacts to the observable fields below; the native module is the only source of
 * pick and compression results.
 */
class VideoCompressPage : BasePager() {

  /**
   * Index into `resolutions` and the two lists beside it. It starts at 1, so 720 is preselected,
   * and only taps on the option cards change it, always to 0, 1 or 2.
   */
  private var selectedIndex by observable(1)
  /**
   * An empty path means no video is picked yet; the picker text, button label and the lower two
   * sections all test this.
   */
  private var videoPath by observable("")
  private var videoName by observable("")
  /**
   * Busy flag that blocks a second start. `startCompress` sets it, and `onDone`, `onError` or
   * `onPickCancel` clear it.
   */
  private var processing by observable(false)
  private var progress by observable(0)

  /**
   * The three lists are parallel: the option loop walks `resolutions.indices` and reads the other
   * two at the same index, so they must keep equal lengths.
   */
  private val resolutions = listOf(480, 720, 1080)
  private val resolutionLabels = listOf("480P", "720P", "1080P")
  private val resolutionDescriptions = listOf(
    "省空间，画质一般",
    "平衡体积与画质",
    "高清，体积稍大",
  )

  /**
   * Fetched on first use. The `as` cast throws if the module registered under that name is not an
   * `FFmpegModule`.
   */
  private val ffmpegModule: FFmpegModule by lazy {
    pager.acquireModule("NativeFFmpegModule") as FFmpegModule
  }

  override fun created() {
    super.created()
    // Every native event for this page enters through this one callback.
    ffmpegModule.setListener(::onFfmpegEvent)
  }

  override fun body(): ViewBuilder {
    // Kept because `this` inside the builder lambdas refers to the view being built, not the page.
    val ctx = this
    return {
      View {
        attr {
          flex(1f)
          backgroundColor(ThemeColors.pageBackground())
          paddingTop(ctx.pagerData.statusBarHeight)
        }
        buildHeader()
        buildScroller()
        buildPopup(ctx)
      }
    }
  }

  private fun DivView.buildHeader() {
    Row {
      attr {
        height(52f)
        backgroundColor(ThemeColors.accent())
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
            color(ThemeColors.textColor())
          }
        }
        event {
          // The safe cast means nothing happens if the pager is not a `BasePager`.
          click { (pager as? BasePager)?.closePage() }
        }
      }
      Text {
        attr {
          fontSize(17f)
          fontWeightBold()
          color(ThemeColors.textColor())
          text("视频压缩")
        }
      }
    }
  }

  private fun DivView.buildScroller() {
    Scroller {
      attr {
        flex(1f)
      }
      View {
        attr { height(16f) }
      }
      View {
        attr {
          margin(16f)
          marginTop(0f)
          padding(16f)
          borderRadius(16f)
          backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(Color(0xFF2A3140L), 0f),
            ColorStop(Color(0xFF3C465AL), 1f),
          )
          boxShadow(ThemeColors.cardShadow())
        }
        Text {
          attr {
            fontSize(16f)
            color(ThemeColors.accent())
            fontWeightBold()
            text("降低视频分辨率与码率")
          }
        }
        Text {
          attr {
            marginTop(8f)
            fontSize(12f)
            lineHeight(18f)
            color(Color(0xFFB0BEC5L))
            text("缩小文件体积，便于分享与存储。压缩后画质会有所损失，请根据需求选择档位。")
          }
        }
      }
      buildPickerSection()
      // `hasVideoPath` and `hasPickedVideo` run the same check, so the options and the start
      // button appear together once a video is picked.
      vif({ hasVideoPath() }) {
        buildCompressOptions()
      }
      vif({ hasPickedVideo() }) {
        buildPickedActions()
      }
      View {
        attr { height(16f) }
      }
    }
  }

  private fun ViewContainer<*, *>.buildPickerSection() {
    View {
      attr {
        margin(16f)
        marginTop(0f)
        padding(24f)
        borderRadius(16f)
        backgroundColor(ThemeColors.accent())
        boxShadow(ThemeColors.cardShadow())
        allCenter()
      }
      // This text and the one below have opposite conditions, so exactly one of them shows.
      vif({ videoPath.isEmpty() }) {
        Text {
          attr {
            fontSize(15f)
            color(ThemeColors.textSecondary())
            text("点击下方按钮选择视频")
          }
        }
      }
      vif({ videoPath.isNotEmpty() }) {
        Text {
          attr {
            fontSize(15f)
            color(ThemeColors.textColor())
            text(videoName)
          }
        }
      }
      Button {
        attr {
          marginTop(16f)
          padding(10f, 32f, 10f, 32f)
          borderRadius(20f)
          backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(ThemeColors.gradientStart(), 0f),
            ColorStop(ThemeColors.gradientEnd(), 1f),
          )
          titleAttr {
            text(if (videoPath.isEmpty()) "选择视频" else "重新选择")
            fontSize(14f)
            color(ThemeColors.accent())
          }
        }
        event {
          // Only starts the picker; the chosen file comes back later as an `onPicked` event.
          click { ffmpegModule.pickVideo() }
        }
      }
    }
  }

  private fun hasVideoPath(): Boolean = videoPath.isNotEmpty()

  private fun ViewContainer<*, *>.buildCompressOptions() {
    View {
      attr {
        margin(16f)
        marginTop(0f)
        padding(24f)
        borderRadius(16f)
        backgroundColor(ThemeColors.accent())
        boxShadow(ThemeColors.cardShadow())
      }
      Text {
        attr {
          fontSize(15f)
          fontWeightBold()
          color(ThemeColors.textColor())
          text("选择压缩档位")
        }
      }
      // One card per tier. Each card compares `selectedIndex` to its own index, so tapping 1080P
      // sets it to 2 and only the third card takes the active gradient and accent text.
      resolutions.indices.forEach { index ->
        View {
          attr {
            marginTop(12f)
            padding(16f)
            borderRadius(12f)
            backgroundLinearGradient(
              Direction.TO_BOTTOM_RIGHT,
              ColorStop(if (selectedIndex == index) ThemeColors.gradientStart() else ThemeColors.gradientIdle(), 0f),
              ColorStop(if (selectedIndex == index) ThemeColors.gradientEnd() else ThemeColors.gradientIdle(), 1f),
            )
          }
          Row {
            attr {
              flexDirectionRow()
              alignItemsCenter()
            }
            Text {
              attr {
                fontSize(16f)
                fontWeightBold()
                color(if (selectedIndex == index) ThemeColors.accent() else ThemeColors.textColor())
                text(resolutionLabels[index])
              }
            }
            Text {
              attr {
                marginLeft(12f)
                fontSize(13f)
                color(if (selectedIndex == index) ThemeColors.accent() else ThemeColors.textSecondary())
                text(resolutionDescriptions[index])
              }
            }
          }
          event {
            click { selectedIndex = index }
          }
        }
      }
    }
  }

  private fun hasPickedVideo(): Boolean = videoPath.isNotEmpty()

  private fun ViewContainer<*, *>.buildPickedActions() {
    View {
      attr {
        margin(16f)
        marginTop(0f)
      }
      Button {
        attr {
          height(50f)
          flex(1f)
          borderRadius(25f)
          backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(ThemeColors.compressGradientStart(), 0f),
            ColorStop(ThemeColors.gradientEnd(), 1f),
          )
          titleAttr {
            // While busy the label shows the live percent; a progress of 42 gives a label ending
            // in "42%".
            text(if (processing) "压缩中 $progress%" else "开始压缩")
            fontSize(16f)
            color(ThemeColors.accent())
            fontWeightBold()
          }
        }
        event {
          click {
            // Taps during a running job are ignored.
            if (!processing) {
              startCompress()
            }
          }
        }
      }
    }
  }

  /**
   * `processing` is set before the module call so a quick second tap is refused. `progress` is
   * reset so the last run's percent is not shown. Index 1 sends 720 to the module.
   */
  private fun startCompress() {
    processing = true
    progress = 0
    showLoading("正在压缩…")
    ffmpegModule.compressVideo(videoPath, resolutions[selectedIndex])
    // Uses the same "videoCompress" key that `onFfmpegEvent` passes to `dispatchTaskEvent`.
    openTaskProcessing("videoCompress", "视频压缩")
  }

  // Callback from the native FFmpeg module for picking and compression events.
  private fun onFfmpegEvent(
    event: String,
    percent: Int,
    resultPath: String,
    displayName: String,
    size: Long,
    kind: String,
  ) {
    // Every event is forwarded under the task key before this page reacts to it, including event
    // names that the `when` below ignores.
    dispatchTaskEvent(
      "videoCompress",
      event,
      percent,
      resultPath,
      displayName,
      size,
      kind,
    )
    when (event) {
      "onPickCancel" -> processing = false
      "onPicked" -> {
        // For `onPicked`, `resultPath` and `displayName` carry the source video rather than a
        // compressed result.
        videoPath = resultPath
        videoName = displayName
      }
      "onProgress" -> {
        // Both the loading text and the button label show percent.
        progress = percent
        setLoadingText("压缩中 $percent%")
      }
      "onDone" -> {
        processing = false
        hideLoading()
        // Payload for the "toolResult" page, which holds the output file's name, path, size and
        // kind taken from the `onDone` event.
        val data = JSONObject().apply {
          put("funcTitle", "视频压缩")
          put("name", displayName)
          put("path", resultPath)
          put("size", size)
          put("kind", kind)
        }
        pager.acquireModule<RouterModule>("KRRouterModule")
          .openPage("toolResult", data)
      }
      "onError" -> {
        processing = false
        hideLoading()
        // On errors `displayName` carries the message, and a fixed fallback text is shown when it
        // is empty.
        postEvent(displayName.ifEmpty { "处理失败" })
      }
    }
  }
}
