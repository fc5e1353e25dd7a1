/*
 * Shows a page where the user supplies a magnet link and starts a background torrent download. The
 * page body stacks a fixed action row, a scroller with the hero card, the paste card, the guide
 * card and a footnote, and finally the popup layer. The observable link holds the current text.
 * Typing, automatic clipboard recognition on appear, the paste button and the clear button all
 * write to it, and the non-typing paths also push the same text into the input view through
 * inputRef. Starting a download passes link through FetchPage.extractMagnet and hands the result
 * to TorrentModule, whose callback shows a success or failure dialog. The companion object holds
 * only attribute setters for the views.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.ad.setPagerTimeout
import app.download.FetchPage
import app.media2.TorrentModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.ViewRef
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.InputAttr
import com.tencent.kuikly.core.views.InputParams
import com.tencent.kuikly.core.views.InputView
import com.tencent.kuikly.core.views.Input
import com.tencent.kuikly.core.views.ScrollerAttr
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

/**
 * Page state is two fields. The first is inputRef, which stays null until the Input's ref callback
 * runs during build. The second is link, an observable string starting empty, which every handler
 * reads or writes through the ctx parameter.
 */
internal class MagnetDownloadPage : BasePager() {
    /** 磁力链接输入框引用 */
    private var inputRef: ViewRef<InputView>? = null
    /** 当前磁力链接 */
    internal var link by observable(ObservableThreadSafetyMode.NONE, "")

    /**
     * The returned lambda runs with a ViewContainer as receiver, so the page itself must be
     * captured beforehand.
     */
    override fun body(): ViewContainer<*, *>.() -> Unit {
        // Inside the lambda below, this means the container, so ctx is what lets buildPage reach
        // page members.
        val ctx = this
        return {
            buildPage(ctx)
        }
    }

    /** 页面出现时识别剪贴板 */
    override fun pageDidAppear() {
        // The base class's appear handling runs first, before clipboard recognition is scheduled.
        super.pageDidAppear()
        val ctx = this
        // recognizeClipboard is deferred through setPagerTimeout(300) rather than called inline,
        // and it receives the page captured as ctx.
        setPagerTimeout(300) { recognizeClipboard(ctx) }
    }

    // region 构建页面
    /** 构建页面 */
    private fun ViewContainer<*, *>.buildPage(ctx: MagnetDownloadPage) {
        // This root container takes the full page height, paints the page background and is padded
        // down by the status bar height.
        View {
            attr {
                styleContent(ctx, this)
            }
            // The action row is built outside the scroller, so it stays fixed while the content
            // scrolls.
            buildActionRow(ctx)
            // 主内容区域
            Scroller {
                // With flex 1 the scroller fills whatever height remains under the 52-high action
                // row.
                attr(FlexScrollerAttr)
                buildHeroCard(this)
                buildPasteCard(ctx, this)
                buildGuide(this)
                buildGuideBody(this)
                // 底部占位
                buildSpacer(this)
            }
            // The popup is added after the scroller, so it is the last child of the root
            // container.
            buildPopup(ctx)
        }
    }
    // endregion

    // region 构建动作行
    /** 构建动作行 */
    private fun ViewContainer<*, *>.buildActionRow(ctx: MagnetDownloadPage) {
        // The row has a 52-square back button on the left, a flex title in the middle and the
        // manage button on the right.
        Row {
            attr {
                styleActionRow(this)
            }
            // 返回按钮
            Button {
                attr {
                    styleBackButton(this)
                }
                event {
                    click {
                        // Delegates to closePage on the captured page.
                        onBackClick(ctx)
                    }
                }
            }
            // 标题
            Text {
                attr {
                    styleVideoTitle(this)
                }
            }
            Button {
                attr {
                    styleManageButton(this)
                }
                event {
                    click {
                        // Opens the resource manager page.
                        onManageClick(ctx)
                    }
                }
            }
        }
    }
    // endregion

    // region 构建引导文字
    /** 构建引导文字 */
    private fun buildGuideBody(parent: ViewContainer<*, *>) {
        // This is the footnote under the guide card, styled by styleGuideBody.
        parent.Text {
            attr {
                styleGuideBody(this)
            }
        }
    }
    // endregion

