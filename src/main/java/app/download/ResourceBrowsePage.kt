/*
 * Shows locally stored resources from the cache database as a full-screen vertical pager. On
 * creation the query results are filtered and wrapped into BrowseItem entries, with an ad slot
 * after every fifth resource, then published into the observable items list, after which loadState
 * becomes 1. The Scroller renders one page-sized View per item, and its scrollEnd handler turns
 * the scroll offset into currentIndex. currentIndex decides which page mounts a Video and what the
 * counter and bottom info bar show. The shared playing flag drives the tap layer, the pause icon
 * and the Video play control.
 */
package app.download

import app.ad.BasePager
import app.ad.NativeVideoAd
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.audio2.formatFileSize
import app.media2.CacheDbModule
import app.media2.ResourceRecord
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Video
import com.tencent.kuikly.core.views.VideoPlayControl
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row
import kotlin.math.roundToInt

/**
 * 资源浏览页：上下滑动逐条浏览本地库中的视频 / 图片 / 音频。
 *
 * - 页面级 [Scroller] + 分页（pagingEnable），scrollEnd 时按偏移量算出当前条目。
 * - 每条是一个全屏 View；视频 / 音频只在当前页挂 [Video]，其余页显示占位。
 * - 每 5 条资源插入一个广告页。
 */
class ResourceBrowsePage : BasePager() {

    /**
     * 浏览条目：真实资源或「广告占位」。
     */
    data class BrowseItem(
        val resource: ResourceRecord? = null,
        val isAd: Boolean = false,
        /** 在 items 中的位置（即所在页的索引），与 currentIndex 比较决定是否挂播放器 */
        val position: Int = 0,
    )

    /**
     * Replaced as a whole after each query result arrives; every element's position equals its
     * index here, because created() assigns position from the list size just before appending.
     */
    internal val items: ObservableList<BrowseItem> by observableList()
    /** 当前页索引，由 Scroller 的 scrollEnd 更新；仅当前页挂播放器 */
    internal var currentIndex by observable(0)
    /** 本地加载状态：加载完成才显示空提示 */
    private var loadState by observable(0) // 0 idle, 1 loaded

    /** 播放状态（true 为播放，false 为暂停） */
    private var playing by observable(true)

    /** 广告是否已加载 */
    internal var adLoaded by observable(false)
    /**
     * Starting ad height, kept until a receive handler reports a positive height; this one value
     * and adLoaded are shared by every ad page, so the latest ad event sizes and shows or hides
     * all ad slots at once.
     */
    private var adHeight by observable(180f)

    /** 上下滑切换引导；用户开始拖动后消失 */
    private var showGuide by observable(true)

    /**
     * Read fresh from pagerData on each access; it sizes every page and also converts scroll
     * offsets to page indexes, so the two stay consistent only while each page is exactly this
     * tall.
     */
    private val pageHeight: Float get() = pagerData.pageViewHeight
    private val pageWidth: Float get() = pagerData.pageViewWidth

    /**
     * Starts the asynchronous resource query; the page renders with an empty list until the
     * callback fills items.
     */
    override fun created() {
        super.created()
        // Disabled as soon as the page is created, matching what pageDidAppear does on each later
        // return to the foreground.
        bridgeModule.setEnabled(false)
        val dbModule = acquireModule<CacheDbModule>("NativeSQLiteModule")
        // The records arrive in a callback; the list is built inside a zero-delay pager timeout,
        // so the page update runs as a separate scheduled step and not directly inside the
        // database callback.
        dbModule.queryResources(taskType = "", resourceType = "") { records ->
            setPagerTimeout(time = 0) {
                // Built off to the side and swapped in at once, so observers never see a
                // half-filled list.
                val list = mutableListOf<BrowseItem>()
                // Counts only accepted resources, so skipped records and inserted ads do not shift
                // the ad cadence; with 12 usable records the ads follow the 5th and 10th resource,
                // giving 14 items with ads at positions 5 and 11.
                var n = 0
                for (r in records) {
                    if (r.localPath.isEmpty()) continue // 跳过没有本地文件的记录
                    if (r.resourceType == "compound") continue // 复合资源不参与浏览
                    // list.size before the append is exactly the index this item will occupy.
                    list += BrowseItem(resource = r, position = list.size)
                    n++
                    // 每 5 个资源插一个广告位
                    if (n % 5 == 0) list += BrowseItem(isAd = true, position = list.size)
                }
                // Clearing first drops anything a previous callback may have added, so a repeated
                // callback cannot produce duplicates.
                items.clear()
                items.addAll(list)
                // Set only after items is filled, so the empty-state check never runs against the
                // list before it is replaced.
                loadState = 1
            }
            Unit
        }
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Disables the bridge again each time this page returns to the foreground.
        bridgeModule.setEnabled(false)
    }

