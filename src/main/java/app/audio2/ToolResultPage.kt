/*
 * Shows a scrollable list of processing-result records read through the cache database module,
 * with a header giving the record count, an empty-state message and one tappable card per record.
 * `records` and `loadState` are observable, so the count text, both `vif` branches and the
 * `vforIndex` list re-render whenever `loadRecords` updates the rows. Records load once when the
 * page is created, and again on every reappearance after the first load has finished. Tapping a
 * card copies that record's fields into a JSON object and routes to the detail page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.ad.bridgeModule
import app.session.ThemeColors
import app.session.TimeFormatter
import app.media2.CacheDbModule
import app.media2.ToolResultRecord
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vforIndex
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.collection.ObservableList
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.reactive.handler.observableList
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class ToolResultPage : BasePager() {

    /**
     * Filled only by the query callback in `loadRecords`, through `diffUpdate`; the header count
     * and the card list both read it.
     */
    val records: ObservableList<ToolResultRecord> by observableList()
    /**
     * Stays 0 until the first query callback sets it to 1, and nothing sets it back. This keeps
     * the empty state hidden while the first query is still pending.
     */
    private var loadState: Int by observable(0) // 0 initial, 1 loaded

    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    // Pushes the header below the status bar, using the height the pager reports.
                    paddingTop(this@ToolResultPage.pagerData.statusBarHeight)
                }

                // 页头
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
                        event {
                            // The back arrow only closes this page; it passes no result back.
                            click { this@ToolResultPage.closePage() }
                        }
                    }
                    Text {
                        attr {
                            flex(1f)
                            fontSize(17f)
                            color(ThemeColors.textPrimary())
                            fontWeightBold()
                            text("处理结果")
                        }
                    }
                    Text {
                        attr {
                            marginRight(16f)
                            fontSize(13f)
                            color(ThemeColors.textSecondary())
                            // Reads `records.size` inside `attr`, so the text follows the list,
                            // e.g. three rows show "共 3 条".
                            text("共 ${this@ToolResultPage.records.size} 条")
                        }
                    }
                }

                Scroller {
                    attr { flex(1f) }

                    // 空状态
                    vif({ this@ToolResultPage.loadState == 1 && this@ToolResultPage.records.isEmpty() }) {
                        View {
                            attr {
                                marginTop(140f)
                                allCenter()
                            }
                            Text {
                                attr {
                                    fontSize(15f)
                                    color(ThemeColors.textSecondary())
                                    text("暂无处理结果")
                                }
                            }
                            Text {
                                attr {
                                    marginTop(8f)
                                    fontSize(12f)
                                    color(ThemeColors.textSecondary())
                                    text("使用工具箱处理视频后，结果将在此显示")
                                }
                            }
                        }
                    }

                    // A 16f spacer appears above the first card only when there are cards, because
                    // each card has its top margin set to zero.
                    vif({ this@ToolResultPage.loadState == 1 && this@ToolResultPage.records.isNotEmpty() }) {
                        View {
                            attr {
                                height(16f)
                            }
                        }
                    }

                    // 结果列表
                    vforIndex({ this@ToolResultPage.records }) { record, _, _ ->
                        Row {
                            attr {
                                // Order matters: `margin(16f)` sets all four sides, then
                                // `marginTop(0f)` clears the top, so neighbouring cards are
                                // separated only by the 16f bottom margin.
                                margin(16f)
                                marginTop(0f)
                                padding(14f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface())
                                boxShadow(ThemeColors.cardShadow())
                                flexDirectionRow()
                                alignItemsCenter()
                            }

                            // 小缩略图占位
                            View {
                                attr {
                                    size(46f, 46f)
                                    borderRadius(12f)
                                    backgroundLinearGradient(
                                        Direction.TO_BOTTOM_RIGHT,
                                        ColorStop(ThemeColors.gradientStart(), 0f),
                                        ColorStop(ThemeColors.gradientEnd(), 1f)
                                    )
                                    allCenter()
                                }
                                Text {
                                    attr {
                                        fontSize(19f)
                                        color(ThemeColors.surface())
                                        // Only a kind of exactly "audio" shows the note glyph; any
                                        // other value, including an empty one, shows the play
                                        // glyph.
                                        text(if (record.kind == "audio") "♪" else "▶")
                                    }
                                }
                            }

                            // 标题+文件名
                            View {
                                attr {
                                    marginLeft(12f)
                                    flex(1f)
                                }
                                Text {
                                    attr {
                                        fontSize(15f)
                                        color(ThemeColors.textPrimary())
                                        fontWeightBold()
                                        // Limits the title to one line so long titles do not
                                        // change the card height; the file name below does the
                                        // same.
                                        lines(1)
                                        text(record.funcTitle)
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(4f)
                                        fontSize(12f)
                                        color(ThemeColors.textSecondary())
                                        lines(1)
                                        text(record.name)
                                    }
                                }
                                Text {
                                    attr {
                                        marginTop(4f)
                                        fontSize(11f)
                                        color(ThemeColors.textSecondary())
                                        // Joins the formatted creation time and the formatted size
                                        // with a middle dot.
                                        text("${TimeFormatter.formatTime(record.createdAt)} · ${formatFileSize(record.size)}")
                                    }
                                }
                            }

                            Text {
                                attr {
                                    marginLeft(8f)
                                    fontSize(16f)
                                    color(Color(0xFFC0C4CC))
                                    text("›")
                                }
                            }

                            // The click handler sits on the whole row, so a tap anywhere on the
                            // card opens the detail page for that card's record.
                            event {
                                click {
                                    this@ToolResultPage.openDetailPage(record)
                                }
                            }
                        }
                    }
                }

                // The popup is built as the last child of the root view, after the header and the
                // list.
                buildPopup(this@ToolResultPage)
            }
        }
    }

    override fun created() {
        super.created()
        bridgeModule.setEnabled(true)
        // First load. `loadState` is still 0 here, so only the list area waits for the callback.
        loadRecords()
    }

    override fun pageDidAppear() {
        super.pageDidAppear()
        // Reloads only once the first query has answered. If the page appears while that query is
        // still pending, this avoids starting a second one. Later returns to the page pick up
        // results added elsewhere.
        if (loadState == 1) {
            loadRecords()
        }
    }

    fun loadRecords() {
        // The module is looked up by the name "NativeSQLiteModule" on every call rather than
        // cached in a field.
        val module = pager.acquireModule<CacheDbModule>("NativeSQLiteModule")
        module.queryResults { rows ->
            records.diffUpdate(rows)
            // Set after the list is updated, so the empty-state and spacer conditions see the
            // final rows when they re-run.
            loadState = 1
        }
    }

    fun openDetailPage(record: ToolResultRecord) {
        // Each record field is copied under a key of the same name. A page that reads these
        // parameters must use these exact keys.
        val param = JSONObject()
        param.put("id", record.id)
        param.put("funcTitle", record.funcTitle)
        param.put("name", record.name)
        param.put("path", record.path)
        param.put("size", record.size)
        param.put("kind", record.kind)
        param.put("createdAt", record.createdAt)
        // Opens the page registered as "toolResultDetail", passing the parameters built above.
        pager.acquireModule<RouterModule>("KRRouterModule").openPage("toolResultDetail", param)
    }

    companion object
}
