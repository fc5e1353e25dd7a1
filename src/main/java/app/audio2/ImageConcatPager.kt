package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.ImageFileUtil
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.layout.Row

/**
 * 多图拼接。
 *
 * 通过 `NativeMediaModule.concatImages` 完成拼接，
 * 竖向拼接得到长图，横向拼接得到宽图。
 */
internal class ImageConcatPager : BasePager() {

    /**
     * Picked images in the order they will be joined, since startConcat maps this list straight
     * into the path list sent to native code. Changes always go through diffUpdate with a new
     * list. The add button is shown only while fewer than 4 entries exist.
     */
    private val items by observableList<ImageConcatItem>(ObservableThreadSafetyMode.NONE)
    /**
     * Join direction, either "v" or "h", set by the two chips and passed unchanged to
     * concatImages. Changing it after startConcat does not alter a request that has already been
     * sent, because the string was handed over at call time.
     */
    internal var direction by observable(ObservableThreadSafetyMode.NONE, "v")
    /**
     * True from startConcat until an onDone or onError event arrives. The delete, add and start
     * click handlers all check it, so the list cannot change and no second join can start while
     * one is running.
     */
    internal var processing by observable(ObservableThreadSafetyMode.NONE, false)
    /**
     * Resolved on first use, which is the listener registration in created(), so the module is
     * fetched once per page and reused for picking and joining.
     */
    private val mediaModule by lazy { acquireMediaModule() }

    override fun body(): ViewBuilder = { buildRoot() }

    override fun created() {
        super.created()
        // Every native callback, for both picking and joining, is routed into onMediaEvent.
        // Without this registration, picked files and join results would never reach the page.
        mediaModule.setListener { event, progress, path, name, size, kind ->
            onMediaEvent(event, progress, path, name, size, kind)
        }
    }

    private fun ViewContainer<*, *>.buildRoot() {
        View {
            attr { buildContentStyle() }

            buildTitleRow()
            Scroller {
                attr { buildScrollerStyle() }
                buildScrollBody()
            }

            // Added after the title row and scroller, so it is the last child of the root view.
            buildPopup(this@ImageConcatPager)
        }
    }

    private fun DivAttr.buildContentStyle() {
        flex(1f)
        backgroundColor(ThemeColors.pageBackground())
        // Pushes the content below the system status bar by the height reported in pagerData.
        paddingTop(pagerData.statusBarHeight)
    }

    private fun ViewContainer<*, *>.buildTitleRow() {
        Row {
            attr { buildTitleRowStyle() }
            Button {
                attr {
                    size(52f, 52f)
                    allCenter()
                    titleAttr { buildBackArrowStyle() }
                }
                event { buildBackClickEvent() }
            }
            Text {
                attr {
                    fontSize(17f)
                    fontWeightBold()
                    color(ThemeColors.textPrimary())
                    text("图片拼接")
                }
            }
        }
    }

