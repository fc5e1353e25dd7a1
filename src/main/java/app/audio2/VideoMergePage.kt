/*
 * Lets the user build an ordered list of videos, remove entries, and hand the list to a native
 * FFmpeg module that joins them into one file. The page registers a single listener on the module
 * in created(), and every callback is routed through onFfmpegEvent. That handler appends picked
 * files, updates progress, and clears the processing flag when a merge finishes or fails. The
 * reactive items, processing and progress fields are shared between this callback path and body(),
 * so text and button behaviour follow their changes. startMerge is reachable only from the merge
 * button, which appears once two or more items exist and ignores taps while processing is true.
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
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

class VideoMergePage : BasePager() {
    /**
     * Holds the items in the order they were added, which is also the order passed to mergeVideos.
     * Edits replace the whole list through diffUpdate, which refreshes the vforIndex rows.
     */
    private val items by observableList<MergeItem>()
    /**
     * Set to true by startMerge and cleared by onDone, onError or onPickCancel. While it is true,
     * the add, delete and merge taps do nothing.
     */
    private var processing by observable(false)
    /**
     * Holds the last percent reported by onProgress and feeds the merge button title while
     * processing. startMerge resets it to 0 for each merge.
     */
    private var progress by observable(0)

    /**
     * The module is acquired by name on first access, and that access happens in created() when
     * the listener is set.
     */
    private val ffmpegModule by lazy { pager.acquireModule<FFmpegModule>("NativeFFmpegModule") }


    override fun created() {
        super.created()
        // The listener is set once per page. Results of pickVideo and mergeVideos only come back
        // through it, so it must be registered before either button is used.
        ffmpegModule.setListener { event, percent, path, name, size, kind ->
            onFfmpegEvent(event, percent, path, name, size, kind)
        }

    }

    // Handles callbacks from the native FFmpeg module.
    private fun onFfmpegEvent(
        event: String, percent: Int, path: String, name: String, size: Long, kind: String
    ) {
        // Every event is forwarded here first with all its arguments, including event names that
        // none of the branches below handle. Such unmatched events stop after this call.
        dispatchTaskEvent("mergeVideo", event, percent, path, name, size, kind)
        when (event) {
            "onProgress" -> {
                // The loading text and the progress field both show the percentage.
                progress = percent
                setLoadingText("处理中 $percent%")
            }

            "onPickCancel" -> {
                // A cancelled pick only clears the flag and leaves the list as it was.
                processing = false
            }

            "onPicked" -> {
                // Appends the pick to the end, so videos are merged in the order they were chosen:
                // picking A and then B gives [A, B]. The new item takes its path, name and size
                // from the callback.
                items.diffUpdate(items + MergeItem(path, name, size))
            }

            "onDone" -> {
                // The flag is cleared and the loading view hidden before navigating, so the page
                // accepts taps again when the user comes back to it.
                processing = false
                hideLoading()
                // The result page receives the tool title plus the output name, path, size and
                // kind reported by the callback.
                val params = JSONObject()
                params.put("funcTitle", "视频合并")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                (pager.acquireModule<RouterModule>("KRRouterModule")).openPage(
                    "toolResult", params
                )
            }

            "onError" -> {
                processing = false
                hideLoading()
                // On this event the name argument carries the error message. An empty name falls
                // back to a generic failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
        }
    }

    private fun startMerge() {
        // The flag is set before the native call, so further taps on add, delete and merge are
        // ignored until a terminal event arrives.
        processing = true
        progress = 0
        showLoading("正在处理…")
        // Paths are passed in list order. map builds a new list, so the module receives a separate
        // list from items.
        ffmpegModule.mergeVideos(items.map { it.path })
        // Uses the same "mergeVideo" key that onFfmpegEvent passes to dispatchTaskEvent, together
        // with the item names in merge order.
        openTaskProcessing(
            "mergeVideo", "视频合并", items.map { it.name })
    }

    /**
     * Rounds to the nearest whole second, then splits the result into minutes and seconds. For
     * example, 125400 ms becomes 125 s and then "2 分 5 秒", while 59600 ms rounds to 60 s and gives
     * "1 分 0 秒". Values under a minute show seconds only.
     */
    fun formatDuration(ms: Long): String {
        val sec = (ms / 1000.0).roundToInt()
        val m = sec / 60
        val s = sec % 60
        return if (m > 0) "$m 分 $s 秒" else "$s 秒"
    }

    /**
     * The root column holds the header row, then the scrolling content, then the popup.
     */
    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.getBg())
                    paddingTop(pagerData.statusBarHeight)
                }

                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.getCard())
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
                                color(ThemeColors.getText())
                            }
                        }

                        event {
                            // The page closes only when pager casts to BasePager; otherwise the
                            // tap does nothing.
                            click {
                                (pager as? BasePager)?.closePage()
                            }
                        }
                    }

                    Text {
                        attr {
                            fontSize(17f)
                            fontWeightBold()
                            color(ThemeColors.getText())
                            text("视频合并")
                        }
                    }
                }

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
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f)
                            )
                            boxShadow(ThemeColors.getCardShadow())
                        }

                        Text {
                            attr {
                                fontSize(16f)
                                color(ThemeColors.getCard())
                                fontWeightBold()
                                text("多段视频按顺序拼接")
                            }
                        }

                        Text {
                            attr {
                                marginTop(8f)
                                fontSize(12f)
                                lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("至少添加 2 个视频，按列表顺序合并为单个 MP4（H264 + AAC）；各段分辨率不一致时统一缩放至首段尺寸。")
                            }
                        }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.getCard())
                            boxShadow(ThemeColors.getCardShadow())
                        }

                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(ThemeColors.getText())
                                // The count in the title re-renders whenever items changes.
                                text("待合并视频（${items.size}）")
                            }
                        }

                        // This placeholder shows only while the list is empty.
                        vif({ items.isEmpty() }) {
                            View {
                                attr {
                                    marginTop(16f)
                                    allCenter()
                                }

                                Text {
                                    attr {
                                        fontSize(13f)
                                        color(ThemeColors.getTextSecondary())
                                        text("点击下方按钮添加视频")
                                    }
                                }
                            }
                        }

                        // Builds one row per item in list order; the index arguments are unused.
                        vforIndex({ items }) { item, _, _ ->
                            Row {
                                attr {
                                    marginTop(12f)
                                    padding(12f)
                                    borderRadius(12f)
                                    backgroundColor(ThemeColors.getBgEnd())
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }

                                View {
                                    attr { flex(1f) }

                                    Text {
                                        attr {
                                            fontSize(14f)
                                            color(ThemeColors.getText())
                                            text(item.name)
                                        }
                                    }

                                    Text {
                                        attr {
                                            marginTop(4f)
                                            fontSize(11f)
                                            color(ThemeColors.getTextSecondary())
                                            // The duration comes from the item's durationMs and is
                                            // formatted with formatDuration.
                                            text("时长 ${formatDuration(item.durationMs)}")
                                        }
                                    }
                                }

                                Button {
                                    attr {
                                        marginLeft(8f)
                                        padding(6f, 14f, 6f, 14f)
                                        borderRadius(14f)
                                        backgroundColor(Color(0xFFFFECE8))
                                        titleAttr {
                                            text("删除")
                                            fontSize(12f)
                                            color(Color(0xFFE64545))
                                        }
                                    }

                                    event {
                                        click {
                                            // Deletion is ignored while processing, so the list
                                            // cannot change during a merge.
                                            if (!processing) {
                                                // Kotlin's list minus returns a new list without the
                                                // first element equal to item.
                                                items.diffUpdate(items - item)
                                            }
                                        }
                                    }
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
                                    ColorStop(ThemeColors.getAccent(), 0f),
                                    ColorStop(ThemeColors.getPrimaryDeep(), 1f)
                                )
                                titleAttr {
                                    text("添加视频")
                                    fontSize(14f)
                                    color(ThemeColors.getCard())
                                }
                            }

                            event {
                                click {
                                    // Picking is blocked while processing. The result arrives
                                    // later through the listener as onPicked or onPickCancel.
                                    if (!processing) {
                                        ffmpegModule.pickVideo()
                                    }
                                }
                            }
                        }
                    }

                    // The merge button appears only with two or more items, matching the minimum
                    // stated in the info card above.
                    vif({ items.size >= 2 }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                            }

                            Button {
                                attr {
                                    flex(1f)
                                    height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.getPrimary(), 0f),
                                        ColorStop(ThemeColors.getPrimaryDeep(), 1f)
                                    )
                                    titleAttr {
                                        // While processing, the title shows the live percent
                                        // instead of the start label.
                                        text(if (processing) "处理中 $progress%" else "开始合并")
                                        fontSize(16f)
                                        color(ThemeColors.getCard())
                                        fontWeightBold()
                                    }
                                }

                                event {
                                    click {
                                        if (!processing) {
                                            startMerge()
                                        }
                                    }
                                }
                            }
                        }
                    }

                    View {
                        attr { height(16f) }
                    }
                }
                // The popup builder is attached as the root view's last child, together with this
                // page.
                buildPopup(this@View, this@VideoMergePage)
            }
        }
    }
}