    // region 处理点击操作
    /** 打开下载管理页面 */
    private fun openResourceManager() {
        // Opens the route named resourceManager with an empty JSONObject as its parameters. The
        // success dialog's callback reuses this same call.
        getPager().acquireModule<RouterModule>("KRRouterModule").openPage("resourceManager", JSONObject())
    }

    /** 返回按钮点击 */
    private fun onBackClick(ctx: MagnetDownloadPage) {
        ctx.closePage()
    }

    /** 下载管理点击 */
    private fun onManageClick(ctx: MagnetDownloadPage) {
        ctx.openResourceManager()
    }
    // endregion

    // region 构建复制卡片
    /** 构建复制卡片 */
    private fun buildPasteCard(ctx: MagnetDownloadPage, parent: ViewContainer<*, *>) {
        // The paste card holds three parts in order: the title row with the paste button, the
        // input row, and the clear and start buttons.
        parent.View {
            attr {
                stylePasteCard(this)
            }
            // 标题行
            buildLinkRow(ctx)
            // 输入行
            buildInputRow(ctx)
            // 按钮行
            buildButtonRow(ctx)
        }
    }
    // endregion

    // region 构建组件
    private fun ViewContainer<*, *>.buildLinkRow(ctx: MagnetDownloadPage) {
        Row {
            attr {
                styleLinkRow(this)
            }
            Text {
                attr {
                    styleLinkLabel(this)
                }
            }
            // The spacer has flex 1 and absorbs the free width, pushing the paste button to the
            // right edge.
            View {
                attr {
                    styleLinkSpacer(this)
                }
            }
            Button {
                attr {
                    stylePasteButton(this)
                }
                event {
                    click {
                        onPasteClick(ctx)
                    }
                }
            }
        }
    }

    private fun ViewContainer<*, *>.buildInputRow(ctx: MagnetDownloadPage) {
        View {
            attr {
                styleInputRow(this)
            }
            Input {
                // Keeps the view reference so that clearInput and setMagnetLink can change the
                // shown text later.
                ref { ctx.inputRef = it }
                attr {
                    styleInput(this)
                }
                event {
                    // Every edit copies the text into link, so link tracks typed input rather than
                    // only programmatic changes.
                    textDidChange { param: InputParams -> onInputChanged(ctx, param) }
                }
            }
        }
    }

    private fun ViewContainer<*, *>.buildButtonRow(ctx: MagnetDownloadPage) {
        // Clear has a fixed width of 96 plus a right margin of 12, and start flexes into the rest
        // of the row.
        Row {
            attr {
                styleTopRow(this)
            }
            // 清空按钮
            Button {
                attr {
                    styleClearButton(this)
                }
                event {
                    click {
                        onClearClick(ctx)
                    }
                }
            }
            Button {
                attr {
                    styleStartButton(this)
                }
                event {
                    click {
                        onStartClick(ctx)
                    }
                }
            }
        }
    }
    // endregion

    // region 构建卡片
    private fun buildHeroCard(parent: ViewContainer<*, *>) {
        // A dark gradient card carries the title and the hint text.
        parent.View {
            attr {
                styleHeroCard(this)
            }
            Text {
                attr {
                    styleHeroTitle(this)
                }
            }
            buildHeroHint(this)
        }
    }

    private fun buildHeroHint(parent: ViewContainer<*, *>) {
        parent.Text {
            attr {
                styleHeroHint(this)
            }
        }
    }

    private fun buildGuide(parent: ViewContainer<*, *>) {
        parent.View {
            attr {
                styleGuideCard(this)
            }
            // 标题
            Text {
                attr {
                    styleGuideTitle(this)
                }
            }
            // Three step rows numbered 1 to 3, each passed a number, a short title and a detail
            // line.
            row("1", "复制磁力链接", "在浏览器、网盘或其他 App 中长按复制")
            row("2", "粘贴到本页", "点「粘贴」自动读取剪贴板，也可手动输入")
            row("3", "开始下载", "任务在后台下载，可在下载管理中边下边看")
        }
    }

    /** 构建底部占位 */
    private fun buildSpacer(parent: ViewContainer<*, *>) {
        parent.View {
            attr {
                styleSpacer(this)
            }
        }
    }
    // endregion

