/*
 * Shows the video files of one torrent task and starts playback of a chosen one. The task id and
 * name come from the page parameters in created. Each time the page appears, loadFileList asks the
 * native torrent module for the task's files, keeps only those VideoFileChecker accepts, and
 * stores them in the observable rows list. loadState then picks which of three body branches is
 * shown: loading text, an empty state with a retry button, or a scrolling list of file cards.
 * Tapping a card's play button asks the module for a stream URL by the file's original index and
 * opens the video player page with it.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.TorrentModule
import app.session.AppColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

/**
 * Page built on BasePager whose reactive state lives in rows and loadState; taskId and taskName
 * are plain fields, set once in created and read later by the header and the module callbacks.
 */
class TorrentFilesPage : BasePager() {
    private var taskId = ""
    private var taskName = ""
    /**
     * Video rows in display order; replaced after each load, and read by both the count text and
     * the card list.
     */
    private val rows by observableList<FileRow>()
    private var loadState by observable(0) // 0=loading 1=loaded 2=empty

    /**
     * One video entry; index is its position in the unfiltered list returned by listFiles, not its
     * position in rows, and it is the value passed to openStream.
     */
    private data class FileRow(
        val index: Int,
        val path: String,
        val size: Long,
        val progressBytes: Long,
    ) {
        // Text after the last slash, or empty when the path has no slash: "Show/ep1.mkv" gives
        // "ep1.mkv", while "movie.mp4" gives "".
        val fileName: String get() = path.substringAfterLast('/', "")
        // Text before the last slash, or the whole path when there is none: "a/b/c.mp4" gives
        // "a/b", while "movie.mp4" gives "movie.mp4", so a flat path shows its full name as the
        // card title.
        val directory: String get() = path.substringBeforeLast('/')
    }

    /**
     * Reads the route parameters once; a missing id or name leaves the empty string in place.
     */
    override fun created() {
        super.created()
        taskId = pagerData.params.optString("id", "")
        taskName = pagerData.params.optString("name", "")
    }

    /**
     * Reloads on every appearance, not just the first, so coming back from another page fetches
     * the list again and can pick up files that were not listed before.
     */
    override fun pageDidAppear() {
        super.pageDidAppear()
        loadFileList()
    }

    /**
     * Fetches the file list asynchronously. Indices are attached with withIndex before filtering,
     * so for a task holding [notes.txt, ep1.mp4] the single row keeps index 1. The state becomes 1
     * when at least one video passed the filter and 2 otherwise, including when the module returns
     * no files at all.
     */
    private fun loadFileList() {
        // Shows the loading branch again, which also happens when the retry button calls this
        // method.
        loadState = 0
        (pager.acquireModule("NativeTorrentModule") as TorrentModule).listFiles(taskId) { files ->
            val videos = files.withIndex()
                .filter { (_, item) -> VideoFileChecker.isVideoPath(item.path) }
                .map { (index, item) ->
                    FileRow(
                        index = index,
                        path = item.path,
                        size = item.size,
                        progressBytes = item.progressBytes,
                    )
                }
            // The rows are updated before the state switch, so the loaded branch already sees the
            // final list when it becomes visible.
            rows.diffUpdate(videos)
            loadState = if (videos.isNotEmpty()) 1 else 2
        }
    }

