/*
 * Shows the result of a processing step: it reads the title, file name, path, size and kind from
 * the page parameters, records them in the local cache database, and renders a header, a summary
 * card and a file card with preview and save buttons, followed by ads. The observable fields drive
 * re-rendering, so setting `saving`, `saved` or the ad fields from callbacks updates the button
 * label and ad heights. Saving goes through the native media module and, when it reports code 2,
 * requests storage permission and calls `save()` again.
 */
package app.audio2

import app.ad.BasePager
import app.ad.addAdBannerView
import app.ad.addNativeExpressView
import app.ad.buildPopup
import app.media2.CacheDbModule
import app.media2.NativeMediaModule
import app.media2.PermissionModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

// 处理结果页：结果概览、文件卡片（预览 / 保存到本机）与广告。
class MediaDetailPage : BasePager() {

    internal var funcTitle by observable("")
    internal var fileName by observable("")
    internal var filePath by observable("")
    internal var fileSize by observable(0L)
    /**
     * Defaults to "video" when the parameter is absent; it is only read together with `fileName`
     * to work out `mediaType`.
     */
    internal var kind by observable("video")
    /**
     * `saved` and `saving` together act as the save state machine: `save()` ignores taps while
     * either is true, and the save button label reads them.
     */
    internal var saved by observable(false)
    internal var saving by observable(false)
    /**
     * `bannerVisible` and the express ad fields are set only by the ad callbacks in `body()`;
     * `expressAdFailed` decides whether the banner fallback is built at all.
     */
    internal var bannerVisible by observable(false)
    internal var expressAdHeight by observable(0f)
    internal var expressAdFailed by observable(false)

    /**
     * Recomputed on every read rather than cached, so it always reflects the current `fileName`
     * and `kind`; only "image" and "audio" get special handling in this page, and every other
     * value is treated as video.
     */
    val mediaType: String get() = fileCategory(fileName, kind)
    val mediaLabel: String get() = fileTypeLabel(fileName, mediaType)

    override fun created() {
        super.created()
        // The defaults apply only when a key is missing, so a present but empty "funcTitle" stays
        // empty here.
        funcTitle = pagerData.params.optString("funcTitle", "处理完成")
        fileName = pagerData.params.optString("name", "")
        filePath = pagerData.params.optString("path", "")
        fileSize = pagerData.params.optLong("size", 0L)
        kind = pagerData.params.optString("kind", "video")
        // A result row is inserted on every creation of the page, even when no path was passed.
        getPager().acquireModule<CacheDbModule>("NativeSQLiteModule")
            .insertResult(funcTitle, fileName, filePath, fileSize, mediaType)
        // The resource upsert needs a path because its key is built from it, e.g. "tool:/a/b.mp4";
        // when `funcTitle` is empty the file name is used as the title instead.
        if (filePath.isNotEmpty()) {
            getPager().acquireModule<CacheDbModule>("NativeSQLiteModule")
                .upsertResource("tool", mediaType, "tool:$filePath", fileName, funcTitle.ifEmpty { fileName }, filePath, size = fileSize)
        }
    }

    // 预览：按文件类型跳转对应页面
    fun openPreview() {
        // The target page depends on `mediaType`: image previews receive the file under "path",
        // and the music and video players receive it under "url".
        val params = JSONObject()
        params.put("title", fileName)
        val route = when (mediaType) {
            "image" -> { params.put("path", filePath); "imagePreview" }
            "audio" -> { params.put("url", filePath); "musicPlayer" }
            else -> { params.put("url", filePath); "videoPlayer" }
        }
        getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage(route, params)
    }

    // 保存到本机；缺少存储权限时申请后重试
    fun save() {
        // Blocks repeated taps while a native save is still pending, and makes further taps do
        // nothing once the file has been saved.
        if (saved || saving) return
        saving = true
        getPager().acquireModule<NativeMediaModule>("NativeMediaModule")
            .saveToDevice(filePath) { code, message ->
                if (code == 0) {
                    saving = false
                    saved = true
                    // Uses the same "tool" category and file path as the upsert in `created()`, so
                    // the row written there is the one marked as saved.
                    getPager().acquireModule<CacheDbModule>("NativeSQLiteModule").markResourceSaved("tool", filePath, true)
                    postEvent(message.ifEmpty { "已保存到本机" })
                } else if (code == 2) {
                    // `saving` is cleared before the permission request so that the retried
                    // `save()` call gets past the guard at the top of the method; if permission is
                    // denied, only a message is shown and the state is left ready for another tap.
                    saving = false
                    getPager().acquireModule<PermissionModule>("NativePermissionModule")
                        .requestPermission("android.permission.WRITE_EXTERNAL_STORAGE") { granted, _ ->
                            if (granted) save() else postEvent("未授予存储权限，无法保存")
                        }
                } else {
                    // Any code other than 0 or 2 counts as a failure; the native message is shown
                    // when there is one, otherwise a generic text.
                    saving = false
                    postEvent(message.ifEmpty { "保存失败" })
                }
            }
    }