    // region 页面事件
    /** 识别剪贴板中的磁力链接 */
    private fun recognizeClipboard(ctx: MagnetDownloadPage) {
        // Reads the clipboard text and keeps only an extracted magnet. It fills the field only
        // while link is empty, so a link already typed or pasted is never overwritten. For
        // example, with link "abc" and a magnet on the clipboard, nothing changes.
        ctx.bridgeModule.onText { text ->
            val magnet = FetchPage.findMagnetLink(text)
            if (magnet != null && ctx.link.isEmpty()) {
                ctx.setMagnetLink(magnet, "已识别剪贴板中的磁力链接")
            }
        }
    }

    /** 清空按钮点击 */
    private fun onClearClick(ctx: MagnetDownloadPage) {
        ctx.clearInput()
    }

    /** 下载任务创建结果 */
    private fun onTorrentCreated(ctx: MagnetDownloadPage, status: Int, hash: String, msg: String) {
        // Status 0 counts as success. Any other status shows the failure dialog, which uses msg
        // or, if msg is empty, a default hint to check the link. The hash is not read here.
        if (status == 0) {
            // The trailing lambda given to showDialog opens the resource manager so the user can
            // follow the new task.
            ctx.showAlert("下载任务已创建", "磁力任务已在后台下载，可在「下载管理」查看进度或边下边看。", "知道了", "查看下载") {
                ctx.openResourceManager()
            }
        } else {
            ctx.showAlert("下载任务创建失败", msg.ifEmpty { "请检查磁力链接后重试" })
        }
    }

    /** 开始下载点击 */
    private fun onStartClick(ctx: MagnetDownloadPage) {
        ctx.startDownload()
    }

    /** 输入框文字变化 */
    private fun onInputChanged(ctx: MagnetDownloadPage, param: InputParams) {
        // link is set to the raw text as typed, and nothing is validated until start is pressed.
        ctx.link = param.text
    }

    /** 粘贴按钮点击 */
    private fun onPasteClick(ctx: MagnetDownloadPage) {
        ctx.pasteFromClipboard()
    }
    // endregion

    // region 设置数据
    /** 清空输入框 */
    private fun clearInput() {
        // The observable and the input view are cleared separately, because setting link does not
        // change the view's text.
        link = ""
        inputRef?.view?.setText("")
    }

    /** 设置磁力链接并提示 */
    private fun setMagnetLink(magnet: String, message: String) {
        // Writes link, mirrors it into the input view if one exists, then posts the message
        // through postEvent.
        link = magnet
        inputRef?.view?.setText(magnet)
        postEvent(message)
    }

    /** 粘贴剪贴板 */
    fun pasteFromClipboard() {
        // Unlike automatic recognition, this path always replaces the current link when a magnet
        // is found and posts a notice when none is found.
        bridgeModule.onText { text ->
            val magnet = FetchPage.findMagnetLink(text)
            if (magnet == null) {
                postEvent("剪贴板中没有磁力链接")
            } else {
                setMagnetLink(magnet, "已粘贴剪贴板中的磁力链接")
            }
        }
    }

    /** 开始下载 */
    private fun startDownload() {
        // link may hold hand-typed text, so it goes through extractMagnet here. A null result
        // posts the format hint and returns before any module is touched.
        val magnet = FetchPage.findMagnetLink(link)
        if (magnet == null) {
            postEvent("请粘贴有效的磁力链接（magnet:?xt=urn:btih:...）")
            return
        }
        // The native module is looked up on every start rather than cached.
        val module = getPager().acquireModule<TorrentModule>("NativeTorrentModule")
        val page = this
        // The callback receives status, hash and msg, and forwards them with the captured page to
        // onTorrentCreated.
        module.addMagnetDownload(magnet) { status: Int, hash, msg -> onTorrentCreated(page, status, hash, msg) }
    }
    // endregion

