/*
 * Builds the Kuikly view trees for the media cache screen: a modal overlay that confirms clearing
 * all cache, one card per cache item with view/play, save and delete buttons, and the kind filter
 * tabs. The object holds no state. Every builder reads its values from MediaCachePage, and every
 * click is passed to a page member: showClearConfirm, clearCache, switchKind, openItem,
 * saveToAlbum or deleteItem. The render functions attach a new child to a caller's container, the
 * build functions fill a view that already exists, and the private style helpers only set
 * attributes.
 */
package app.download

import com.tencent.kuikly.core.base.BoxShadow
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

import app.session.ThemeColors
import app.session.TimeFormatter

import app.media2.NativeMediaModule

import app.audio2.formatFileSize

/**
 * 清空缓存确认弹窗
 *
 * 负责：确认弹窗、缓存列表渲染、分类标签、单项操作按钮
 */
object CacheClearDialog {

    /**
     * vif re-evaluates page.showClearConfirm, so the overlay exists only while the flag is true.
     * Setting the flag to false, as the cancel button does, removes the whole overlay subtree.
     */
    fun renderWhenVisible(container: ViewContainer<*, *>, page: MediaCachePage) {
        container.vif({ page.showClearConfirm }) {
            View { buildDialogOverlay(page, this) }
        }
    }

    /**
     * The overlay is pinned to all four edges with zIndex 1000 so that it covers sibling content.
     * It dims the page with translucent black and centres its single child, the card.
     */
    fun buildDialogOverlay(page: MediaCachePage, view: DivView) {
        view.attr {
            positionAbsolute()
            top(0f)
            left(0f)
            right(0f)
            bottom(0f)
            zIndex(1000)
            backgroundColor(Color(0x52000000.toLong()))
            alignItemsCenter()
            justifyContentCenter()
        }
        // 点击遮罩空操作（阻止穿透到底层交互）
        view.event { click { _ -> } }
        // The card is the overlay's only child, so the overlay's alignItemsCenter and
        // justifyContentCenter place it in the middle of the screen.
        view.View { buildDialogCard(page, this) }
    }

    /**
     * The card has a fixed width of 300 and shows, from top to bottom, the title, a message with
     * the total cache size, and a row holding cancel and confirm.
     */
    fun buildDialogCard(page: MediaCachePage, view: DivView) {
        view.attr {
            width(300f)
            borderRadius(24f)
            backgroundColor(ThemeColors.surface)
            paddingTop(26f)
            paddingBottom(22f)
            paddingLeft(24f)
            paddingRight(24f)
            boxShadow(BoxShadow(0f, 16f, 48f, Color(0x2E000000)))
        }
        view.Text {
            attr {
                fontSize(17f)
                fontWeightBold()
                color(ThemeColors.textPrimary)
                text("清空缓存")
            }
        }
        view.Text {
            attr {
                marginTop(12f)
                fontSize(14f)
                lineHeight(21f)
                color(ThemeColors.textSecondary)
                // page.totalSize is read inside the attr block and passed through formatFileSize
                // for display.
                text("将删除全部缓存文件（共 ${formatFileSize(page.totalSize)}），删除后不可恢复")
            }
        }
        // Both buttons use flex 1, and cancel adds a right margin of 12. That leaves 300 − 24 − 24
        // padding = 252, then 252 − 12 = 240, so each button is 120 wide.
        view.Row {
            attr {
                marginTop(24f)
                flexDirectionRow()
            }
            Button {
                attr {
                    flex(1f)
                    height(44f)
                    marginRight(12f)
                    borderRadius(22f)
                    backgroundColor(Color(0xFFF4F5F7))
                    allCenter()
                    titleAttr {
                        text("取消")
                        fontSize(15f)
                        color(Color(0xFF646A73))
                        fontWeightBold()
                    }
                }
                event {
                    // Cancel only clears the flag, and vif then tears down the overlay.
                    click { page.showClearConfirm = false }
                }
            }
            Button {
                attr {
                    flex(1f)
                    height(44f)
                    borderRadius(22f)
                    backgroundLinearGradient(
                        Direction.TO_BOTTOM,
                        ColorStop(ThemeColors.primary, 0f),
                        ColorStop(ThemeColors.primaryDark, 1f)
                    )
                    allCenter()
                    titleAttr {
                        text("清空")
                        fontSize(15f)
                        color(ThemeColors.surface)
                        fontWeightBold()
                    }
                }
                event {
                    // Confirm hands off to page.clearCache. This dialog does not reset
                    // showClearConfirm itself.
                    click { page.clearCache() }
                }
            }
        }
    }

