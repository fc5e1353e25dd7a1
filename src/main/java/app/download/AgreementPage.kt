/*
 * Builds a user-agreement page for a Kuikly pager. createAgreementSections assembles six titled
 * text sections and picks the ad-and-points notices by platform. makePageRenderer returns a
 * builder lambda that lays out a full-height column, padded below the status bar, holding a fixed
 * header row, a scrolling body and whatever buildPopup adds. Each build function creates one child
 * view and hands its attributes to a matching style function, so structure and styling stay in
 * separate functions. The header's back button asks the router module to close the current page.
 */
package app.download

import app.ad.BasePager
import app.ad.buildPopup
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.ClickParams
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.ScrollerView
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.compose.ButtonAttr
import com.tencent.kuikly.core.views.compose.ButtonEvent
import com.tencent.kuikly.core.views.compose.ButtonView
import com.tencent.kuikly.core.views.layout.Row
import com.tencent.kuikly.core.views.layout.RowView

/**
 * Android ad-SDK notice paragraphs, placed at the start of section four when
 * createAgreementSections receives isHarmony = false.
 */
val ANDROID_SDK_NOTICES: List<String> = listOf(
        "本应用通过展示第三方广告维持运营，接入优量汇 Android SDK 与穿山甲 Android SDK，用于展示开屏、Banner、激励视频与信息流广告；观看激励视频可获得积分奖励。",
        "上述 SDK 会收集设备标识符（如 OAID、Android ID）、IP 地址、网络状态、设备型号与系统版本、应用安装列表、加速度传感器信息，仅用于广告投放、效果统计与反作弊。其中加速度传感器信息由 SDK 在广告请求、展示与交互时通过系统传感器接口本机读取，用于识别设备姿态与广告交互状态（如互动广告的摇一摇跳转）并进行广告反作弊校验，不用于记录运动轨迹或位置，原始传感器数据不上传、不存储。在应用处于静默状态或后台运行时，上述 SDK 以特定频次收集上述信息：每次广告请求触发一次，单次运行期间同一 SDK 收集频率不超过每 30 分钟 1 次。",
        "本应用未申请位置、通讯录、通话记录、日历、短信、相册等权限，不会读取 IMEI、IMSI、设备 MAC 地址等信息。",
        "两款广告 SDK 的信息收集范围与隐私保护措施详见《隐私政策》及对应 SDK 开发者的隐私政策。"
)

/**
 * HarmonyOS notice paragraphs, chosen when isHarmony is true. Both lists hold four paragraphs, so
 * section four has six paragraphs on either platform.
 */
val HARMONY_SDK_NOTICES: List<String> = listOf(
        "本应用通过展示第三方广告维持运营，鸿蒙版接入优量汇 HarmonyOS SDK（@gdt/gdt-union-sdk），并申请跟踪授权（ohos.permission.APP_TRACKING_CONSENT）以获取 OAID，用于展示开屏、Banner、激励视频与信息流广告；观看激励视频可获得积分奖励。你可在系统设置中随时关闭该授权。",
        "上述 SDK 会在广告请求时收集设备标识符（OAID）、IP 地址、网络状态与运营商、设备型号与系统版本、屏幕参数，仅用于广告投放、效果统计与反作弊。在应用处于静默状态或后台运行时，每次广告请求触发一次收集，单次运行期间同一 SDK 收集频率不超过每 30 分钟 1 次。",
        "鸿蒙系统不提供 Android ID，本应用及广告 SDK 在鸿蒙端不会读取 Android ID、应用安装列表与传感器信息，也不会读取 IMEI、IMSI、设备 MAC 地址。",
        "本应用未申请位置、通讯录、通话记录、日历、短信、相册等权限。广告 SDK 的信息收集范围与隐私保护措施详见《隐私政策》及优量汇隐私政策。"
)

/**
 * Returns six sections in fixed display order, and only section four depends on isHarmony. Each
 * call builds new ContentSection objects and a new array, so callers never share one result list.
 */
