/*
 * Shows the environment-filtered tool catalog grouped by category and lets the user check the
 * tools to keep in a personal list, then saves that list through the native SQLite module. On
 * creation the catalog goes into `tools`. The saved ids load asynchronously, with defaults used
 * when none are saved, and they are trimmed to ids still in the catalog. Each row, chip count and
 * the save title is guarded by `vif` conditions or reads that depend on `selectedIds` and
 * `filterTab`, so `toggleTool` only has to reassign `selectedIds` for the view to follow. Saving
 * writes the ids in the order they were checked, broadcasts a change event and closes the page; on
 * failure it stays open with a message.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import event.EventCenter
import app.media2.CacheDbModule
import app.media2.NativeEnvModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.layout.Row

class ToolboxEditPage : BasePager() {
    /**
     * Reactive list of the catalog tools for this environment, filled by `created`; the category
     * groups and the first chip's count are read from it.
     */
    val tools: ObservableList<CatalogTool> by observableList(ObservableThreadSafetyMode.NONE)
    /**
     * Ids of checked tools in the order they were checked. The code only ever assigns a new list
     * here, which makes the observable notify every `vif`, chip count and save title that reads
     * it.
     */
    var selectedIds: List<String> by observable(ObservableThreadSafetyMode.NONE, emptyList())
    /**
     * Index of the active filter chip, read by `isToolVisible`; it starts at 0 so every tool is
     * shown.
     */
    internal var filterTab: Int by observable(ObservableThreadSafetyMode.NONE, 0)

    /**
     * Resolved on first use, which is the query in `created` or the write in `saveTools`.
     */
    internal val sqliteModule: CacheDbModule by lazy {
        getPager().acquireModule<CacheDbModule>("NativeSQLiteModule")
    }

    override fun body(): ViewBuilder = {
        rootView()
    }

    override fun created() {
        super.created()

        // The same two environment flags pick both the visible tools and the defaults, so a
        // default id normally matches a catalog entry.
        val nativeEnv = getPager().acquireModule<NativeEnvModule>("NativeEnvModule")
        val allTools = VideoToolCatalog.filterTools(nativeEnv.isMiniApp(), nativeEnv.isOhos())
        tools.diffUpdate(allTools)
        // The ids arrive in a callback; until it runs `selectedIds` stays empty and no row shows a
        // check. An empty saved list is treated like nothing saved, so the defaults come back.
        // Example: saved ["a", "x"] with "x" no longer in the catalog gives selectedIds ["a"].
        sqliteModule.queryMyTools { savedIds ->
            val defaults = if (savedIds.isEmpty()) VideoToolCatalog.defaultToolIds(
                nativeEnv.isMiniApp(),
                nativeEnv.isOhos()
            ) else savedIds
            // Keep only ids that still exist in the current catalog
            selectedIds = defaults.filter { id -> allTools.any { it.id == id } }
        }
    }

    private fun ViewContainer<*, *>.rootView() {
        View {
            attr { styleRootView() }
            topBarView()
            contentScroller()
            footerView()
            buildPopup(this, this@ToolboxEditPage)
        }
    }

    private fun DivAttr.styleRootView() {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground())
        // Padding by the status bar height keeps the top bar clear of the system status bar.
        paddingTop(pagerData.statusBarHeight)
    }

    private fun ViewContainer<*, *>.topBarView() {
        Row {
            attr { styleTopBar() }
            backButton()
            titleView()
        }
    }

    private fun ContainerAttr.styleTopBar() {
        height(52f)
        backgroundColor(ThemeColors.surface())
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun ViewContainer<*, *>.backButton() {
        Button {
            attr { styleBackButton() }
            // Closes through `BasePager.closePage` only when the pager is a `BasePager`; otherwise
            // the tap does nothing.
            event { click { (getPager() as? BasePager)?.closePage() } }
        }
    }

    private fun ButtonAttr.styleBackButton() {
        size(52f, 52f)
        allCenter()
        titleAttr { styleBackTitle() }
    }

    private fun TextAttr.styleBackTitle() {
        text("‹")
        fontSize(28f)
        color(ThemeColors.textPrimary())
    }

    private fun ViewContainer<*, *>.titleView() {
        Text { attr { styleTitle() } }
    }

    private fun TextAttr.styleTitle() {
        fontSize(17f)
        fontWeightBold()
        color(ThemeColors.textPrimary())
        text("编辑我的工具箱")
    }

    private fun ViewContainer<*, *>.SpacerView() {
        View {
            attr { styleSpacer() }
        }
    }

    private fun DivAttr.styleSpacer() {
        height(16f)
    }

    private fun ViewContainer<*, *>.contentScroller() {
        // `flex(1f)` gives the scroller all height between the top bar and the footer, which keeps
        // the save button pinned at the bottom.
        Scroller {
            attr { flex(1f) }
            headerCard()
            toolGroups()
            SpacerView()
        }
    }

    private fun ViewContainer<*, *>.headerCard() {
        View {
            attr { styleHeaderCard() }
            Text {
                attr {
                    fontSize(16f)
                    color(ThemeColors.surface())
                    fontWeightBold()
                    text("勾选常用工具")
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(0xFFB0BEC5))
                    text("勾选的工具将展示在工具箱顶部「我的工具箱」中，按勾选顺序排列，保存后立即生效。")
                }
            }
        }
    }

    private fun DivAttr.styleHeaderCard() {
        margin(16f)
        padding(16f)
        borderRadius(16f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(Color(0xFF2A3140), 0f),
            ColorStop(Color(0xFF3C465A), 1f)
        )
        boxShadow(ThemeColors.cardShadow())
    }

    private fun ViewContainer<*, *>.toolGroups() {
        View {
            attr { styleGroupRow() }
            filterTabs()

            VideoToolCatalog.categories.forEach { (cat, label) ->
                val catTools = tools.filter { it.matchesCategory(cat) }
                // The group title hides when the active filter leaves none of its tools visible,
                // for example tab 2 when no tool in this category is checked.
                vif({ catTools.any { isToolVisible(it) } }) {
                    Text {
                        attr { styleGroupTitle(label) }
                    }
                }
                catTools.forEach { tool ->
                    vif({ isToolVisible(tool) }) {
                        Row {
                            attr { styleToolRow() }
                            // The whole row is the tap target, so tapping the name or the icon
                            // toggles the tool just like the circle.
                            event { click { toggleTool(tool.id) } }
                            View {
                                attr { styleToolIcon() }
                                Image {
                                    attr {
                                        size(20f, 20f)
                                        resizeStretch()
                                        src(ImageUri.commonAssets(tool.icon).toUrl(""))
                                    }
                                }
                            }
                            View {
                                attr { styleToolInfo() }
                                Text {
                                    attr { styleToolName(tool) }
                                }
                                Text {
                                    attr { styleToolDesc(tool) }
                                }
                            }
                            // This block and the next have opposite conditions, so each row shows
                            // either the empty circle or the check, never both.
                            vif({ !selectedIds.contains(tool.id) }) {
                                View {
                                    attr { styleCheckCircle() }
                                }
                            }
                            vif({ selectedIds.contains(tool.id) }) {
                                View {
                                    attr { styleCheckIcon() }
                                    Text {
                                        attr { styleCheckText() }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun DivAttr.styleGroupRow() {
        margin(16f)
        marginTop(0f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface())
        boxShadow(ThemeColors.cardShadow())
    }

    private fun ViewContainer<*, *>.filterTabs() {
        Row {
            attr { styleFilterRow() }
            // The indexes 0, 1 and 2 are the `filterTab` values that `isToolVisible` tests, and
            // the count lambdas re-read state on change. The unselected count `tools.size -
            // selectedIds.size` holds because `created` drops ids missing from the catalog; with
            // 30 tools and 5 checked it shows 25.
            ChipView.drawChip(this, this@ToolboxEditPage, 0, "全部") { tools.size }
            View { attr { styleDividerA() } }
            ChipView.drawChip(this, this@ToolboxEditPage, 1, "未选择") { tools.size - selectedIds.size }
            View { attr { styleDividerB() } }
            ChipView.drawChip(this, this@ToolboxEditPage, 2, "已选择") { selectedIds.size }
        }
    }

    private fun ContainerAttr.styleFilterRow() {
        flexDirectionRow()
        alignItemsCenter()
        padding(12f, 16f, 4f, 8f)
    }

    private fun DivAttr.styleDividerA() {
        width(8f)
    }

    private fun DivAttr.styleDividerB() {
        width(8f)
    }

    private fun TextAttr.styleGroupTitle(label: String) {
        margin(left = 16f)
        marginTop(14f)
        fontSize(13f)
        color(ThemeColors.textSecondary())
        fontWeightBold()
        text(label)
    }

    private fun ContainerAttr.styleToolRow() {
        flexDirectionRow()
        alignItemsCenter()
        padding(12f, 16f, 12f, 16f)
    }

    private fun DivAttr.styleToolIcon() {
        size(40f, 40f)
        borderRadius(12f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(ThemeColors.accentStart(), 0f),
            ColorStop(ThemeColors.accentEnd(), 1f)
        )
        allCenter()
    }

    private fun DivAttr.styleToolInfo() {
        marginLeft(12f)
        flex(1f)
    }

    private fun TextAttr.styleToolName(t: CatalogTool) {
        fontSize(14f)
        color(ThemeColors.textPrimary())
        fontWeightBold()
        text(t.title)
    }

    private fun TextAttr.styleToolDesc(t: CatalogTool) {
        marginTop(2f)
        fontSize(11f)
        color(ThemeColors.textSecondary())
        text(t.desc)
    }

    private fun DivAttr.styleCheckCircle() {
        size(22f, 22f)
        borderRadius(11f)
        border(Border(1.5f, BorderStyle.SOLID, Color(0xFFE5E9F0)))
    }

    private fun DivAttr.styleCheckIcon() {
        size(22f, 22f)
        borderRadius(11f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM_RIGHT,
            ColorStop(ThemeColors.accentStart(), 0f),
            ColorStop(ThemeColors.accentEnd(), 1f)
        )
        allCenter()
    }

    private fun TextAttr.styleCheckText() {
        fontSize(13f)
        color(ThemeColors.surface())
        text("✓")
    }

    private fun ViewContainer<*, *>.footerView() {
        View {
            attr { styleSaveRow() }
            Button {
                attr { styleSaveButton() }
                event { click { saveTools() } }
            }
        }
    }

    private fun DivAttr.styleSaveRow() {
        padding(16f)
        backgroundColor(ThemeColors.surface())
    }

    private fun ButtonAttr.styleSaveButton() {
        flex(1f)
        height(50f)
        borderRadius(25f)
        backgroundLinearGradient(
            Direction.TO_BOTTOM,
            ColorStop(ThemeColors.accentLight(), 0f),
            ColorStop(ThemeColors.accentEnd(), 1f)
        )
        titleAttr {
            // The title is built in this attr block from `selectedIds` and so follows the count as
            // tools are toggled, e.g. three checked tools put 3 in the label.
            text(if (selectedIds.isEmpty()) {
                "保存（未选择工具）"
            } else {
                "保存（已选 ${selectedIds.size} 项）"
            })
            fontSize(16f)
            color(ThemeColors.surface())
            fontWeightBold()
        }
    }

    /**
     * Persists the current ids in their order. On success it sends the `myTools.changed` event for
     * other listeners, then closes through the router module. On failure the page stays open with
     * its selection intact and shows a message.
     */
    fun saveTools() {
        sqliteModule.saveMyTools(selectedIds) { ok ->
            if (ok) {
                EventCenter.sendCustomEvent("myTools.changed")
                (getPager().acquireModule<RouterModule>("KRRouterModule")).closePage()
            } else {
                postEvent("保存失败，请重试")
            }
        }
    }

    fun toggleTool(id: String) {
        // The cap of 24 applies only when adding; removing is always allowed. With 24 checked,
        // tapping an unchecked tool shows the message and changes nothing, while tapping a checked
        // one drops the count to 23.
        if (!selectedIds.contains(id) && selectedIds.size >= 24) {
            postEvent("最多选择 24 个常用工具")
            return
        }
        // Removal filters the id out and addition appends to the end, so the list keeps check
        // order, and a tool unchecked then checked again moves to the end.
        selectedIds = if (selectedIds.contains(id)) {
            selectedIds.filter { it != id }
        } else {
            selectedIds + id
        }
    }

    // Filter tab: 0 shows all tools, 1 only unselected, 2 only selected
    fun isToolVisible(tool: CatalogTool): Boolean {
        // Any `filterTab` value other than 1 or 2 falls to the `else` branch and shows every tool.
        return when (filterTab) {
            1 -> !selectedIds.contains(tool.id)
            2 -> selectedIds.contains(tool.id)
            else -> true
        }
    }

    companion object
}