    /**
     * Each call appends one card for the given item to the container.
     */
    fun renderCacheItem(container: ViewContainer<*, *>, page: MediaCachePage, item: NativeMediaModule.CacheItem) {
        container.View { buildCacheItem(page, item, this) }
    }

    /**
     * The card has two rows. The top row holds the icon box and the info column. The bottom row
     * holds view/play, save and delete, in that order.
     */
    fun buildCacheItem(page: MediaCachePage, item: NativeMediaModule.CacheItem, view: DivView) {
        view.attr { styleItemContainer(this) }
        view.Row {
            attr { styleItemRow(this) }
            View { buildIconBox(item, this) }
            View { buildItemInfo(item, this) }
        }
        view.Row {
            attr { styleActionRow(this) }
            Button { buildViewButton(item, page, this) }
            Button { buildSaveButton(page, item, this) }
            Button { buildDeleteButton(page, item, this) }
        }
    }

    fun buildIconBox(item: NativeMediaModule.CacheItem, view: DivView) {
        view.attr { styleIconBox(item, this) }
        view.Text {
            attr {
                color(ThemeColors.surface)
                // The kind string picks the glyph and its size. "audio" gives ♪ at 20, "image"
                // gives 图 at 14, and any other value gives ▶ at 19. This branching has to stay in
                // step with styleIconBox and stylePlayButton.
                text(when (item.kind) { "audio" -> "♪"; "image" -> "图"; else -> "▶" })
                fontSize(if (item.kind == "audio") 20f else if (item.kind == "image") 14f else 19f)
            }
        }
    }

    /**
     * The info column uses flex 1, so it takes whatever row width remains after the 46-wide icon
     * and its 12 left margin. The name is clamped to two lines.
     */
    fun buildItemInfo(item: NativeMediaModule.CacheItem, view: DivView) {
        view.attr { styleItemInfo(this) }
        view.Text {
            attr {
                fontSize(14f)
                color(ThemeColors.textPrimary)
                fontWeightBold()
                lines(2)
                text(item.name)
            }
        }
        view.Text {
            attr {
                marginTop(4f)
                fontSize(11f)
                color(ThemeColors.textSecondary)
                // The subtitle joins the mtime formatted by TimeFormatter and the size from
                // formatFileSize with a middle dot.
                text("${TimeFormatter.format(item.mtime)} · ${formatFileSize(item.size)}")
            }
        }
    }

    /**
     * A tab counts as selected when page.kindFilter equals its key. The selected tab gets a white
     * pill, primary text and bold weight, while the others stay transparent. A click calls
     * switchKind(key) even when that tab is already selected.
     */
    fun renderTypeTab(container: ViewContainer<*, *>, page: MediaCachePage, key: String, label: String) {
        container.View {
            attr {
                flex(1f)
                height(30f)
                borderRadius(15f)
                allCenter()
                backgroundColor(if (page.kindFilter == key) Color(0xFFFFFFFF) else Color(0x00000000))
            }
            event { click { page.switchKind(key) } }
            Text {
                attr {
                    fontSize(13f)
                    color(if (page.kindFilter == key) ThemeColors.textPrimary else ThemeColors.textSecondary)
                    // Bold is applied only in the selected case, so unselected tabs keep the
                    // default weight.
                    if (page.kindFilter == key) fontWeightBold()
                    text(label)
                }
            }
        }
    }