    override fun body(): ViewBuilder {
        // Captured because `this` inside the nested builder lambdas refers to the view being
        // built, not to the page.
        val ctx = this
        return {
            View {
                attr { flex(1f); backgroundColor(ThemeColors.pageBackground()); paddingTop(ctx.pagerData.statusBarHeight) }
                // 头部：返回 + 标题
                Row {
                    attr {
                        height(52f); backgroundColor(ThemeColors.surface())
                        flexDirectionRow(); alignItemsCenter()
                    }
                    Button {
                        attr { size(52f, 52f); allCenter(); titleAttr { text("‹"); fontSize(28f); color(ThemeColors.textPrimary()) } }
                        // If the pager is not a `BasePager`, the safe cast yields null and the
                        // click does nothing.
                        event { click { (getPager() as? BasePager)?.closePage() } }
                    }
                    Text {
                        attr { fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary()); text("处理结果") }
                    }
                }
                Scroller {
                    attr { flex(1f) }
                    View { attr { height(16f) } }

                    // 结果概览卡片（图标 + 标题 + 提示）
                    View {
                        attr { margin(16f); marginTop(0f); padding(24f); borderRadius(16f); backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow()); allCenter() }
                        View {
                            attr { size(64f, 64f); borderRadius(32f); backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)); allCenter() }
                            Text { attr {
                                fontSize(30f); color(ThemeColors.white()); text("✓")
                            } }
                        }
                        Text {
                            attr { marginTop(14f); fontSize(17f); color(ThemeColors.textPrimary()); fontWeightBold(); text(ctx.funcTitle) }
                        }
                        Text {
                            attr { marginTop(6f); fontSize(13f); color(ThemeColors.textSecondary()); text("处理完成，可保存到本机") }
                        }
                    }

                    // 文件卡片
                    View {
                        attr { margin(16f); marginTop(0f); padding(16f); borderRadius(16f); backgroundColor(ThemeColors.surface()); boxShadow(ThemeColors.cardShadow()) }
                        Row {
                            attr { flexDirectionRow(); alignItemsCenter() }
                            View {
                                attr { size(44f, 44f); borderRadius(12f); backgroundLinearGradient(Direction.TO_BOTTOM_RIGHT, ColorStop(ThemeColors.gradientStart(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f)); allCenter() }
                                Text { attr { fontSize(18f); color(ThemeColors.white()); text(
                                    when (ctx.mediaType) { "image" -> "🖼"; "audio" -> "♪"; else -> "▶" }
) } }
                            }
                            View {
                                attr { marginLeft(12f); flex(1f) }
                                Text { attr { fontSize(14f); color(ThemeColors.textPrimary()); fontWeightBold(); lines(1); text(ctx.fileName) } }
                                Text { attr { marginTop(4f); fontSize(12f); color(ThemeColors.textSecondary()); text("${ctx.mediaLabel} · ${formatFileSize(ctx.fileSize)}") } }
                            }
                        }
                        Row {
                            attr { marginTop(16f) }
                            // 预览
                            Button {
                                attr {
                                    flex(1f); height(46f); borderRadius(23f)
                                    backgroundColor(ThemeColors.mutedBackground())
                                    marginRight(12f)
                                    titleAttr { text("预览"); fontSize(15f); color(ThemeColors.primary()); fontWeightBold() }
                                }
                                event { click { ctx.openPreview() } }
                            }
                            // 保存到本机
                            Button {
                                attr {
                                    flex(1f); height(46f); borderRadius(23f)
                                    backgroundLinearGradient(Direction.TO_BOTTOM, ColorStop(ThemeColors.primary(), 0f), ColorStop(ThemeColors.gradientEnd(), 1f))
                                    titleAttr {
                                        // `saved` is checked before `saving`, so a finished save
                                        // always shows the done label.
                                        text(when {
                                            ctx.saved -> "已保存 ✓"
                                            ctx.saving -> "保存中…"
                                            else -> "保存到本机"
                                        })
                                        fontSize(15f); color(ThemeColors.white()); fontWeightBold()
                                    }
                                }
                                event { click { ctx.save() } }
                            }
                        }
                    }

                    buildPopup(ctx)
                    View { attr { height(16f) } }
                    // The express ad starts with height 0, so it takes no space until
                    // `setOnAdReceive` supplies a real height `h`; on error it collapses to 0
                    // again and sets the failure flag that brings in the banner.
                    addNativeExpressView({
                        attr {
                            height(ctx.expressAdHeight)
                            setAspectRatio(0.9f)
                            marginTop(32f)
                        }
                        event {
                            setOnAdReceive { h -> ctx.expressAdHeight = h }
                            setOnAdError { _, _ -> ctx.expressAdHeight = 0f; ctx.expressAdFailed = true }
                        }
                    })
                    // The banner is only created after the express ad has failed, so at most one
                    // of the two ad slots is filled at a time.
                    vif({ ctx.expressAdFailed }) {
                        addAdBannerView(
                            {
                                attr {
                                    // The banner stays 0 high until an ad arrives, e.g. 56 after a
                                    // receive and back to 0 after an error.
                                    height(if (ctx.bannerVisible) 56f else 0f)
                                    setPlace("common")
                                }
                                event {
                                    setAdReceiveHandler { ctx.bannerVisible = true }
                                    setAdErrorHandler { _, _ -> ctx.bannerVisible = false }
                                }
                            })
                    }
                }
            }
        }
    }

    companion object
}
