/*
 * Shows one stored processing result and lets the user preview it, save it to the device or delete
 * it. created() reads the route parameters into observable fields and then checks asynchronously
 * whether the file still exists, which sets expired. expired blocks preview and save and changes
 * the delete wording. Deleting goes showDeleteConfirm → performDelete → native file deletion
 * (skipped when expired) → deleteRecord, which closes the page only when a row was removed. body()
 * reads the same observable fields, so labels and opacity refresh whenever an async callback
 * changes saving, saved, deleting or expired.
 */
package app.audio2

import com.tencent.kuikly.core.base.Border
import com.tencent.kuikly.core.base.BorderStyle
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

import app.ad.addAdBannerView
import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule

import app.media2.CacheDbModule
import app.media2.NativeMediaModule
import app.media2.PermissionModule

import app.session.ThemeColors
import app.session.TimeFormatter

/**
 * 处理结果详情页：预览 / 保存到本机 / 删除。
 * 路由参数：id / funcTitle / name / path / size / kind / createdAt
 */
class ResultDetailPage : BasePager() {
    // ===== 状态 =====
    var recordId by observable(ObservableThreadSafetyMode.NONE, 0L)
    /**
     * Filled from the "funcTitle" route parameter and shown as the bold title of the main card; it
     * is empty when the parameter is absent.
     */
    private var funcTitle by observable(ObservableThreadSafetyMode.NONE, "")
    var fileName by observable(ObservableThreadSafetyMode.NONE, "")
    var filePath by observable(ObservableThreadSafetyMode.NONE, "")
    var fileSize by observable(ObservableThreadSafetyMode.NONE, 0L)
    /**
     * Defaults to "video" when the route gives no kind. Together with fileName it decides fileType
     * and the type label, so a missing kind pushes unrecognised files toward the video branch.
     */
    var kind by observable(ObservableThreadSafetyMode.NONE, "video")
    var createdAt by observable(ObservableThreadSafetyMode.NONE, 0L)

    /**
     * Once true, saveToDevice returns early, so this page instance never starts a second save of
     * the same file.
     */
    var saved by observable(ObservableThreadSafetyMode.NONE, false)    // 是否已保存到本机
    /**
     * Set before the native save call and cleared in every result branch. This lets repeated taps
     * during a save drop out at the guard in saveToDevice.
     */
    var saving by observable(ObservableThreadSafetyMode.NONE, false)   // 保存中
    var deleting by observable(ObservableThreadSafetyMode.NONE, false) // 删除中
    /**
     * Starts false, so preview and save are allowed until the async existence check in
     * checkFileExists reports back.
     */
    var expired by observable(ObservableThreadSafetyMode.NONE, false)  // 文件已不存在
    /**
     * Only drives the banner height: 56 after an ad arrives, 0 before that and after an error.
     */
    var bannerVisible by observable(ObservableThreadSafetyMode.NONE, false)   // 底部 banner 广告已加载

    /**
     * Recomputed on every read. Callers compare it only with "audio" and "image", and any other
     * value is handled as video.
     */
    val fileType: String get() = fileCategory(fileName, kind)

    override fun created() {
        super.created()
        bridgeModule.setExpectFontInPage(true)
        val params = pagerData.params
        // optLong/optString fall back to the given defaults when a key is missing, so a route
        // without "id" leaves recordId at 0 and deleteRecord later passes 0.
        recordId = params.optLong("id", 0L)
        funcTitle = params.optString("funcTitle", "")
        fileName = params.optString("name", "")
        filePath = params.optString("path", "")
        fileSize = params.optLong("size", 0L)
        kind = params.optString("kind", "video")
        createdAt = params.optLong("createdAt", 0L)

        // Must run after filePath is assigned above, because an empty path is what marks the
        // result expired without a native call.
        checkFileExists()
    }

    /** 弹出删除确认框 */
    fun showDeleteConfirm() {
        // Stops a second confirm dialog from opening while a delete is still in progress.
        if (deleting) return
        // When expired, the dialog says that only the record will go. This matches performDelete,
        // which skips file deletion in that case.
        val message = if (expired) "该结果文件已失效，将仅删除记录，删除后不可恢复"
                      else "将同步删除本地文件与记录，删除后不可恢复"
        showAlert(
            title = "删除处理结果",
            message = message,
            leftBtnTitle = "取消",
            rightBtnTitle = "删除",
            rightCallback = { performDelete() },
        )
    }

    /** 检查文件是否还存在；不存在标记 expired，文件操作会被禁用，只允许删记录 */
    fun checkFileExists() {
        // No path means there is nothing to check, so the result counts as expired at once.
        if (filePath.isEmpty()) {
            expired = true
            return
        }
        // The answer arrives in a callback, and assigning expired there re-renders the badge,
        // button opacity and save label.
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
            .fileExists(filePath) { exists ->
                expired = !exists
            }
    }