internal fun createAgreementSections(isHarmony: Boolean): List<ContentSection> {
    val serviceSection = ContentSection(
            title = "一、服务说明",
            paragraphs = listOf(
                    "本应用由示例软件工作室开发与运营，是一款音视频素材处理与保存工具，提供素材保存以及本地视频处理（音频提取、视频水印、MD5 修改、尺寸调整、音频剪切、图片合成视频）等功能。",
                    "本应用采用积分制，部分功能或服务可能消耗积分，积分可通过观看激励视频等方式获取。",
                    "部分功能需登录后使用，登录即视为你已阅读并同意本协议与《隐私政策》。"
            )
    )
    val usageSection = ContentSection(
            title = "二、使用规范",
            paragraphs = listOf(
                    "你承诺仅将本应用用于个人学习、欣赏等合法用途，不用于任何商业用途。",
                    "你应仅保存自己有权使用的内容，并遵守内容来源平台的服务条款与规则。",
                    "不得利用本应用从事侵犯他人著作权、名誉权、隐私权等合法权益的行为。",
                    "不得对本应用进行反向工程、批量调用接口，或以任何方式干扰服务的正常运行。"
            )
    )
    val copyrightSection = ContentSection(
            title = "三、内容版权",
            paragraphs = listOf(
                    "通过本应用保存的视频、音频、封面等内容，其版权归原权利人及来源平台所有。",
                    "保存内容仅供个人离线欣赏，未经权利人许可不得传播、转载或用于其他用途。",
                    "因你使用保存内容产生的任何纠纷或法律责任，由你自行承担。"
            )
    )
    // The chosen notice list is joined with the two points paragraphs through List plus, which
    // builds a new list (4 + 2 = 6 items) and leaves both top-level constants unchanged.
    val adNotices = if (isHarmony) {
        HARMONY_SDK_NOTICES
    } else {
        ANDROID_SDK_NOTICES
    }
    val sections: Array<ContentSection> = arrayOf(
            serviceSection,
            usageSection,
            copyrightSection,
            ContentSection(
                    title = "四、广告与积分",
                    paragraphs = adNotices + listOf(
                            "积分可用于应用内指定功能或服务，具体消耗规则以功能页面说明为准。",
                            "积分不具有货币价值，不可转让、不可提现。"
                    )
            ),
            ContentSection(
                    title = "五、免责声明",
                    paragraphs = listOf(
                            "素材保存能力依赖各平台公开接口，平台规则变化可能导致功能暂时不可用。",
                            "因不可抗力、网络原因或第三方平台策略调整导致的服务中断，本应用不承担赔偿责任。"
                    )
            ),
            ContentSection(
                    title = "六、协议变更",
                    paragraphs = listOf(
                            "我们可能适时修订本协议，更新后的协议将在本页面公布。",
                            "继续使用本应用即视为你接受变更后的协议。"
                    )
            )
    )

    // asList wraps the array as a fixed-size List backed by that array.
    return sections.asList()
}

/**
 * Returns a receiver lambda rather than building views. Nothing is created until the caller
 * invokes it on a container, and then `this` is that container. All arguments are captured, so
 * every invocation renders the same titles and sections.
 */
internal fun makePageRenderer(
        pager: BasePager,
        headerTitle: String,
        footerTitle: String,
        footerNote: String,
        sections: List<ContentSection>
): ViewContainer<*, *>.() -> Unit = {
    renderPage(
            pager = pager,
            headerTitle = headerTitle,
            sections = sections,
            footerTitle = footerTitle,
            footerNote = footerNote,
            container = this
    )
}

private fun renderPage(
        pager: BasePager,
        headerTitle: String,
        sections: List<ContentSection>,
        footerTitle: String,
        footerNote: String,
        container: ViewContainer<*, *>
) {
    // A single outer View holds the whole page, which makes the header, the scroller and the popup
    // siblings inside one container.
    container.View {
        buildPageView(
                pager = pager,
                headerTitle = headerTitle,
                sections = sections,
                footerTitle = footerTitle,
                footerNote = footerNote,
                divView = this
        )
    }
}

private fun buildPageView(
        pager: BasePager,
        headerTitle: String,
        sections: List<ContentSection>,
        footerTitle: String,
        footerNote: String,
        divView: DivView
) {
    divView.attr {
        stylePageView(pager = pager, divAttr = this)
    }
    // The header row is added before the Scroller, so it stays fixed above the content. Because
    // the scroller is set to flex(1f), it takes whatever height the 52-point header leaves.
    divView.Row {
        buildHeaderRow(headerTitle = headerTitle, rowView = this)
    }
    divView.Scroller {
        buildScrollContent(
                sections = sections,
                footerTitle = footerTitle,
                footerNote = footerNote,
                scrollerView = this
        )
    }
    // buildPopup runs last on the same outer view with the same pager, so anything it adds comes
    // after the header and scroller in child order.
    buildPopup(divView, pager)
}

