/*
 * Builds the toolbox screen for a MainPage as one scrolling column: a gradient summary card with
 * tool counts, a "my tools" card built from the page's saved selection, and a section of category
 * tabs. The tools come from VideoToolCatalog.filterTools using the page's miniAppRuntime and
 * ohosRuntime flags. They are grouped by category once, when buildToolScroller runs. Tab clicks
 * write MainPage.toolTabIndex, and vif conditions read it to pick the visible tab. The my-tools
 * card reads myToolIds and myToolRows, and each tool tile reads its point cost from toolPoints.
 * Clicking any tile passes the tool id to VideoToolCatalog.routeTool.
 */
package app.toolbox

import app.audio2.CatalogTool
import app.audio2.VideoToolCatalog
import app.download.MainPage
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.layout.Row

/**
 * Tab labels in display order. Index 0 is the all-tools tab, and index i + 1 shows
 * VideoToolCatalog.categories[i], so the order here must match the catalog's category order.
 */
private val CATEGORY_NAMES = listOf("全部工具", "视频类", "音频类", "图片类")

/**
 * Maps a tool id to its point cost from page.toolPoints. The id "extractAudio" reads the audio
 * field, and any id not listed here costs 0, so its tile shows no cost line.
 */
private fun getToolCountByKey(page: MainPage, key: String): Int = when (key) {
    "resize" -> page.toolPoints.resize
    "watermark" -> page.toolPoints.watermark
    "md5" -> page.toolPoints.md5
    "extractAudio" -> page.toolPoints.audio
    else -> 0
}

/**
 * 工具箱页：在滚动容器中渲染概览卡片、"我的工具箱"和按 Tab 切换的分类工具列表。
 */