    /**
     * Runs only after the file has been deleted or deliberately skipped. It clears deleting in
     * both branches so the delete button works again. An affected count of 0 (for example with
     * recordId 0) keeps the page open and shows a failure toast.
     */
    fun deleteRecord() {
        getPager().acquireModule<CacheDbModule>("NativeSQLiteModule")
            .deleteResult(recordId) { affected ->
                deleting = false
                if (affected > 0) {
                    postEvent("已删除")
                    getPager().acquireModule<RouterModule>("KRRouterModule").closePage()
                } else {
                    postEvent("记录删除失败")
                }
            }
    }

    fun performDelete() {
        if (deleting) return
        // Set before any async work so a second call, from a fast double confirm, returns at the
        // guard above.
        deleting = true
        // 文件已失效：跳过文件删除，只删记录
        if (expired || filePath.isEmpty()) {
            deleteRecord()
            return
        }
        // Any non-zero code is treated as failure. The record is then kept and deleting is reset
        // so the user can try again. Only code 0 goes on to remove the record.
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
            .deleteFile(filePath) { code, _ ->
                if (code != 0) {
                    deleting = false
                    postEvent("文件删除失败")
                    return@deleteFile
                }
                deleteRecord()
            }
    }

    /**
     * The Preview button is only dimmed when expired and still calls this method, so this check is
     * what actually blocks preview.
     */
    fun openPreview() {
        if (expired) {
            postEvent("文件已失效，无法预览")
            return
        }
        val router = getPager().acquireModule<RouterModule>("KRRouterModule")
        // Every target page gets the file name as "title"; the file location key differs per page
        // below.
        val params = JSONObject().apply {
            put("title", fileName)
        }
        // Picks the target page and the key for the path. For example, fileType "audio" opens
        // musicPlayer with "url", "image" opens imagePreview with "path", and anything else opens
        // videoPlayer with "url".
        val page = when (fileType) {
            "audio" -> { params.put("url", filePath); "musicPlayer" }
            "image" -> { params.put("path", filePath); "imagePreview" }
            else    -> { params.put("url", filePath); "videoPlayer" }
        }
        router.openPage(page, params)
    }