private fun stylePageView(pager: BasePager, divAttr: DivAttr) {
    with(divAttr) {
        // flex(1f) fills the parent's height. Padding the top by the pager's status-bar height
        // keeps the header below the system status bar.
        flex(1f)
        backgroundColor(ThemeColors.pageBackground())
        paddingTop(pager.pagerData.statusBarHeight)
    }
}

private fun buildScrollContent(
        sections: List<ContentSection>,
        footerTitle: String,
        footerNote: String,
        scrollerView: ScrollerView
) {
    scrollerView.attr {
        flex(1f)
    }
    // Children are appended in call order. The scroll column therefore reads: 16-point spacer,
    // gradient footer card, one card per section, contact hint, 16-point spacer.
    scrollerView.View {
        buildSpacer(divView = this)
    }
    scrollerView.View {
        buildFooterCard(
                footerTitle = footerTitle,
                footerNote = footerNote,
                divView = this
        )
    }
    // Each section becomes its own card through the public renderSection extension. An empty list
    // leaves only the spacers, the footer card and the hint.
    sections.forEach { section -> scrollerView.renderSection(section) }
    scrollerView.Text {
        buildContactHint(textView = this)
    }
    scrollerView.View {
        buildBottomSpacer(divView = this)
    }
}

private fun buildSpacer(divView: DivView) {
    divView.attr {
        styleSpacer(divAttr = this)
    }
}

private fun styleSpacer(divAttr: DivAttr) {
    with(divAttr) {
        height(16f)
    }
}

private fun buildFooterCard(footerTitle: String, footerNote: String, divView: DivView) {
    divView.attr {
        styleFooterCard(divAttr = this)
    }
    divView.Text {
        buildFooterTitle(footerTitle = footerTitle, textView = this)
    }
    divView.Text {
        buildFooterNote(footerNote = footerNote, textView = this)
    }
}

private fun styleFooterCard(divAttr: DivAttr) {
    with(divAttr) {
        // margin(16f) sets every side, and marginTop(0f) then sets the top back to 0. The card's
        // gap above comes from the 16-point spacer, and its bottom 16 separates it from the first
        // section card.
        margin(16f)
        marginTop(0f)
        padding(20f)
        borderRadius(16f)
        // The gradient runs diagonally from the theme's start colour at the top-left corner to its
        // end colour at the bottom-right.
        backgroundLinearGradient(
                Direction.TO_BOTTOM_RIGHT,
                ColorStop(ThemeColors.gradientStart(), 0f),
                ColorStop(ThemeColors.gradientEnd(), 1f)
        )
    }
}

private fun buildFooterTitle(footerTitle: String, textView: TextView) {
    textView.attr {
        styleFooterTitle(footerTitle = footerTitle, textAttr = this)
    }
}

private fun styleFooterTitle(footerTitle: String, textAttr: TextAttr) {
    with(textAttr) {
        fontSize(20f)
        // The title text uses the theme's surface colour, drawn on top of the gradient background.
        color(ThemeColors.surface())
        fontWeightBold()
        text(footerTitle)
    }
}

private fun buildFooterNote(footerNote: String, textView: TextView) {
    textView.attr {
        styleFooterNote(footerNote = footerNote, textAttr = this)
    }
}

private fun styleFooterNote(footerNote: String, textAttr: TextAttr) {
    with(textAttr) {
        marginTop(8f)
        fontSize(12f)
        color(Color(0xE6FFFFFFL))
        text(footerNote)
    }
}

private fun buildContactHint(textView: TextView) {
    textView.attr {
        styleContactHint(textAttr = this)
    }
}

private fun styleContactHint(textAttr: TextAttr) {
    with(textAttr) {
        marginTop(4f)
        marginBottom(8f)
        fontSize(12f)
        color(ThemeColors.textSecondary())
        textAlignCenter()
        text("如有疑问，请通过应用内渠道联系我们")
    }
}

private fun buildBottomSpacer(divView: DivView) {
    divView.attr {
        styleBottomSpacer(divAttr = this)
    }
}

private fun styleBottomSpacer(divAttr: DivAttr) {
    with(divAttr) {
        height(16f)
    }
}