    /**
     * Re-enables the bridge whenever this page leaves the screen, pairing with the disabling done
     * in created and pageDidAppear.
     */
    override fun pageDidDisappear() {
        super.pageDidDisappear()
        bridgeModule.setEnabled(true)
    }

    /**
     * ctx captures the page so the nested builder lambdas read page state rather than the views
     * they are building.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color.BLACK)
                }

                // 空态（仅加载完成且没有可浏览的资源时显示）
                vif({ ctx.loadState == 1 && ctx.items.isEmpty() }) {
                    // Full-screen overlay centred over the black background, shown only after
                    // loading finished with nothing browsable.
                    View {
                        attr {
                            absolutePositionAllZero()
                            allCenter()
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                color(Color(0x99FFFFFFL))
                                text("暂无可浏览的资源")
                            }
                        }
                    }
                }

                // 竖向分页滑动列表（上滑切条）
                Scroller {
                    attr {
                        flex(1f)
                        // Paging snaps each scroll to a page boundary, which is what lets
                        // scrollEnd recover the page by dividing the offset by the page height.
                        pagingEnable(true)
                        showScrollerIndicator(false)
                    }
                    // The index arguments are ignored; each page compares its stored item.position
                    // with currentIndex instead.
                    vforIndex({ ctx.items }) { item, _, _ ->
                        // 每项 = 一页（宽高撑满页面）
                        View {
                            attr {
                                width(ctx.pageWidth)
                                height(ctx.pageHeight)
                            }
                            // The ad/resource branch and the resource-type branch below are fixed
                            // when the page is built; only the vif blocks inside react to later
                            // state changes.
                            if (item.isAd) {
                                // 广告页：未加载完时显示「广告加载中…」，原生广告加载后撑开高度
                                View {
                                    attr {
                                        absolutePositionAllZero()
                                        allCenter()
                                    }
                                    vif({ !ctx.adLoaded }) {
                                        Text {
                                            attr {
                                                fontSize(13f)
                                                color(Color(0x66FFFFFF))
                                                text("广告加载中…")
                                            }
                                        }
                                    }
                                    NativeVideoAd {
                                        attr {
                                            width(ctx.pageWidth)
                                            // Zero height until an ad arrives keeps the native
                                            // view collapsed while the loading text is visible.
                                            height(if (ctx.adLoaded) ctx.adHeight else 0f)
                                        }
                                        event {
                                            // A non-positive reported height keeps the previous
                                            // adHeight, e.g. h = 0 leaves 180, but the ad is still
                                            // marked loaded.
                                            setAdReceiveHandler { h ->
                                                if (h > 0f) ctx.adHeight = h
                                                ctx.adLoaded = true
                                            }
                                            // An error clears the shared flag, collapsing every ad
                                            // view and bringing back the loading text on all ad
                                            // pages.
                                            setAdErrorHandler { _, _ -> ctx.adLoaded = false }
                                        }
                                    }
                                }

                            } else {
                                // Non-ad items are only ever created in created() with a resource,
                                // so this value is present for every page reaching this branch.
                                val r = item.resource!!
                                // Image pages never mount a player and look the same whether or
                                // not they are the current page.
                                if (r.resourceType == "image") {
                                    // 图片：直接用 Image 展示
                                    Image {
                                        attr {
                                            width(ctx.pageWidth)
                                            height(ctx.pageHeight)
                                            resizeContain()
                                            src(ImageUri.file(r.localPath).toUrl(""))
                                        }
                                    }
                                } else {
                                    // 非当前页：只显示占位（图标 + 名称），不挂播放器
                                    vif({ ctx.currentIndex != item.position }) {
                                        View {
                                            attr {
                                                absolutePositionAllZero()
                                                allCenter()
                                            }
                                            // Audio gets the audio icon; any other non-image type,
                                            // video included, gets the play triangle.
                                            if (r.resourceType == "audio") {
                                                Image {
                                                    attr {
                                                        size(64f, 64f)
                                                        opacity(0.6f)
                                                        src(ImageUri.commonAssets("tool_audio.png").toUrl(""))
                                                    }
                                                }
                                            } else {
                                                Text {
                                                    attr {
                                                        fontSize(30f)
                                                        text("▶")
                                                        color(Color(0x66FFFFFF))
                                                    }
                                                }
                                            }
                                            Text {
                                                attr {
                                                    marginTop(14f)
                                                    marginLeft(24f)
                                                    marginRight(24f)
                                                    fontSize(13f)
                                                    color(Color(0x99FFFFFFL))
                                                    textAlignCenter()
                                                    lines(2)
                                                    textOverFlowTail()
                                                    // Falls back to the file name when the display name
                                                    // is empty.
                                                    text(r.displayName.ifEmpty { r.fileName })
                                                }
                                            }
                                        }
                                    }
                                    // 当前页：视频 / 音频都由 Video 播放
                                    vif({ ctx.currentIndex == item.position }) {
                                        // Mounted only on the current page, so scrolling away
                                        // removes the player; the two vif conditions are exact
                                        // opposites, so each page shows either the placeholder or
                                        // the player.
                                        Video {
                                            attr {
                                                absolutePositionAllZero()
                                                src(r.localPath)
                                                resizeModeToContain()
                                                // Follows the shared playing flag, so a tap or a
                                                // page change reaches whichever Video is currently
                                                // mounted.
                                                playControl(if (ctx.playing) VideoPlayControl.PLAY else VideoPlayControl.PAUSE)
                                            }
                                        }
                                        // Audio has no picture of its own, so a larger audio icon
                                        // is laid over the player surface.
                                        if (r.resourceType == "audio") {
                                            View {
                                                attr {
                                                    absolutePositionAllZero()
                                                    allCenter()
                                                }
                                                Image {
                                                    attr {
                                                        size(96f, 96f)
                                                        src(ImageUri.commonAssets("tool_audio.png").toUrl(""))
                                                    }
                                                }
                                            }
                                        }
                                        // 全屏点击层：切换播放 / 暂停
                                        View {
                                            // Declared after the Video and audio icon so it sits
                                            // above them and receives the taps.
                                            attr {
                                                absolutePositionAllZero()
                                            }
                                            event {
                                                click { ctx.togglePlaying() }
                                            }
                                        }
                                        // 暂停时显示播放图标
                                        vif({ !ctx.playing }) {
                                            // Declared after the tap layer, so while paused this
                                            // icon sits above it.
                                            View {
                                                attr {
                                                    absolutePositionAllZero()
                                                    allCenter()
                                                }
                                                Text {
                                                    attr {
                                                        fontSize(40f)
                                                        color(Color(0xCCFFFFFFL))
                                                        text("▶")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    event {
                        // 首次拖动即收起引导
                        dragBegin { ctx.showGuide = false }

                        // 滚动结束时按偏移量 / 页高取整得到当前页
                        scrollEnd { p ->
                            if (ctx.items.isNotEmpty()) {
                                // Rounds to the nearest page and clamps to the last item, e.g.
                                // offsetY 1530 with pageHeight 800 gives 1.9125, so index 2; the
                                // isNotEmpty guard matters because coerceIn(0, -1) would throw on
                                // an empty list.
                                val index = (p.offsetY / ctx.pageHeight).roundToInt()
                                    .coerceIn(0, ctx.items.size - 1)
                                // Only a real page change resets playing to true, so the newly
                                // mounted page starts playing even if the previous one was paused,
                                // while settling back on the same page keeps the pause.
                                if (index != ctx.currentIndex) {
                                    ctx.currentIndex = index
                                    ctx.playing = true
                                }
                            }
                        }
                    }
                }

                // 交互引导：上下滑切换资源（仅多条时显示，用户开始拖动后消失）
                vif({ ctx.showGuide && ctx.items.size > 1 }) {
                    // Pinned 120 above the bottom and centred horizontally, above the bottom info
                    // bar.
                    View {
                        attr {
                            positionAbsolute()
                            absolutePosition(left = 0f, bottom = 120f, right = 0f)
                            alignItemsCenter()
                        }
                        Row {
                            attr {
                                flexDirectionRow()
                                alignItemsCenter()
                                padding(top = 10f, right = 18f, bottom = 10f, left = 18f)
                                borderRadius(22f)
                                backgroundColor(Color(0x80000000L))
                            }
                            Text {
                                attr {
                                    fontSize(18f)
                                    color(Color.WHITE)
                                    text("⇅")
                                }
                            }
                            Text {
                                attr {
                                    marginLeft(8f)
                                    fontSize(13f)
                                    color(Color.WHITE)
                                    text("上滑 / 下滑切换资源")
                                }
                            }
                        }
                    }
                }

                // 浮层：返回 + 标题 + 计数
                Row {
                    attr {
                        positionAbsolute()
                        absolutePosition(top = 0f, left = 0f, right = 0f)
                        // Padding by the status bar height keeps the 52-high bar content below the
                        // status bar while the background area reaches the top edge.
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
                            // Closes this page through the router module.
                            click { pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage() }
                        }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(16f)
                            fontWeightBold()
                            color(Color.WHITE)
                            text("资源浏览")
                        }
                    }
                    Text {
                        attr {
                            marginRight(16f)
                            fontSize(12f)
                            color(Color(0x99FFFFFFL))
                            // One-based and counts ad pages too, e.g. currentIndex 5 in a 14-item
                            // list shows 6/14 even when that page is an ad.
                            text(if (ctx.items.isEmpty()) "" else "${ctx.currentIndex + 1}/${ctx.items.size}")
                        }
                    }
                }

                // 底部信息条（广告页不展示）
                vif({ ctx.getCurrentResource() != null }) {
                    // Hidden on ad pages, and when no item exists at currentIndex, because
                    // getCurrentResource then returns null.
                    View {
                        attr {
                            positionAbsolute()
                            absolutePosition(left = 0f, bottom = 0f, right = 0f)
                            padding(16f)
                            paddingBottom(28f)
                        }
                        Text {
                            attr {
                                fontSize(15f)
                                fontWeightBold()
                                color(Color.WHITE)
                                lines(2)
                                textOverFlowTail()
                                // Non-null here only because this block is inside the vif that
                                // checked getCurrentResource() for null.
                                val res = ctx.getCurrentResource()!!
                                text(res.displayName.ifEmpty { res.fileName })
                            }
                        }
                        Text {
                            attr {
                                marginTop(6f)
                                fontSize(12f)
                                color(Color(0x99FFFFFFL))
                                val res = ctx.getCurrentResource()!!
                                // Types other than video, image and audio fall back to a generic
                                // label.
                                val kindLabel = when (res.resourceType) {
                                    "video" -> "视频"; "image" -> "图片"; "audio" -> "音频"; else -> "资源"
                                }
                                // The size text is produced by formatFileSize from the record's
                                // size.
                                text("$kindLabel · ${formatFileSize(res.size)}")
                            }
                        }
                    }
                }
            }
        }
    }

    /** 当前条目的资源；当前页是广告占位或越界时返 null */
    internal fun getCurrentResource(): ResourceRecord? {
        // getOrElse yields null instead of throwing when currentIndex is out of range, for example
        // while the list is still empty.
        val item = items.getOrElse(currentIndex) { null }
        return item?.resource
    }

    /**
     * Flipping the shared flag updates the Video play control and the pause icon together.
     */
    internal fun togglePlaying() {
        playing = !playing
    }

    companion object
}