    override fun body(): ViewBuilder {
        // Captured because inside attr blocks this is the attribute receiver, not the page; ctx
        // reaches pagerData from there.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(AppColors.PAGE_BG)
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(AppColors.CARD)
                        flexDirectionRow()
                        alignItemsCenter()
                    }
                    // Back button; closes this page through the router module.
                    Button {
                        attr {
                            size(52f, 52f)
                            allCenter()
                            titleAttr {
                                text("‹")
                                fontSize(28f)
                                color(AppColors.TEXT_PRIMARY)
                            }
                        }
                        event {
                            click {
                                (pager.acquireModule("KRRouterModule") as RouterModule).closePage()
                            }
                        }
                    }
                    View {
                        attr { flex(1f) }
                        Text {
                            attr {
                                fontSize(17f)
                                fontWeightBold()
                                color(AppColors.TEXT_PRIMARY)
                                text("文件目录")
                            }
                        }
                        Text {
                            attr {
                                marginTop(2f)
                                fontSize(11f)
                                color(AppColors.TEXT_MUTED)
                                // An empty task name from the parameters shows a fixed fallback
                                // label instead.
                                text(taskName.ifEmpty { "磁力任务" })
                            }
                        }
                    }
                }

                // The three vif branches test different loadState values, and only 0, 1 and 2 are
                // ever assigned, so exactly one branch is shown at a time.
                vif({ loadState == 0 }) {
                    View {
                        attr {
                            flex(1f)
                            allCenter()
                        }
                        Text {
                            attr {
                                fontSize(13f)
                                color(AppColors.TEXT_MUTED)
                                text("正在读取文件列表…")
                            }
                        }
                    }
                }

                // Empty state, also reached when the module returns files but none of them pass
                // the video check.
                vif({ loadState == 2 }) {
                    View {
                        attr {
                            flex(1f)
                            allCenter()
                        }
                        View {
                            attr {
                                size(64f, 64f)
                                borderRadius(18f)
                                backgroundColor(AppColors.CARD_SOFT)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(26f)
                                    color(AppColors.TEXT_MUTED)
                                    text("▷")
                                }
                            }
                        }
                        Text {
                            attr {
                                marginTop(14f)
                                fontSize(14f)
                                fontWeightBold()
                                color(AppColors.TEXT_PRIMARY)
                                text("未找到视频")
                            }
                        }
                        Text {
                            attr {
                                marginTop(6f)
                                fontSize(12f)
                                color(AppColors.TEXT_MUTED)
                                text("该任务中没有可播放的视频文件，可能仍在解析中")
                            }
                        }
                        Button {
                            attr {
                                marginTop(18f)
                                height(40f)
                                padding(left = 20f, right = 20f)
                                borderRadius(20f)
                                backgroundColor(AppColors.PRIMARY)
                                titleAttr {
                                    text("刷新重试")
                                    fontSize(14f)
                                    color(AppColors.CARD)
                                    fontWeightBold()
                                }
                            }
                            event {
                                click {
                                    // Retries the whole load, which first switches back to the
                                    // loading branch.
                                    loadFileList()
                                }
                            }
                        }
                    }
                }

                vif({ loadState == 1 }) {
                    Text {
                        attr {
                            margin(top = 14f, left = 16f, right = 16f)
                            fontSize(12f)
                            color(AppColors.TEXT_MUTED)
                            // Reads rows.size, so the count follows the latest update of the list.
                            text("共 ${rows.size} 个视频文件，选择要播放的视频")
                        }
                    }
                    // Scrolling list with one card per row, rebuilt by vforIndex as rows changes.
                    Scroller {
                        attr {
                            flex(1f)
                        }
                        vforIndex({ rows }) { item, _, _ ->
                            Row {
                                attr {
                                    margin(16f)
                                    // Overrides the top margin set by margin(16f), so cards keep
                                    // 16 on the sides and bottom and stack with a 16 gap between
                                    // them.
                                    marginTop(0f)
                                    padding(14f)
                                    borderRadius(16f)
                                    backgroundColor(AppColors.CARD)
                                    boxShadow(AppColors.CARD_SHADOW)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                View {
                                    attr {
                                        size(44f, 44f)
                                        borderRadius(12f)
                                        backgroundLinearGradient(
                                            Direction.TO_BOTTOM_RIGHT,
                                            ColorStop(Color(0xFF7A4DFF), 0f),
                                            ColorStop(Color(0xFFB79CFF), 1f),
                                        )
                                        allCenter()
                                    }
                                    Text {
                                        attr {
                                            fontSize(15f)
                                            color(AppColors.CARD)
                                            text("▶")
                                        }
                                    }
                                }
                                View {
                                    attr {
                                        flex(1f)
                                        marginLeft(12f)
                                    }
                                    Text {
                                        attr {
                                            fontSize(14f)
                                            fontWeightBold()
                                            color(AppColors.TEXT_PRIMARY)
                                            // The title is the directory part of the path; an
                                            // empty directory, as in "/ep1.mkv", shows a fallback
                                            // label.
                                            val directory = item.directory
                                            text(directory.ifEmpty { "未命名文件" })
                                        }
                                    }
                                    Text {
                                        attr {
                                            marginTop(4f)
                                            fontSize(11f)
                                            color(AppColors.TEXT_MUTED)
                                            // Subtitle is the file name with the size, or the size
                                            // alone when the path has no slash, since the title
                                            // then already holds the full name.
                                            text(
                                                if (item.fileName.isEmpty()) {
                                                    formatFileSize(item.size)
                                                } else {
                                                    "${item.fileName} · ${formatFileSize(item.size)}"
                                                },
                                            )
                                        }
                                    }
                                }
                                // Play button; each card captures its own item, so a click streams
                                // that row's file.
                                Button {
                                    attr {
                                        marginLeft(10f)
                                        padding(6f, 12f, 6f, 12f)
                                        borderRadius(8f)
                                        backgroundColor(Color(0xFFEAF7EE))
                                        titleAttr {
                                            text("播放")
                                            fontSize(12f)
                                            color(Color(0xFF3BA776))
                                            fontWeightBold()
                                        }
                                    }
                                    event {
                                        click {
                                            createPlaybackSession(item)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Popup layer for this page, attached as the last child of the root view after all
                // the state branches.
                buildPopup(this@TorrentFilesPage)
            }
        }
    }

    /**
     * Asks the torrent module to open a stream for the row's original index. An empty URL counts
     * as failure and posts the module's error text, or a fallback message when that text is empty.
     * Otherwise the URL and a title go to the video player page as JSON parameters.
     */
    private fun createPlaybackSession(item: FileRow) {
        val index = item.index
        (pager.acquireModule("NativeTorrentModule") as TorrentModule).openStream(taskId, index) { streamUrl, error ->
            if (streamUrl.isEmpty()) {
                postEvent(error.ifEmpty { "创建播放流失败" })
                return@openStream
            }
            val param = JSONObject().apply {
                put("url", streamUrl)
                // The directory serves as the title, falling back to the task name when it is
                // empty.
                put("title", item.directory.ifEmpty { taskName })
            }
            (pager.acquireModule("KRRouterModule") as RouterModule).openPage("videoPlayer", param)
        }
    }

    /**
     * Formats a byte count with base-1024 units and one decimal: 1536 gives "1.5KB", 1048576 gives
     * "1.0MB", and 500 gives "500.0B" because the rounded value is a Double.
     */
    private fun formatFileSize(bytes: Long): String {
        // Zero and negative counts both print as 0B.
        if (bytes <= 0) return "0B"
        val unit = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var index = 0
        // Stops at TB, so larger amounts stay in TB with a value of 1024 or more.
        while (value >= 1024 && index < unit.lastIndex) {
            value /= 1024
            index++
        }
        // Rounding happens after the loop, so 1048525 bytes, about 1023.95 KB, prints as
        // "1024.0KB" instead of moving up to MB.
        val rounded = (value * 10).roundToInt() / 10.0
        return "$rounded${unit[index]}"
    }

    companion object
}
