/*
 * Lets the user pick a video and an SRT file through the native media module, burn the subtitles
 * into the video, and then open a result page. The single listener set in created() receives the
 * module's events and passes each one to dispatchTaskEvent under the "burnSubs" key. Pick events
 * fill the observable path and name fields, which update the selectors and reveal the start
 * button. startBurn() marks the page as processing and starts the job. Progress, error and done
 * events then update the loading text, clear the processing flag, or route to "toolResult".
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class BurnSubsPage : BasePager() {

  /**
   * An empty path means nothing is picked yet; the selectors and the start-button condition both
   * test for emptiness.
   */
  internal var videoPath by observable(ObservableThreadSafetyMode.NONE, "")
  internal var srtPath by observable(ObservableThreadSafetyMode.NONE, "")
  private var videoName by observable(ObservableThreadSafetyMode.NONE, "")
  var srtName by observable(ObservableThreadSafetyMode.NONE, "")
  /**
   * This is true from startBurn() until an onError or onDone event arrives. It switches the button
   * title and makes further clicks do nothing.
   */
  internal var processing by observable(ObservableThreadSafetyMode.NONE, false)

  /**
   * The module is acquired on first use, which is the setListener call in created().
   */
  private val mediaModule: NativeMediaModule by lazy { pager.acquireModule("NativeMediaModule") as NativeMediaModule }

  override fun created() {
    super.created()
    // Events are matched by string, so any other event is only forwarded and otherwise ignored.
    // onPickCancel leaves any earlier selection as it was.
    mediaModule.setListener { event, progress, path, name, size, extra ->
      dispatchTaskEvent("burnSubs", event, progress, path, name, size, extra)
      when (event) {
        "onProgress" -> setLoadingText("处理中 $progress%")
        "onPicked" -> { videoPath = path; videoName = name }
        "onSrtPicked" -> { srtPath = path; srtName = name }
        "onError" -> { processing = false; hideLoading(); postEvent(name.ifEmpty { "处理失败" }) }
        "onDone" -> {
          processing = false
          hideLoading()
          // Every field of the result payload comes from the event's arguments; the extra argument
          // is passed under the "kind" key.
          val p = JSONObject()
          p.put("funcTitle", "添加字幕")
          p.put("name", name)
          p.put("path", path)
          p.put("size", size)
          p.put("kind", extra)
          (pager.acquireModule("KRRouterModule") as RouterModule).openPage("toolResult", p)
        }
        "onPickCancel" -> {}
      }
    }
  }

  private fun startBurn() {
    // The flag is set before the native call, so the button is disabled at once; the outcome
    // arrives later through the listener.
    processing = true
    showLoading("正在处理…")
    mediaModule.burnSubtitle(videoPath, srtPath)
    openTaskProcessing("burnSubs", "添加字幕", listOf(videoName, srtName))
  }

  override fun body(): ViewBuilder {
    // Inside the builder lambdas `this` is the current view, so ctx keeps a reference to the page
    // for its fields and module.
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
              titleAttr { text("‹"); fontSize(28f); color(ThemeColors.titleText()) }
            }
            // closes whichever pager the button belongs to
            event { click { (pager as? BasePager)?.closePage() } }
          }
          Text { attr { fontSize(17f); fontWeightBold(); color(ThemeColors.titleText()); text("添加字幕") } }
        }
        Scroller {
          attr { flex(1f) }
          View { attr { height(16f) } }
          View {
            attr {
              margin(16f); marginTop(0f)
              padding(16f)
              borderRadius(16f)
              backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A3140), 0f),
                ColorStop(Color(0xFF3C465A), 1f),
              )
              boxShadow(ThemeColors.cardShadow())
            }
            Text {
              attr { fontSize(16f); color(ThemeColors.surface()); fontWeightBold(); text("SRT 字幕烧录进画面") }
            }
            Text {
              attr {
                marginTop(8f); fontSize(12f); lineHeight(18f)
                color(Color(0xFFB0BEC5))
                text("选择视频与 SRT 字幕文件，字幕直接嵌入画面（任何播放器都可见）；字幕样式为系统默认白字黑边。")
              }
            }
          }

          // Lambdas are passed instead of values, so the current name and picked state are read
          // when the selector renders.
          renderSelector(this, ctx, "视频", { ctx.videoName }, { ctx.videoPath.isNotEmpty() }, { ctx.mediaModule.pickVideo() })
          renderSelector(this, ctx, "SRT 字幕文件", { ctx.srtName }, { ctx.srtPath.isNotEmpty() }, { ctx.mediaModule.pickSubtitle() })
          // the start button only shows once both a video and a subtitle file are picked
          vif({ ctx.videoPath.isNotEmpty() && ctx.srtPath.isNotEmpty() }) {
              View {
                  attr {
                      margin(16f); marginTop(0f)
                  }
                  Button {
                      attr {
                          flex(1f)
                          height(50f)
                          borderRadius(25f)
                          backgroundLinearGradient(
                              Direction.TO_BOTTOM,
                              ColorStop(ThemeColors.primaryStart(), 0f),
                              ColorStop(ThemeColors.primaryEnd(), 1f),
                          )
                          titleAttr {
                              text(if (ctx.processing) "处理中…" else "开始烧录"); fontSize(16f)
                              color(ThemeColors.surface()); fontWeightBold()
                          }
                      }
                      event { click { if (!ctx.processing) ctx.startBurn() } }
                  }
              }
          }
          View { attr { height(16f) } }
        }
        // This call comes last in the root View, after the header and the scroller in child order.
        buildPopup(ctx)
      }
    }
  }

  companion object
}