    private fun ContainerAttr.buildTitleRowStyle() {
        height(52f)
        backgroundColor(ThemeColors.lightColor())
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun TextAttr.buildBackArrowStyle() {
        text("‹")
        fontSize(28f)
        color(ThemeColors.textPrimary())
    }

    private fun ButtonEvent.buildBackClickEvent() {
        // Closes the page only when the owning pager is a BasePager; otherwise the safe cast
        // yields null and the tap does nothing.
        click {
            (pager as? BasePager)?.closePage()
        }
    }

    private fun ScrollerAttr.buildScrollerStyle() {
        flex(1f)
    }

    private fun ViewContainer<*, *>.buildScrollBody() {
        View {
            attr { height(16f) }
        }

        View {
            attr { buildTipCardStyle() }
            Text {
                attr {
                    fontSize(16f)
                    color(ThemeColors.lightColor())
                    fontWeightBold()
                    text("多图拼成长图 / 宽图")
                }
            }
            Text {
                attr {
                    marginTop(8f)
                    fontSize(12f)
                    lineHeight(18f)
                    color(Color(0xFFB0BEC5))
                    text("添加 2~4 张图片，按列表顺序拼接；尺寸以第一张为基准自动对齐，聊天记录、攻略、截图拼图都合适。")
                }
            }
        }

        View {
            attr { buildSectionCardStyle() }
            Text {
                attr {
                    fontSize(15f)
                    fontWeightBold()
                    color(ThemeColors.textPrimary())
                    text("拼接方向")
                }
            }
            Row {
                attr {
                    marginTop(12f)
                    flexDirectionRow()
                }
                // The selected-state lambdas compare direction on each evaluation, so exactly one
                // chip shows as active. Tapping a chip only reassigns direction and does not check
                // processing.
                renderChip(this@ImageConcatPager, "纵向长图", { direction == "v" }, onClick = { direction = "v" })
                renderChip(this@ImageConcatPager, "横向宽图", { direction == "h" }, onClick = { direction = "h" })
            }
        }

        View {
            attr { buildSectionCardStyle() }
            Text {
                attr {
                    fontSize(15f)
                    fontWeightBold()
                    color(ThemeColors.textPrimary())
                    // Reads items.size, so the counter follows additions and deletions, for
                    // example "2/4" after two picks.
                    text("待拼接图片（${items.size}/4）")
                }
            }

            // The hint appears only while the list is empty and disappears on the first successful
            // pick.
            vif({ items.isEmpty() }) {
                View {
                    attr {
                        marginTop(16f)
                        allCenter()
                    }
                    Text {
                        attr {
                            fontSize(13f)
                            color(ThemeColors.textSecondary())
                            text("点击下方按钮添加图片")
                        }
                    }
                }
            }

            // Renders one row per picked image, in list order, which is the same order the images
            // are joined.
            vforIndex({ items }) { item, _, _ ->
                Row {
                    attr { buildItemRowStyle() }
                    Text {
                        attr {
                            fontSize(15f)
                            color(ThemeColors.accentStart())
                            text("▣")
                        }
                    }
                    Text {
                        attr {
                            marginLeft(8f)
                            flex(1f)
                            fontSize(14f)
                            color(ThemeColors.textPrimary())
                            lines(1)
                            text(item.name)
                        }
                    }
                    Button {
                        attr { buildDeleteButtonStyle() }
                        event {
                            click {
                                // Builds a new list without this item and diffs it in. While a
                                // join is running the tap is ignored, so the visible list keeps
                                // matching the paths already sent.
                                if (!processing) items.diffUpdate(items - item)
                            }
                        }
                    }
                }
            }

            // At 3 items the button is still visible; once a fourth valid pick is appended, the
            // condition becomes false and the button hides.
            vif({ items.size < 4 }) {
                Button {
                    attr {
                        marginTop(16f)
                        padding(10f, 32f, 10f, 32f)
                        borderRadius(20f)
                        backgroundLinearGradient(
                            direction = Direction.TO_BOTTOM_RIGHT,
                            ColorStop(ThemeColors.buttonStart(), 0f),
                            ColorStop(ThemeColors.accentEnd(), 1f),
                        )
                        titleAttr {
                            text("添加图片")
                            fontSize(14f)
                            color(ThemeColors.lightColor())
                        }
                    }
                    event {
                        click {
                            // Opens the native picker. The result arrives later through the
                            // listener as onAnyPicked or onPickCancel, not as a return value.
                            if (!processing) mediaModule.pickAny()
                        }
                    }
                }
            }
        }

        // The start button exists only when at least two images are listed, so concatImages is
        // never called with fewer than two paths from this screen.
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
                            direction = Direction.TO_BOTTOM,
                            ColorStop(ThemeColors.accentStart(), 0f),
                            ColorStop(ThemeColors.accentEnd(), 1f),
                        )
                        titleAttr {
                            // The label switches to the busy text while processing is true and
                            // back once onDone or onError clears it.
                            text(if (processing) "处理中…" else "开始拼接")
                            fontSize(16f)
                            color(ThemeColors.lightColor())
                            fontWeightBold()
                        }
                    }
                    event {
                        click {
                            if (!processing) startConcat()
                        }
                    }
                }
            }
        }

        View {
            attr { height(16f) }
        }
    }

    private fun DivAttr.buildTipCardStyle() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundLinearGradient(
            direction = Direction.TO_BOTTOM_RIGHT,
            ColorStop(Color(0xFF2A3140), 0f),
            ColorStop(Color(0xFF3C465A), 1f),
        )
        boxShadow(ThemeColors.cardShadow())
    }

    private fun DivAttr.buildSectionCardStyle() {
        margin(16f)
        marginTop(0f)
        padding(16f)
        borderRadius(16f)
        backgroundColor(ThemeColors.lightColor())
        boxShadow(ThemeColors.cardShadow())
    }

    private fun ContainerAttr.buildItemRowStyle() {
        marginTop(12f)
        padding(12f)
        borderRadius(12f)
        backgroundColor(ThemeColors.itemBackground())
        flexDirectionRow()
        alignItemsCenter()
    }

    private fun ButtonAttr.buildDeleteButtonStyle() {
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

    /**
     * Sets the flag first so repeated taps are ignored, then shows the loading overlay and sends
     * the paths in list order along with direction. The task key "imageConcat" matches the one
     * used in onMediaEvent, so later events update the same task entry.
     */
    private fun startConcat() {
        processing = true
        showLoading("正在处理…")
        mediaModule.concatImages(items.map { it.path }, direction)
        openTaskProcessing("imageConcat", "图片拼接", items.map { it.name })
    }

    private fun onMediaEvent(
        event: String,
        progress: Int,
        path: String,
        name: String,
        size: Long,
        kind: String,
    ) {
        // Every event, including picks and cancels, is forwarded to the task dispatcher before the
        // page reacts to it locally.
        dispatchTaskEvent("imageConcat", event, progress, path, name, size, kind)
        when (event) {
            "onDone" -> {
                // The flag is cleared before navigation so the page is interactive again when the
                // user returns from the result screen.
                processing = false
                hideLoading()
                val obj = JSONObject().apply {
                    put("funcTitle", "图片拼接")
                    put("name", name)
                    put("path", path)
                    put("size", size)
                    put("kind", kind)
                }
                // Opens the "toolResult" page through the router, passing the output file's name,
                // path, size and kind together with the tool title.
                pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", obj)
            }
            "onError" -> {
                processing = false
                hideLoading()
                // On error the name argument carries the message. An empty message falls back to
                // the generic failure text.
                postEvent(name.ifEmpty { "处理失败" })
            }
            "onProgress" -> {
                // Only the loading text changes here; for example, a progress of 40 shows "处理中
                // 40%". The processing flag stays set.
                setLoadingText("处理中 $progress%")
            }
            "onAnyPicked" -> {
                // A non-null result is a message describing why the file was rejected, and it is
                // shown instead of adding the item. A null result means the file is appended at
                // the end of the list with a resolved display name.
                val invalid = ImageFileUtil.validateImageFile(name, path)
                if (invalid != null) {
                    postEvent(invalid)
                } else {
                    items.diffUpdate(
                        items + ImageConcatItem(
                            path = path,
                            name = ImageFileUtil.resolveFileName(name, path),
                        )
                    )
                }
            }
            // 取消选择无需处理
            "onPickCancel" -> Unit
        }
    }

    private fun acquireMediaModule(): NativeMediaModule {
        // The non-safe cast throws if the module registered under this name is not a
        // NativeMediaModule, so the failure surfaces on first access in created().
        return (pager.acquireModule("NativeMediaModule") as NativeMediaModule)
    }

    companion object
}