    // region 静态方法
    companion object {
        /** 样式：内容区域 */
        private fun styleContent(ctx: MagnetDownloadPage, attr: DivAttr) {
            // With flex 1 the root fills the pager, and the top padding keeps content below the
            // status bar.
            attr.flex(1f)
            attr.backgroundColor(ThemeColors.pageBackground())
            attr.paddingTop(ctx.pagerData.statusBarHeight)
        }

        /** 样式：动作行 */
        private fun styleActionRow(attr: ContainerAttr) {
            // The row is 52 high, the same as the back button's 52 by 52 square, so the button
            // fills its height.
            attr.height(52f)
            attr.backgroundColor(ThemeColors.surface())
            attr.flexDirectionRow()
            attr.alignItemsCenter()
        }

        /** 样式：返回按钮 */
        private fun styleBackButton(attr: ButtonAttr) {
            // The 52 by 52 size matches the action row height, and the title is centered in it.
            attr.size(52f, 52f)
            attr.allCenter()
            attr.titleAttr {
                text("‹")
                fontSize(28f)
                color(ThemeColors.textPrimary())
            }
        }

        /** 样式：滚动区域 */
        private val FlexScrollerAttr: ScrollerAttr.() -> Unit = { flex(1f) }

        /** 样式：标题 */
        private fun styleVideoTitle(attr: TextAttr) {
            // The title's flex 1 takes the free width, which pushes the manage button to the
            // right.
            attr.flex(1f)
            attr.fontSize(17f)
            attr.fontWeightBold()
            attr.color(ThemeColors.textPrimary())
            attr.text("视频下载")
        }

        /** 样式：管理按钮 */
        private fun styleManageButton(attr: ButtonAttr) {
            attr.height(28f)
            attr.marginRight(12f)
            attr.padding(12f)
            // A radius of 14 is half the 28 height, which gives pill ends.
            attr.borderRadius(14f)
            // Same fixed light fill as the paste button, so the two small actions match.
            attr.backgroundColor(Color(0xFFEAF4FF))
            attr.titleAttr {
                text("下载管理")
                fontSize(12f)
                color(ThemeColors.primary())
                fontWeightBold()
            }
        }

        /** 样式：引导卡片 */
        private fun styleGuideCard(attr: DivAttr) {
            // Left and right margins of 16 align this card with the other cards. marginTop 12
            // separates it from the paste card.
            attr.margin(left = 16f, right = 16f)
            attr.marginTop(12f)
            attr.padding(16f)
            attr.borderRadius(16f)
            attr.backgroundColor(ThemeColors.surface())
            attr.boxShadow(ThemeColors.cardShadow())
        }

        /** 样式：卡片标题 */
        private fun styleGuideTitle(attr: TextAttr) {
            attr.fontSize(13f)
            attr.color(ThemeColors.textSecondary())
            attr.fontWeightBold()
            attr.text("操作引导")
        }

        /** 样式：引导文字 */
        private fun styleGuideBody(attr: TextAttr) {
            // The footnote shares the 16 side margins with the cards so its text edges line up
            // with them.
            attr.margin(left = 16f, right = 16f)
            attr.marginTop(12f)
            attr.fontSize(11f)
            attr.lineHeight(17f)
            attr.color(ThemeColors.textSecondary())
            attr.text("下载全程在本机完成，不消耗抓取次数与积分。")
        }

        /** 样式：顶部行 */
        private fun styleTopRow(attr: ContainerAttr) {
            // The margin of 16 sets the button row apart from the input row above.
            attr.marginTop(16f)
            attr.flexDirectionRow()
            attr.alignItemsCenter()
        }

        /** 样式：清空按钮 */
        private fun styleClearButton(attr: ButtonAttr) {
            attr.width(96f)
            attr.height(48f)
            attr.marginRight(12f)
            // A radius of 24 on a 48-high button rounds it fully into a pill, and the start button
            // uses the same values.
            attr.borderRadius(24f)
            attr.backgroundColor(ThemeColors.fillLight())
            attr.titleAttr {
                text("清空")
                fontSize(15f)
                color(ThemeColors.textSecondary())
                fontWeightBold()
            }
        }

        /** 样式：开始下载按钮 */
        private fun styleStartButton(attr: ButtonAttr) {
            // The start button's flex 1 fills the row width that remains after the clear button's
            // 96 width and 12 margin.
            attr.flex(1f)
            attr.height(48f)
            attr.borderRadius(24f)
            // The fill runs top to bottom from primary to primaryDark.
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM,
                ColorStop(ThemeColors.primary(), 0f),
                ColorStop(ThemeColors.primaryDark(), 1f)
            )
            attr.titleAttr {
                text("开始下载")
                fontSize(16f)
                // The surface color is used as the text color so the title contrasts with the
                // primary gradient.
                color(ThemeColors.surface())
                fontWeightBold()
            }
        }