    /**
     * Each card has side margins of 16, a gap of 12 below it, padding of 14, and the theme surface
     * colour and shadow.
     */
    private fun styleItemContainer(attr: DivAttr) {
        attr.marginLeft(16f); attr.marginRight(16f); attr.marginBottom(12f)
        attr.padding(14f); attr.borderRadius(16f)
        attr.backgroundColor(ThemeColors.surface)
        attr.boxShadow(ThemeColors.shadow)
    }
    private fun styleItemRow(attr: ContainerAttr) {
        attr.flexDirectionRow(); attr.alignItemsCenter()
    }
    /**
     * The icon box is 46 square. Its diagonal gradient follows the same three-way kind split as
     * the glyph: audio uses primary to primaryDark, image uses accent to primary, and anything
     * else uses accent to primaryDark.
     */
    private fun styleIconBox(item: NativeMediaModule.CacheItem, attr: DivAttr) {
        attr.size(46f, 46f); attr.borderRadius(12f); attr.allCenter()
        when (item.kind) {
            "audio" -> attr.backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.primary, 0f), ColorStop(ThemeColors.primaryDark, 1f))
            "image" -> attr.backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.accent, 0f), ColorStop(ThemeColors.primary, 1f))
            else -> attr.backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.accent, 0f), ColorStop(ThemeColors.primaryDark, 1f))
        }
    }

    private fun styleItemInfo(attr: DivAttr) {
        attr.marginLeft(12f); attr.flex(1f)
    }
    private fun styleActionRow(attr: ContainerAttr) {
        attr.marginTop(12f); attr.flexDirectionRow()
    }
    /**
     * Opening the item is left to page.openItem, and this code makes no distinction by kind.
     */
    private fun buildViewButton(item: NativeMediaModule.CacheItem, page: MediaCachePage, button: ButtonView) {
        button.attr { stylePlayButton(item, this) }
        button.event { click { page.openItem(item) } }
    }
    private fun stylePlayButton(item: NativeMediaModule.CacheItem, attr: ButtonAttr) {
        attr.flex(1f); attr.height(34f); attr.marginRight(10f)
        attr.borderRadius(17f)
        attr.backgroundLinearGradient(Direction.TO_BOTTOM,
            ColorStop(ThemeColors.primary, 0f), ColorStop(ThemeColors.primaryDark, 1f))
        attr.titleAttr {
            // The label is "查看" for images and "播放" for every other kind, matching the fallback
            // used for icons.
            text(if (item.kind == "image") "查看" else "播放")
            fontSize(13f); color(ThemeColors.surface); fontWeightBold()
        }
    }
    /**
     * Saving is passed to page.saveToAlbum for any kind of item.
     */
    private fun buildSaveButton(page: MediaCachePage, item: NativeMediaModule.CacheItem, button: ButtonView) {
        button.attr { styleSaveButton(this) }
        button.event { click { page.saveToAlbum(item) } }
    }
    private fun styleSaveButton(attr: ButtonAttr) {
        attr.flex(1f); attr.height(34f); attr.marginRight(10f)
        attr.borderRadius(17f)
        attr.backgroundColor(Color(0xFFEAF4FF))
        attr.titleAttr {
            text("保存到相册")
            fontSize(13f); color(ThemeColors.primary); fontWeightBold()
        }
    }
    /**
     * Deleting is passed straight to page.deleteItem, with no confirmation step in this code.
     */
    private fun buildDeleteButton(page: MediaCachePage, item: NativeMediaModule.CacheItem, button: ButtonView) {
        button.attr { styleDeleteButton(this) }
        button.event { click { page.deleteItem(item) } }
    }
    private fun styleDeleteButton(attr: ButtonAttr) {
        // Delete has a fixed width of 64, while view and save each use flex 1 with a right margin
        // of 10. The two flexible buttons therefore split the row width left after delete and both
        // margins.
        attr.width(64f); attr.height(34f); attr.borderRadius(17f)
        attr.backgroundColor(Color(0xFFF5F6F8))
        attr.titleAttr {
            text("删除")
            fontSize(13f); color(Color(0xFFE64545))
        }
    }
}