private fun buildHeaderRow(headerTitle: String, rowView: RowView) {
    rowView.attr {
        styleHeaderRow(containerAttr = this)
    }
    // The button is added before the title, so the back arrow sits at the row's left edge and the
    // title follows it. Both are vertically centred by alignItemsCenter.
    rowView.Button {
        buildCloseButton(buttonView = this)
    }
    rowView.Text {
        buildHeaderTitle(headerTitle = headerTitle, textView = this)
    }
}

private fun styleHeaderRow(containerAttr: ContainerAttr) {
    with(containerAttr) {
        height(52f)
        backgroundColor(ThemeColors.surface())
        flexDirectionRow()
        alignItemsCenter()
    }
}

private fun buildCloseButton(buttonView: ButtonView) {
    buttonView.attr {
        styleCloseButton(buttonAttr = this)
    }
    buttonView.event {
        bindCloseButtonEvent(buttonEvent = this)
    }
}

private fun styleCloseButton(buttonAttr: ButtonAttr) {
    with(buttonAttr) {
        // The 52×52 size matches the 52-point header height, giving a square tap target as tall as
        // the row.
        size(52f, 52f)
        allCenter()
        titleAttr {
            styleCloseButtonTitle(titleAttr = this)
        }
    }
}

private fun styleCloseButtonTitle(titleAttr: TextAttr) {
    with(titleAttr) {
        text("‹")
        fontSize(28f)
        color(ThemeColors.textPrimary())
    }
}

private fun bindCloseButtonEvent(buttonEvent: ButtonEvent) {
    // The click callback forwards the ButtonEvent itself, because onCloseClicked reaches the
    // owning pager through that event.
    buttonEvent.click {
        onCloseClicked(event = buttonEvent, params = it)
    }
}

/**
 * Looks up the router module by the registered name "KRRouterModule" on the pager that owns the
 * button, then closes the page currently shown.
 */
private fun onCloseClicked(event: ButtonEvent, params: ClickParams) {
    (event.pager.acquireModule<RouterModule>("KRRouterModule")).closePage()
}

private fun buildHeaderTitle(headerTitle: String, textView: TextView) {
    textView.attr {
        styleHeaderTitle(title = headerTitle, textAttr = this)
    }
}

private fun styleHeaderTitle(title: String, textAttr: TextAttr) {
    with(textAttr) {
        fontSize(17f)
        color(ThemeColors.textPrimary())
        fontWeightBold()
        text(title)
    }
}

/**
 * A public extension, so any ViewContainer can render a ContentSection card. Each call appends
 * exactly one View holding the title and its paragraphs.
 */
fun ViewContainer<*, *>.renderSection(section: ContentSection) {
    View {
        buildSectionView(section, divView = this)
    }
}

private fun buildSectionView(section: ContentSection, divView: DivView) {
    divView.attr {
        styleSectionContainer(divAttr = this)
    }
    divView.Text {
        buildSectionTitle(section, textView = this)
    }
    // One Text per paragraph, in list order, after the title. A section with no paragraphs renders
    // as a title-only card.
    section.paragraphs.forEach { paragraph ->
        divView.Text {
            buildSectionItem(paragraph, textView = this)
        }
    }
}

private fun styleSectionContainer(divAttr: DivAttr) {
    with(divAttr) {
        // Uses the same override as the footer card: top margin 0, other sides 16. Stacked cards
        // are therefore separated only by each card's 16-point bottom margin.
        margin(16f)
        marginTop(0f)
        padding(18f)
        borderRadius(16f)
        backgroundColor(ThemeColors.surface())
        boxShadow(ThemeColors.cardShadow())
    }
}

private fun buildSectionTitle(section: ContentSection, textView: TextView) {
    textView.attr {
        styleSectionTitle(section = section, textAttr = this)
    }
}

private fun styleSectionTitle(section: ContentSection, textAttr: TextAttr) {
    with(textAttr) {
        fontSize(15f)
        color(ThemeColors.textPrimary())
        fontWeightBold()
        text(section.title)
    }
}

private fun buildSectionItem(paragraph: String, textView: TextView) {
    textView.attr {
        styleSectionItem(paragraph = paragraph, textAttr = this)
    }
}

private fun styleSectionItem(paragraph: String, textAttr: TextAttr) {
    with(textAttr) {
        // marginTop(10f) spaces each paragraph from the title or from the paragraph above it. A
        // 20-point line height gives the 13-point body text extra room between wrapped lines.
        marginTop(10f)
        fontSize(13f)
        color(ThemeColors.textSecondary())
        lineHeight(20f)
        text(paragraph)
    }
}