fun ViewContainer<*, *>.buildToolScroller(ctx: MainPage) {
    // Builds a map from category key to the available tools matching that key, in catalog order.
    // listAvailableTools runs once per category. The map is captured when this function runs, so
    // both the summary chips and the tab bodies use that snapshot.
    val grouped = VideoToolCatalog.categories.associate { (key, _) ->
        key to listAvailableTools(ctx).filter { it.matchesCategory(key) }
    }

    Scroller {
        attr {
            flex(1f)
            backgroundColor(ThemeColors.pageBackground())
        }

        // ── Hero 大卡片 ──
        View {
            attr {
                margin(16f)
                padding(24f)
                borderRadius(20f)
                backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                    ColorStop(ThemeColors.gradientStart(), 0f),
                    ColorStop(ThemeColors.gradientEnd(), 1f))
                boxShadow(ThemeColors.cardShadow())
            }
            Text { attr { fontSize(24f); color(ThemeColors.white()); fontWeightBold(); text("工具箱") } }
            Text {
                attr {
                    marginTop(6f); fontSize(13f); color(Color(0xFFE6F4FF))
                    text("包括视频水印、MD5 修改、视频剪切、格式转换、局部打码、模糊背景补边等视频处理工具")
                }
            }
            Row {
                attr { marginTop(12f); flexDirectionRow() }
                // The total counts every available tool, whether or not it matches a category.
                val totalCount = listAvailableTools(ctx).size
                val chips = mutableListOf<Pair<String, Int>>("总计" to totalCount)
                // Adds one chip per catalog category after the total. Any key other than "video"
                // or "audio" gets the image label.
                VideoToolCatalog.categories.forEach { (key, _) ->
                    val label = when (key) {
                        "video" -> "视频"
                        "audio" -> "音频"
                        else -> "图片"
                    }
                    // A category with no matching tools gets a chip count of 0.
                    chips.add(label to (grouped[key]?.size ?: 0))
                }
                chips.forEachIndexed { _, (label, count) ->
                    View {
                        attr {
                            marginRight(8f); padding(4f, 10f, 4f, 10f)
                            borderRadius(12f); backgroundColor(Color(0x33FFFFFF))
                        }
                        Text { attr { fontSize(12f); color(ThemeColors.white()); text("$label $count") } }
                    }
                }
            }

            // ── 每日限免 ──
            vif({ ctx.ohosRuntime && ctx.toolPoints.hasCost && ctx.toolFreeDaily > 0 }) {
                View {
                    attr {
                        marginTop(10f); padding(4f, 10f, 4f, 10f)
                        borderRadius(12f); backgroundColor(Color(0x33FFFFFF))
                    }
                    Text { attr { fontSize(12f); color(ThemeColors.white()); text("每日限免 ${ctx.toolFreeDaily} 次") } }
                }
            }
        }

        // ── 我的工具箱 ──
        View {
            attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.white()); boxShadow(ThemeColors.cardShadow()) }

            Row {
                attr { flexDirectionRow(); alignItemsCenter() }
                Text { attr { fontSize(15f); color(ThemeColors.textPrimary()); fontWeightBold(); text("我的工具箱") } }
                View { attr { flex(1f) } }
                Text {
                    attr { fontSize(13f); color(ThemeColors.accentColor()); text("编辑") }
                    event {
                        click {
                            // Opens the "editMyTools" page through the router module with an empty
                            // JSON parameter object. That page is where the my-tools selection is
                            // changed.
                            ctx.getPager().acquireModule<RouterModule>("KRRouterModule")
                                .openPage("editMyTools", JSONObject())
                        }
                    }
                }
            }

            // 空态提示：当没有工具时显示
            vif({ isToolListEmpty(ctx) }) {
                Text {
                    attr { marginTop(10f); fontSize(12f); color(ThemeColors.textSecondary()); text("还没有常用工具，点击右上角「编辑」添加") }
                }
            }
            vif({ hasTools(ctx) }) {
                // The list draws page.myToolRows, while the condition above checks myToolIds
                // against the available tools.
                buildToolList(ctx)
            }
        }

        // ── 分类区 ──
        View {
            attr {
                margin(16f)
                marginTop(0f)
                padding(top = 16f)
                borderRadius(16f)
                backgroundColor(ThemeColors.white())
                boxShadow(ThemeColors.cardShadow())
            }

            Row {
                attr { flexDirectionRow(); margin(left = 12f, right = 12f) }
                // Each tab is a flex(1f) cell. Its font size, color and underline all compare
                // ctx.toolTabIndex with this tab's index, and a click stores the index to switch
                // tabs.
                CATEGORY_NAMES.forEachIndexed { index, label ->
                    View {
                        attr {
                            flex(1f); padding(top = 4f, bottom = 0f)
                            alignItemsCenter()
                        }
                        Text {
                            attr {
                                fontSize(if (ctx.toolTabIndex == index) 14f else 13f)
                                fontWeightBold()
                                color(if (ctx.toolTabIndex == index) ThemeColors.accentColor() else ThemeColors.textSecondary())
                                text(label)
                            }
                        }
                        vif({ ctx.toolTabIndex == index }) {
                            View {
                                attr { marginTop(5f); size(20f, 3f); borderRadius(1.5f); backgroundColor(ThemeColors.accentColor()) }
                            }
                        }
                        event {
                            click {
                                ctx.toolTabIndex = index
                            }
                        }
                    }
                }
            }

            // 仅显示当前选中 Tab 的内容
            vif({ ctx.toolTabIndex == 0 }) {
                // "全部工具" tab：按分类依次列出
                VideoToolCatalog.categories.forEach { (key, name) ->
                    val tools = grouped[key] ?: emptyList<CatalogTool>()
                    // Categories with no tools are skipped entirely in the all-tools tab, heading
                    // included.
                    if (tools.isNotEmpty()) {
                        Text {
                            attr {
                                margin(left = 16f); marginTop(14f)
                                fontSize(13f); color(ThemeColors.textSecondary()); fontWeightBold()
                                text(name)
                            }
                        }
                        // Tools are laid out three per row. For example, 7 tools give rows of 3, 3
                        // and 1. Only the first row gets the extra top padding of 4.
                        tools.chunked(3).forEachIndexed { rowIndex, rowTools ->
                            Row {
                                attr { flexDirectionRow(); padding(if (rowIndex == 0) 4f else 0f, 6f, 4f, 6f) }
                                rowTools.forEach { tool ->
                                    buildToolItem(this@Row, tool, count = { getToolCountByKey(ctx, tool.id) }, onClick = {
                                        VideoToolCatalog.routeTool(ctx, tool.id)
                                    })
                                }
                                // Fills the remaining slots with empty flex(1f) views so a short
                                // last row keeps tiles at one-third width. The 1-tool row above
                                // gets 2 fillers.
                                for (i in rowTools.size until 3) {
                                        View { attr { flex(1f) } }
                                }
                            }
                        }
                    }
                }
            }

            // 各分类 tab (tabIndex == 分类序号 + 1)
            VideoToolCatalog.categories.forEachIndexed { index, category ->
                vif({ ctx.toolTabIndex == index + 1 }) {
                    // The category key, category.first, selects this tab's tools from the snapshot
                    // map.
                    val tools = grouped[category.first] ?: emptyList<CatalogTool>()
                    if (tools.isNotEmpty()) {
                        tools.chunked(3).forEachIndexed { rowIndex, rowTools ->
                            Row {
                                // Same three-per-row grid as the all-tools tab, but the first
                                // row's top padding is 12. This tab has no category heading above
                                // it.
                                attr { flexDirectionRow(); padding(if (rowIndex == 0) 12f else 0f, 6f, 4f, 6f) }
                                rowTools.forEach { tool ->
                                    buildToolItem(this@Row, tool, count = { getToolCountByKey(ctx, tool.id) }, onClick = {
                                        VideoToolCatalog.routeTool(ctx, tool.id)
                                    })
                                }
                                for (i in rowTools.size until 3) {
                                        View { attr { flex(1f) } }
                                }
                            }
                        }
                    } else {
                        // Unlike the all-tools tab, an empty category tab shows a centered
                        // placeholder message instead of being skipped.
                        Text {
                            attr {
                                margin(16f); marginTop(20f)
                                fontSize(13f); color(ThemeColors.textSecondary()); textAlignCenter()
                                text("该分类暂无可用工具")
                            }
                        }
                    }
                }
            }
        }
    }
}

