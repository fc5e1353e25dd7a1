/*
 * Holds the list of supported platform tutorials and the Kuikly view builders that render the
 * tutorial page. renderPlatformBar draws a four-column grid of platform chips that reads
 * page.tutorialIndex to decide which chip looks selected. A chip click writes that index and then
 * calls downloadCurrentGroup. renderPlatformEntry draws one platform's content in order: a header
 * card, a demo-video section, numbered steps and a notice card. The video section filters
 * page.videos by the tutorial's code and reads page.videosLoaded to pick its empty-state message.
 * platformIndexOf maps a code, display name or alias to a position in the same list the chips
 * index.
 */
package app.download

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.ConditionView
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.views.DivAttr
import com.tencent.kuikly.core.views.DivEvent
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.layout.Row

import app.session.ThemeColors

/**
 * A position in this list is the index used everywhere else: the chip grid computes it as rowIndex
 * * 4 + indexInRow, page.tutorialIndex stores it, and platformIndexOf returns it. Inserting or
 * reordering entries therefore shifts every stored index. Each code is compared with
 * video.platform in the video section and with the lookup key in platformIndexOf. Only some
 * entries pass aliases.
 */
val platforms: List<Tutorial> = listOf(
    Tutorial(
        code = "baidu",
        platform = "百度",
        steps = listOf(
            "打开百度 App，进入目标视频播放页",
            "点击右上角「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "请复制百度 App 内完整的分享链接（常见 baidu.com 域名），确保识别为百度。"
    ),
    Tutorial(
        code = "bilibili",
        platform = "B 站",
        steps = listOf(
            "打开哔哩哔哩 App，进入视频页",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "支持 bilibili.com 完整链接与 b23.tv 短链，自动识别视频编号。",
        aliases = listOf("B站", "哔哩哔哩")
    ),
    Tutorial(
        code = "douyin",
        platform = "抖音",
        steps = listOf(
            "打开抖音 App，进入目标视频",
            "点击右侧「分享」箭头，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "请复制抖音内完整的分享口令（含链接），确保能识别到 douyin.com 域名。"
    ),
    Tutorial(
        code = "fanqie",
        platform = "番茄短剧",
        steps = listOf(
            "打开番茄短剧 App，进入目标剧集",
            "点击右上角「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "番茄短剧分享链接通常为 changdunovel.com 域名，请复制完整口令。"
    ),
    Tutorial(
        code = "hongguo",
        platform = "红果短剧",
        steps = listOf(
            "打开红果免费短剧 App，进入目标剧集",
            "点击右侧「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "请复制红果短剧完整分享口令，确保能识别到红果剧集链接。"
    ),
    Tutorial(
        code = "huawei",
        platform = "华为视频",
        steps = listOf(
            "打开华为视频 App，进入目标视频",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "华为视频分享链接需完整复制，仅支持 App 内可正常播放的视频。"
    ),
    Tutorial(
        code = "kuaishou",
        platform = "快手",
        steps = listOf(
            "打开快手 App，进入目标视频",
            "点击右侧「···」更多按钮，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "快手分享链接包含 kuaishou.com，请复制完整分享口令以保证识别。"
    ),
    Tutorial(
        code = "migu",
        platform = "咪咕视频",
        steps = listOf(
            "打开咪咕视频 App，进入目标视频",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "咪咕视频链接通常为 miguvideo.com 域名，请复制完整链接。"
    ),
    Tutorial(
        code = "netease",
        platform = "网易新闻",
        steps = listOf(
            "打开网易新闻 App，进入目标视频",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "网易新闻视频分享链接多含 163.com，请复制完整口令。"
    ),
    Tutorial(
        code = "qimao",
        platform = "七猫短剧",
        steps = listOf(
            "打开七猫免费短剧 App，进入目标剧集",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "七猫短剧链接需从 App 内复制，网页端链接可能无法解析。"
    ),
    Tutorial(
        code = "qq",
        platform = "QQ 浏览器",
        steps = listOf(
            "在 QQ 浏览器中打开目标视频",
            "点击播放页「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "QQ 浏览器分享链接可能为短链，请复制完整内容。"
    ),
    Tutorial(
        code = "toutiao",
        platform = "今日头条",
        steps = listOf(
            "打开今日头条 App，进入目标视频",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "今日头条链接多含 toutiao.com，请复制完整分享内容。",
        aliases = listOf("头条")
    ),
    Tutorial(
        code = "uc",
        platform = "UC 浏览器",
        steps = listOf(
            "在 UC 浏览器中打开目标视频",
            "点击播放页「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "UC 浏览器链接可能为 uc.cn 短链，请复制完整内容。"
    ),
    Tutorial(
        code = "wechat",
        platform = "微信视频号",
        steps = listOf(
            "打开微信，进入视频号目标视频",
            "点击右下角「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "视频号链接需在微信内分享后复制，部分受限视频无法抓取。",
        aliases = listOf("微信")
    ),
    Tutorial(
        code = "weishi",
        platform = "腾讯微视",
        steps = listOf(
            "打开腾讯微视 App，进入目标视频",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "微视分享链接多含 weishi.qq.com，请复制完整口令。",
        aliases = listOf("微视")
    ),
    Tutorial(
        code = "xiaohongshu",
        platform = "小红书",
        steps = listOf(
            "打开小红书 App，进入目标视频或笔记",
            "点击右上角「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "支持 xiaohongshu.com 完整链接与 xhslink.cn 短链，均会识别为小红书。"
    ),
    Tutorial(
        code = "zuiyou",
        platform = "最右",
        steps = listOf(
            "打开最右 App，进入目标视频",
            "点击「分享」，选择「复制链接」",
            "回到本 App，在抓取页粘贴链接",
            "点击「开始抓取」，等待解析完成",
            "保存视频与高清封面"
        ),
        tip = "最右分享链接多含 izuiyou.com / xiaochuankeji.cn，请完整复制。"
    )
)

/**
 * The header, steps and notice read current's fields directly when built. Only the video section
 * reads page state (videos, videosLoaded) inside lambdas, so it can change after the list arrives.
 */
internal fun ViewContainer<*, *>.renderPlatformEntry(page: TutorialPage, current: Tutorial) {
    renderPlatformCard(current)
    renderVideoSection(page, current.code)
    renderStepsList(current)
    renderNoticeCard(current)
}

/**
 * chunked(4) splits the 17 entries into rows of 4, 4, 4, 4 and 1. Each row gets its rowIndex so
 * every chip can work out its position in platforms.
 */
internal fun ViewContainer<*, *>.renderPlatformBar(page: TutorialPage) {
    View {
        attr {
            padding(10f)
            backgroundColor(ThemeColors.white)
        }
        // The chunk size here must equal the 4 used in renderPlatformRow's globalIndex formula and
        // padding count. Otherwise chips would select the wrong tutorial.
        platforms.chunked(4).forEachIndexed { rowIndex, rowItems ->
            renderPlatformRow(rowItems, rowIndex, page)
        }
    }
}

/**
 * Builds the white steps card: a bold title followed by one row per entry of current.steps, in
 * list order.
 */
private fun ViewContainer<*, *>.renderStepsList(current: Tutorial) {
    View {
        attr {
            margin(16f)
            marginTop(0f)
            padding(18f)
            borderRadius(16f)
            backgroundColor(ThemeColors.white)
            boxShadow(ThemeColors.cardShadow)
        }
        renderStepsTitle()
        // index is zero-based. renderStepRow passes it on and the badge adds 1 for display.
        current.steps.forEachIndexed { index, step ->
            renderStepRow(index, step)
        }
    }
}

private fun ViewContainer<*, *>.renderStepsTitle() {
    Text {
        attr {
            fontSize(15f)
            color(ThemeColors.textPrimary)
            fontWeightBold()
            text("操作步骤")
        }
    }
}

/**
 * Each step row is a circular numbered badge on the left with the step text to its right.
 */
private fun ViewContainer<*, *>.renderStepRow(index: Int, step: String) {
    Row {
        attr { applyStepRowAttr() }
        renderStepBadge(index)
        renderStepDescriptionText(step)
    }
}

private fun ContainerAttr.applyStepRowAttr() {
    marginTop(14f)
    flexDirectionRow()
    alignItemsCenter()
}

private fun ViewContainer<*, *>.renderStepBadge(index: Int) {
    View {
        attr { applyBadgeAttr() }
        renderStepNumberText(index)
    }
}

/**
 * A 28 by 28 box with radius 14 is a circle. It uses the same primary-to-accent gradient as the
 * selected chip and the video play icon.
 */
private fun DivAttr.applyBadgeAttr() {
    size(28f, 28f)
    borderRadius(14f)
    backgroundLinearGradient(
        direction = Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.primary, 0f),
        ColorStop(ThemeColors.accent, 1f)
    )
    allCenter()
}

private fun ViewContainer<*, *>.renderStepNumberText(index: Int) {
    Text {
        attr { applyStepNumberAttr(index) }
    }
}

/**
 * Converts the zero-based index to the shown number: index 0 displays "1" and index 4 displays
 * "5".
 */
private fun TextAttr.applyStepNumberAttr(index: Int) {
    fontSize(13f)
    color(ThemeColors.white)
    fontWeightBold()
    text("${index + 1}")
}

private fun ViewContainer<*, *>.renderStepDescriptionText(step: String) {
    Text {
        attr { applyStepDescriptionAttr(step) }
    }
}

/**
 * flex(1f) lets the text take all row width left after the 28-wide badge and the 12 left margin.
 */
private fun TextAttr.applyStepDescriptionAttr(step: String) {
    marginLeft(12f)
    flex(1f)
    fontSize(14f)
    color(ThemeColors.textPrimary)
    lineHeight(20f)
    text(step)
}

/**
 * Builds the notice card: a title row above current.tip. Its styling comes from
 * applyPlatformCardAttr, while the header card uses applyPlatformCardBgAttr.
 */
private fun ViewContainer<*, *>.renderNoticeCard(current: Tutorial) {
    View {
        attr { applyPlatformCardAttr() }
        renderNoticeTitleRow()
        renderNoticeDescriptionText(current)
    }
}

/**
 * Same outer spacing as the steps and video cards (16 margin, no top margin), but with a fixed
 * background colour and no shadow.
 */
private fun DivAttr.applyPlatformCardAttr() {
    margin(16f)
    marginTop(0f)
    padding(16f)
    borderRadius(16f)
    backgroundColor(Color(0xFFFFF9E6))
}

/**
 * The title sits inside a row with centred items, so it lines up vertically with anything later
 * added beside it.
 */
private fun ViewContainer<*, *>.renderNoticeTitleRow() {
    Row {
        attr { applyRowCenterAttr() }
        renderNoticeTitleText()
    }
}

private fun ContainerAttr.applyRowCenterAttr() {
    flexDirectionRow()
    alignItemsCenter()
}

private fun ViewContainer<*, *>.renderNoticeTitleText() {
    Text {
        attr { applyNoticeTitleAttr() }
    }
}

private fun TextAttr.applyNoticeTitleAttr() {
    fontSize(14f)
    color(Color(0xFFB7791F))
    fontWeightBold()
    text("💡 注意事项")
}

private fun ViewContainer<*, *>.renderNoticeDescriptionText(current: Tutorial) {
    Text {
        attr { applyPlatformDescriptionAttr(current) }
    }
}

/**
 * Shows the tip of the Tutorial passed in. Nothing else in this card depends on the platform.
 */
private fun TextAttr.applyPlatformDescriptionAttr(current: Tutorial) {
    marginTop(8f)
    fontSize(13f)
    color(Color(0xFF9A6B1F))
    lineHeight(20f)
    text(current.tip)
}

/**
 * Draws one grid row. Each chip gets its absolute position in platforms rather than its position
 * within the row.
 */
private fun ViewContainer<*, *>.renderPlatformRow(
    items: List<Tutorial>,
    rowIndex: Int,
    page: TutorialPage
) {
    Row {
        attr { applyGridRowAttr(rowIndex) }
        items.forEachIndexed { indexInRow, item ->
            val globalIndex = rowIndex * 4 + indexInRow
            renderPlatformChip(page, globalIndex, item.platform)
        }
        // Pad the last row so every chip keeps the same width
        repeat(4 - items.size) {
            // With the 17-entry list, the fifth row holds one chip, so three empty flex(1f) views
            // are added. That lone chip stays a quarter of the width instead of stretching across
            // the row.
            View {
                attr { flex(1f) }
            }
        }
    }
}

private fun ContainerAttr.applyGridRowAttr(rowIndex: Int) {
    // Only the first row has no top margin, so the gap appears between rows and not above the
    // grid.
    marginTop(if (rowIndex == 0) 0f else 4f)
    flexDirectionRow()
    alignSelfStretch()
}

/**
 * Both chip variants are declared, and the two vif conditions are exact opposites, so exactly one
 * shows at any time. Because each condition reads page.tutorialIndex inside a lambda, the
 * highlight moves to another chip when the index changes.
 */
private fun ViewContainer<*, *>.renderPlatformChip(
    page: TutorialPage,
    globalIndex: Int,
    platform: String
) {
    View {
        attr { applyChipAttr() }
        vif({ page.tutorialIndex == globalIndex }) {
            renderSelectedChip(platform)
        }
        vif({ page.tutorialIndex != globalIndex }) {
            renderUnselectedChip(platform)
        }
        // The click handler sits on the outer flex view, so the whole grid cell responds, not just
        // the text.
        event { bindChipClick(page, globalIndex) }
    }
}

/**
 * flex(1f) on every chip and on every padding spacer gives all four cells of a row equal width.
 */
private fun DivAttr.applyChipAttr() {
    flex(1f)
    paddingTop(4f)
    paddingBottom(4f)
    allCenter()
}

/**
 * Receiver is ConditionView because it is only called from inside the vif in renderPlatformChip.
 */
private fun ConditionView.renderSelectedChip(platform: String) {
    View {
        attr { applySelectedChipAttr() }
        renderSelectedChipText(platform)
    }
}

private fun DivAttr.applySelectedChipAttr() {
    paddingLeft(8f)
    paddingRight(8f)
    paddingTop(5f)
    paddingBottom(5f)
    borderRadius(13f)
    backgroundLinearGradient(
        direction = Direction.TO_BOTTOM_RIGHT,
        ColorStop(ThemeColors.primary, 0f),
        ColorStop(ThemeColors.accent, 1f)
    )
    allCenter()
}

private fun ViewContainer<*, *>.renderSelectedChipText(platform: String) {
    Text {
        attr { applySelectedChipTextAttr(platform) }
    }
}

/**
 * lines(1) keeps each platform name on a single line inside the quarter-width cell.
 */
private fun TextAttr.applySelectedChipTextAttr(platform: String) {
    text(platform)
    fontSize(12f)
    color(ThemeColors.white)
    fontWeightBold()
    lines(1)
}

private fun ConditionView.renderUnselectedChip(platform: String) {
    Text {
        attr { applyUnselectedChipTextAttr(platform) }
    }
}

/**
 * The unselected chip is bare text in the secondary colour, without the gradient background of the
 * selected one.
 */
private fun TextAttr.applyUnselectedChipTextAttr(platform: String) {
    text(platform)
    fontSize(12f)
    color(ThemeColors.textSecondary)
    lines(1)
}

private fun DivEvent.bindChipClick(page: TutorialPage, globalIndex: Int) {
    click { page.onChipClicked(globalIndex) }
}

/**
 * The index is assigned before downloadCurrentGroup runs. Anything that call reads from
 * tutorialIndex sees the newly clicked chip, and the chip vifs switch on the same assignment.
 */
private fun TutorialPage.onChipClicked(globalIndex: Int) {
    tutorialIndex = globalIndex
    downloadCurrentGroup()
}

private fun ViewContainer<*, *>.renderVideoSection(page: TutorialPage, code: String) {
    // Read again each time it is called; the empty-versus-list choice below is a vif and the count
    // text reads it in its attr, so both follow page.videos when the list arrives.
    val platVideos = { page.getVideosByCode(code) }
    // The section always shows the summary row. Below it comes either the status text (no videos
    // for this code) or the video rows; the vif pair decides which.
    View {
        attr { applyVideoSectionAttr() }
        renderVideoSummaryRow(platVideos)
        vif({ platVideos().isEmpty() }) {
            // Reached both before the list arrives and when the loaded list has no video for this
            // code. applyStatusTextAttr tells the two cases apart with page.videosLoaded.
            renderStatusText(page)
        }
        vif({ platVideos().isNotEmpty() }) {
            // Rows iterate the whole page.videos list rather than the filtered one, so they follow
            // that list. Each item is then filtered by platform code.
            vforIndex({ page.videos }) { video, _, _ ->
                View {
                    // Only videos of the current platform are shown
                    vif({ video.platform == code }) {
                        // Each row shows a round play badge, the title filling the middle, an
                        // optional local marker and the formatted duration. The whole row is
                        // clickable.
                        Row {
                            attr {
                                marginTop(12f)
                                padding(10f)
                                borderRadius(10f)
                                backgroundColor(ThemeColors.surface)
                                flexDirectionRow()
                                alignItemsCenter()
                            }
                            View {
                                attr {
                                    size(32f, 32f)
                                    borderRadius(16f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.primary, 0f),
                                        ColorStop(ThemeColors.accent, 1f)
                                    )
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(12f)
                                        color(ThemeColors.white)
                                        text("▶")
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginLeft(10f)
                                    flex(1f)
                                    fontSize(13f)
                                    color(ThemeColors.textPrimary)
                                    lines(1)
                                    // ifEmpty substitutes a fixed placeholder label when the video
                                    // has a blank title.
                                    text(video.title.ifEmpty { "演示视频" })
                                }
                            }
                            // The local marker appears only when video.localPath is non-empty. It
                            // is a vif, so it follows changes to that field rather than being
                            // fixed when the row is built.
                            vif({ video.localPath.isNotEmpty() }) {
                                Text {
                                    attr {
                                        marginLeft(8f)
                                        fontSize(10f)
                                        color(ThemeColors.primary)
                                        text("本地")
                                    }
                                }
                            }
                            Text {
                                attr {
                                    marginLeft(8f)
                                    fontSize(11f)
                                    color(ThemeColors.textSecondary)
                                    // page.formatDuration turns video.duration into the displayed
                                    // text, and the row shows its result unchanged.
                                    text(page.formatDuration(video.duration))
                                }
                            }
                            // Passes the whole TutorialVideo to page.onVideoClick, not just its
                            // index.
                            event { click { page.onVideoClick(video) } }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Same card shape and shadow as the steps card, keeping the two white cards alike.
 */
private fun DivAttr.applyVideoSectionAttr() {
    margin(16f)
    marginTop(0f)
    padding(18f)
    borderRadius(16f)
    backgroundColor(ThemeColors.white)
    boxShadow(ThemeColors.cardShadow)
}

/**
 * Title on the left, then a flex(1f) spacer that pushes the video count to the right edge of the
 * row.
 */
private fun ViewContainer<*, *>.renderVideoSummaryRow(platVideos: () -> List<TutorialVideo>) {
    Row {
        attr { applySummaryRowAttr() }
        renderSectionTitle()
        renderSpacer()
        renderVideoCountText(platVideos)
    }
}

private fun ContainerAttr.applySummaryRowAttr() {
    flexDirectionRow()
    alignItemsCenter()
}

private fun ViewContainer<*, *>.renderSectionTitle() {
    Text {
        attr { applySectionTitleAttr() }
    }
}

private fun TextAttr.applySectionTitleAttr() {
    fontSize(15f)
    color(ThemeColors.textPrimary)
    fontWeightBold()
    text("视频演示")
}

private fun ViewContainer<*, *>.renderSpacer() {
    View {
        attr { applySpacerAttr() }
    }
}

private fun DivAttr.applySpacerAttr() {
    flex(1f)
}

private fun ViewContainer<*, *>.renderVideoCountText(platVideos: () -> List<TutorialVideo>) {
    Text {
        attr { applyVideoCountAttr(platVideos) }
    }
}

/**
 * Calls platVideos() afresh, once for the emptiness check and once for the size, filtering
 * page.videos each time. Example: with three videos of this code, the text is "3 个视频". With none,
 * it is an empty string, so the row shows only the title.
 */
private fun TextAttr.applyVideoCountAttr(platVideos: () -> List<TutorialVideo>) {
    fontSize(11f)
    color(ThemeColors.textSecondary)
    text(if (platVideos().isEmpty()) "" else "${platVideos().size} 个视频")
}

/**
 * Header card with the platform title and a fixed hint line under it.
 */
private fun ViewContainer<*, *>.renderPlatformCard(current: Tutorial) {
    View {
        attr { applyPlatformCardBgAttr(current) }
        renderPlatformTitle(current)
        renderHintText()
    }
}

/**
 * The gradient runs from platformDarkColor to platformColor. Both are computed from the display
 * name (current.platform), not from the code.
 */
private fun DivAttr.applyPlatformCardBgAttr(current: Tutorial) {
    margin(16f)
    padding(20f)
    borderRadius(16f)
    backgroundLinearGradient(
        direction = Direction.TO_BOTTOM_RIGHT,
        ColorStop(platformDarkColor(current.platform), 0f),
        ColorStop(platformColor(current.platform), 1f)
    )
}

private fun ViewContainer<*, *>.renderPlatformTitle(current: Tutorial) {
    Text {
        attr { applyPlatformTitleAttr(current) }
    }
}

private fun TextAttr.applyPlatformTitleAttr(current: Tutorial) {
    fontSize(20f)
    color(ThemeColors.white)
    fontWeightBold()
    // The title is the display name followed by a fixed suffix, so a name containing a space keeps
    // that space here.
    text("${current.platform} 视频抓取教程")
}

private fun ViewContainer<*, *>.renderHintText() {
    Text {
        attr { applyHintAttr() }
    }
}

private fun TextAttr.applyHintAttr() {
    marginTop(6f)
    fontSize(12f)
    color(Color(0xE6FFFFFF))
    text("按以下步骤即可抓取视频与高清封面")
}

private fun ViewContainer<*, *>.renderStatusText(page: TutorialPage) {
    Text {
        attr { applyStatusTextAttr(page) }
    }
}

/**
 * Shown only while this platform's filtered list is empty. If videosLoaded is false, it shows the
 * loading message; if true, it shows the message that this platform's demo is still being made.
 */
private fun TextAttr.applyStatusTextAttr(page: TutorialPage) {
    marginTop(10f)
    fontSize(13f)
    color(ThemeColors.textSecondary)
    lineHeight(20f)
    text(
        if (page.videosLoaded) "该平台演示视频制作中，敬请期待"
        else "演示视频加载中…"
    )
}

/** Index of the platform matching a code, display name or alias (spaces ignored); 0 when nothing matches. */
internal fun platformIndexOf(platform: String): Int {
    // All spaces are removed first, so trim only strips remaining edge whitespace such as tabs or
    // newlines. A display name typed with or without its inner space gives the same key.
    val key = platform.replace(" ", "").trim()
    // A blank or whitespace-only input returns 0 without scanning the list.
    if (key.isEmpty()) return 0
    // Checks each entry in list order: exact code, then display name with spaces removed, then
    // each alias with spaces removed. The first entry with any match wins, and the comparison is
    // case-sensitive.
    platforms.forEachIndexed { i, t ->
        if (t.code == key) return i
        if (t.platform.replace(" ", "") == key) return i
        if (t.aliases.any { it.replace(" ", "") == key }) return i
    }
    // An unmatched key returns 0, the same value as a match on the first entry, so a caller cannot
    // tell the two apart from the result.
    return 0
}