        /** 样式：填充间隔 */
        private fun styleSpacer(attr: DivAttr) {
            // The 16-high gap at the end keeps the footnote off the scroller's bottom edge.
            attr.height(16f)
        }

        /** 样式：输入行 */
        private fun styleInputRow(attr: DivAttr) {
            attr.marginTop(10f)
            // A height of 46 with padding 12 on each side leaves 22 for the 13-size input text.
            attr.height(46f)
            attr.padding(12f)
            attr.borderRadius(10f)
            attr.backgroundColor(ThemeColors.fillLight())
        }

        /** 样式：输入框 */
        private fun styleInput(attr: InputAttr) {
            // With flex 1 the input fills the padded input row.
            attr.flex(1f)
            attr.fontSize(13f)
            attr.color(ThemeColors.textPrimary())
            attr.placeholder("粘贴磁力链接（magnet:?xt=urn:btih:...）")
            attr.placeholderColor(ThemeColors.textSecondary())
        }

        /** 样式：复制卡片 */
        private fun stylePasteCard(attr: DivAttr) {
            // margin(16) sets every side, and the following marginTop(0) overrides only the top.
            // The 16 bottom margin of the hero card above therefore provides the gap.
            attr.margin(16f)
            attr.marginTop(0f)
            attr.padding(18f)
            attr.borderRadius(16f)
            attr.backgroundColor(ThemeColors.surface())
            attr.boxShadow(ThemeColors.cardShadow())
        }

        /** 样式：链接行 */
        private fun styleLinkRow(attr: ContainerAttr) {
            attr.flexDirectionRow()
            attr.alignItemsCenter()
        }

        /** 样式：粘贴按钮 */
        private fun stylePasteButton(attr: ButtonAttr) {
            // Same height, radius and fill as the manage button, so both small pills look alike.
            attr.height(28f)
            attr.padding(12f)
            attr.borderRadius(14f)
            attr.backgroundColor(Color(0xFFEAF4FF))
            attr.titleAttr {
                text("粘贴")
                fontSize(12f)
                color(ThemeColors.primary())
                fontWeightBold()
            }
        }

        /** 样式：链接标题 */
        private fun styleLinkLabel(attr: TextAttr) {
            attr.fontSize(15f)
            attr.color(ThemeColors.textPrimary())
            attr.fontWeightBold()
            attr.text("磁力链接")
        }

        /** 样式：链接填充 */
        private fun styleLinkSpacer(attr: DivAttr) {
            // Only flex 1 is set, so this view has no content and just takes the free width in the
            // link row.
            attr.flex(1f)
        }

        /** 样式：英雄卡片 */
        private fun styleHeroCard(attr: DivAttr) {
            // Margin 16 on all sides, including the bottom margin that the paste card relies on
            // for spacing.
            attr.margin(16f)
            attr.padding(18f)
            attr.borderRadius(16f)
            // The gradient uses fixed dark colors instead of ThemeColors, so the card looks the
            // same under any theme.
            attr.backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(Color(0xFF2A3140), 0f),
                ColorStop(Color(0xFF3C465A), 1f)
            )
            attr.boxShadow(ThemeColors.cardShadow())
        }

        /** 样式：英雄标题 */
        private fun styleHeroTitle(attr: TextAttr) {
            attr.fontSize(17f)
            // The surface color is used for the text so it contrasts with the dark gradient.
            attr.color(ThemeColors.surface())
            attr.fontWeightBold()
            attr.text("复制磁力链接")
        }

        /** 样式：英雄提示 */
        private fun styleHeroHint(attr: TextAttr) {
            attr.marginTop(8f)
            attr.fontSize(12f)
            attr.lineHeight(18f)
            // The hint uses a fixed grey that is lighter than the dark background and dimmer than
            // the title.
            attr.color(Color(0xFFB0BEC5))
            attr.text("在浏览器 / 网盘 / 资源站中找到磁力链接，长按复制（以 magnet:?xt=urn:btih: 开头），回到本页粘贴即可开始下载。")
        }
    }
    // endregion
}