// ── 辅助函数 ─────────────────────────────────────────────────────

private fun listAvailableTools(page: MainPage): List<CatalogTool> = VideoToolCatalog.filterTools(page.miniAppRuntime, page.ohosRuntime)

/**
 * True when at least one saved id resolves to an available tool.
 */
private fun hasTools(page: MainPage): Boolean = resolveToolsForSelection(page).isNotEmpty()

private fun isToolListEmpty(page: MainPage): Boolean = resolveToolsForSelection(page).isEmpty()

/**
 * Walks page.myToolIds in order and keeps the first available tool whose id matches. Ids with no
 * available match are dropped, and repeated ids add the tool again. For example, ids ["md5", "x",
 * "md5"] with only md5 available give [md5, md5]. listAvailableTools is called again for each id.
 */
private fun resolveToolsForSelection(page: MainPage): List<CatalogTool> {
    val tools = mutableListOf<CatalogTool>()
    page.myToolIds.forEach { id ->
        listAvailableTools(page).firstOrNull { it.id == id }?.let { tools.add(it) }
    }
    return tools
}

private fun ViewContainer<*, *>.buildToolList(page: MainPage) {
    // Renders one Row per entry of page.myToolRows, where each entry is the list of tools for that
    // row.
    vforIndex({ page.myToolRows }) { rows, _, _ ->
        Row {
            attr { flexDirectionRow(); marginTop(4f) }
            rows.forEach { tool ->
                View {
                    // Each my-tools tile takes an equal flex share. It shows a 44×44 gradient icon
                    // box and a single-line title, and a click routes the tool id through the
                    // catalog.
                    attr { flex(1f); padding(top = 10f, bottom = 10f); allCenter() }
                    View {
                        attr {
                            size(44f, 44f); borderRadius(13f)
                            backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                                ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f))
                            allCenter()
                        }
                        Image { attr { size(22f, 22f); resizeStretch(); src(ImageUri.commonAssets(tool.icon).toUrl("")) } }
                    }
                    Text {
                        attr { marginTop(6f); fontSize(11f); color(ThemeColors.textPrimary()); textAlignCenter(); lines(1); text(tool.title) }
                    }
                    event { click { VideoToolCatalog.routeTool(page, tool.id) } }
                }
            }
            // 填充空位：rows 不足 4 槽时用占位 View 撑满
            for (i in rows.size until 4) {
                    // Pads each row to four slots. A row of 3 tools gets one filler; a row of 4 or
                    // more gets none.
                    View { attr { flex(1f) } }
                }
        }
    }
}

/**
 * Adds one category-grid tile to the container: a 48×48 gradient icon box, a bold title and an
 * optional cost line. The count lambda is evaluated inside the cost Text's attr block, and onClick
 * runs when the whole tile is tapped.
 */
private fun buildToolItem(
    container: ViewContainer<*, *>, tool: CatalogTool, count: () -> Int, onClick: () -> Unit,
) {
    container.View {
        attr { flex(1f); padding(14f, 4f, 14f, 4f); allCenter() }
        // 图标方块
        View {
            attr {
                size(48f, 48f); borderRadius(14f)
                backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                    ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f))
                allCenter()
            }
            Image { attr { size(24f, 24f); resizeStretch(); src(ImageUri.commonAssets(tool.icon).toUrl("")) } }
        }
        // 工具名
        Text {
            attr { marginTop(8f); fontSize(13f); color(ThemeColors.textPrimary()); fontWeightBold(); textAlignCenter(); text(tool.title) }
        }
        // 积分消耗说明
        Text {
            attr {
                // A positive count shows "<count> 积分" with a 4 top margin. A count of 0 or less
                // shows empty text with no margin, so the tile carries no visible cost line.
                val c = count()
                marginTop(if (c > 0) 4f else 0f)
                fontSize(11f); color(Color(0xFFFF8A00)); textAlignCenter()
                text(if (c > 0) "$c 积分" else "")
            }
        }
        event { click { onClick() } }
    }
}