    fun saveToDevice() {
        // Like openPreview, the dimmed Save button still calls this method, and the expired check
        // here blocks the action.
        if (expired) { postEvent("文件已失效，无法保存"); return }
        if (saved || saving) return
        saving = true
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
            .saveToDevice(filePath) { code, message ->
                when (code) {
                    // Code 0 means success. The native message is shown if it has text, otherwise
                    // the default text, and saved then locks the button label at "已保存 ✓".
                    0 -> { saving = false; saved = true; postEvent(message.ifEmpty { "已保存到本机" }) }
                    2 -> {
                        // 需要存储权限：申请后重试保存
                        saving = false
                        val perm = getPager().acquireModule<PermissionModule>("NativePermissionModule")
                        // On grant, this calls saveToDevice again from the start, so the
                        // expired/saved/saving guards run again before the retry. On denial, only
                        // a toast is shown and saving stays false.
                        perm.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE") { granted, _ ->
                            if (granted) saveToDevice() else postEvent("未授予存储权限，无法保存")
                        }
                    }
                    else -> { saving = false; postEvent(message.ifEmpty { "保存失败" }) }
                }
            }
    }

    override fun body(): ViewBuilder {
        // Keeps a reference to the page, because inside the view DSL blocks this refers to the
        // view being built rather than the pager.
        val ctx = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes the content below the status bar, since the page draws its own header
                    // row instead of a system title bar.
                    paddingTop(ctx.pagerData.statusBarHeight)
                }
                Row {
                    attr {
                        height(52f)
                        backgroundColor(ThemeColors.surface())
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
                                color(ThemeColors.textPrimary())
                            }
                        }
                        // The back arrow closes the page at once, even if a save or delete
                        // callback is still pending.
                        event { click { _: ClickParams -> ctx.getPager().acquireModule<RouterModule>("KRRouterModule").closePage() } }
                    }
                    Text {
                        attr {
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            text("结果详情")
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
                    // 主信息卡（缩略图 + 名称 + 时间）
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(20f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                            flexDirectionRow()
                            alignItemsCenter()
                        }
                        View {
                            attr {
                                size(52f, 52f)
                                borderRadius(14f)
                                backgroundLinearGradient(
                                    Direction.TO_BOTTOM_RIGHT,
                                    ColorStop(ThemeColors.gradientStart(), 0f),
                                    ColorStop(ThemeColors.gradientEnd(), 1f),
                                )
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(22f)
                                    color(ThemeColors.surface())
                                    // The icon glyph follows the same fileType split as
                                    // openPreview, so the icon and the player that opens always
                                    // agree.
                                    text(
                                        when (fileType) {
                                            "audio" -> "♪"
                                            "image" -> "▣"
                                            else    -> "▶"
                                        }
                                    )
                                }
                            }
                        }
                        View {
                            attr {
                                marginLeft(14f)
                                flex(1f)
                            }
                            Text {
                                attr {
                                    fontSize(17f)
                                    color(ThemeColors.textPrimary())
                                    fontWeightBold()
                                    text(funcTitle)
                                }
                            }
                            Row {
                                attr {
                                    marginTop(6f)
                                    flexDirectionRow()
                                    alignItemsCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        // createdAt is 0 when the route has no "createdAt"; how
                                        // that renders depends on TimeFormatter.
                                        text(TimeFormatter.format(createdAt))
                                    }
                                }
                                // 文件失效标签
                                View {
                                    attr {
                                        marginLeft(8f)
                                        paddingLeft(6f); paddingRight(6f)
                                        paddingTop(2f); paddingBottom(2f)
                                        borderRadius(6f)
                                        backgroundColor(Color(0x1AFF3B30L))
                                    }
                                    // vif re-evaluates expired reactively and inserts the "已失效"
                                    // text only while it is true. The tinted container around it
                                    // is always present.
                                    vif({ expired }) {
                                        Text {
                                            attr {
                                                fontSize(10f)
                                                color(Color(0xFFFF3B30L))
                                                text("已失效")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // 详情信息
                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundColor(ThemeColors.surface())
                            boxShadow(ThemeColors.cardShadow())
                        }
                        // showDivider is true for the first two rows and false for the last, so no
                        // line is drawn under the final row of the card.
                        InfoRow("文件名称", fileName, showDivider = true)
                        InfoRow("文件类型", fileTypeLabel(fileName, kind), showDivider = true)
                        // fileSize comes from the "size" parameter and is 0 when missing.
                        InfoRow("文件大小", formatFileSize(fileSize), showDivider = false)
                        // 操作区
                        Row {
                            attr {
                                marginTop(18f)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            Button {
                                attr {
                                    flex(1f)
                                    height(46f)
                                    borderRadius(23f)
                                    backgroundColor(ThemeColors.primarySoft())
                                    marginRight(12f)
                                    // A 0.4 opacity signals the disabled state visually. The click
                                    // handler stays attached, and openPreview rejects the tap.
                                    opacity(if (expired) 0.4f else 1f)
                                    titleAttr {
                                        text("预览")
                                        fontSize(15f)
                                        color(ThemeColors.primary())
                                        fontWeightBold()
                                    }
                                }
                                event { click { _: ClickParams -> ctx.openPreview() } }
                            }
                            Button {
                                attr {
                                    flex(1f)
                                    height(46f)
                                    borderRadius(23f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.primary(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f),
                                    )
                                    opacity(if (expired) 0.4f else 1f)
                                    titleAttr {
                                        // Order matters: expired overrides saved, and saved
                                        // overrides saving, so an expired file never shows a saved
                                        // state even if saved was set earlier.
                                        text(
                                            when {
                                                expired -> "已失效"
                                                saved -> "已保存 ✓"
                                                saving -> "保存中…"
                                                else -> "保存到本机"
                                            }
                                        )
                                        fontSize(15f)
                                        color(ThemeColors.surface())
                                        fontWeightBold()
                                    }
                                }
                                // The guards in saveToDevice decide whether a tap does anything;
                                // the button has no disabled state of its own.
                                event { click { _: ClickParams -> ctx.saveToDevice() } }
                            }
                            Button {
                                attr {
                                    marginLeft(12f)
                                    width(96f)
                                    height(46f)
                                    borderRadius(23f)
                                    backgroundColor(ThemeColors.surface())
                                    border(Border(1f, BorderStyle.SOLID, Color(0xFFFF3B30L)))
                                    allCenter()
                                    titleAttr {
                                        // Shows progress while deleting is true. It reverts to
                                        // "删除" when either failure path or deleteRecord clears the
                                        // flag.
                                        text(if (deleting) "删除中…" else "删除")
                                        fontSize(15f)
                                        color(Color(0xFFFF3B30L))
                                        fontWeightBold()
                                    }
                                }
                                // A tap during an ongoing delete does nothing, because
                                // showDeleteConfirm returns early while deleting is true.
                                event { click { _: ClickParams -> ctx.showDeleteConfirm() } }
                            }
                        }
                    }
                    buildPopup(ctx)
                    View {
                        attr { height(16f) }
                    }
                }
                // 底部 banner 广告（收到广告后占 56，出错时高度归 0）
                addAdBannerView {
                    attr {
                        // The banner's height changes from 0 to 56 only after an ad arrives, so
                        // the layout above it shrinks by 56 at that moment.
                        height(if (bannerVisible) 56f else 0f)
                        setPlace("common")
                    }
                    event {
                        // Receiving an ad reveals the banner. An error sets it back to hidden even
                        // if an earlier ad had already been shown.
                        setAdReceiveHandler { bannerVisible = true }
                        setAdErrorHandler { _, _ -> bannerVisible = false }
                    }
                }
            }
        }
    }

    companion object
}
