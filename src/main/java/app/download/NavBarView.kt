/*
 * Renders a page's custom top bar. It is a white strip padded below the status bar, with a centred
 * title painted in a vertical gradient. Unless the bar is marked hidden, it also shows a tappable
 * image at the left that closes the current page through the router module. The title and
 * visibility come from the NavBarAttr built in createAttr, and the event type is the plain
 * ComposeEvent.
 */
package app.download

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

/**
 * 页面自定义导航栏
 */
internal class NavBarView : ComposeView<NavBarAttr, ComposeEvent>() {
    /**
     * ctx keeps a reference to this view, so the nested builder lambdas, whose receivers are the
     * inner views, can still reach its attr and pagerData.
     */
    override fun body(): ViewBuilder {
        val ctx = this
        return {
            View {
                attr {
                    // Padding by the status bar height pushes the 44-unit title row below the
                    // system status area.
                    attr.paddingTop(ctx.pagerData.statusBarHeight)
                    attr.backgroundColor(Color.WHITE)
                }
                View {
                    attr {
                        attr.height(44f)
                        attr.allCenter()
                    }
                    Text {
                        attr {
                            attr.text(ctx.attr.title)
                            attr.fontSize(17f)
                            attr.fontWeightSemisolid()
                            attr.backgroundLinearGradient(
                                Direction.TO_BOTTOM,
                                ColorStop(Color(0xFF23D3FD), 0f),
                                ColorStop(Color(0xFFAD37FE), 1f),
                            )
                        }
                    }
                }
                // The back image is built only while isHidden is false.
                vif({ !ctx.attr.isHidden }) {
                    Image {
                        attr {
                            // The first offset adds 12 to the status bar height, so the image sits
                            // inside the title row; for example, a height of 24 gives 36.
                            attr.absolutePosition(attr.pager.pageData.statusBarHeight + 12f, 12f, 12f, 12f)
                            attr.size(10f, 17f)
                            attr.src("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAsAAAASBAMAAAB/WzlGAAAAElBMVEUAAAAAAAAAAAAAAAAAAAAAAADgKxmiAAAABXRSTlMAIN/PELVZAGcAAAAkSURBVAjXYwABQTDJqCQAooSCHUAcVROCHBiFECTMhVoEtRYA6UMHzQlOjQIAAAAASUVORK5CYII=")
                        }
                        event {
                            // A tap asks the router module to close the current page.
                            click { _ ->
                                pager.acquireModule<RouterModule>(RouterModule.MODULE_NAME).closePage()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun createAttr(): NavBarAttr = NavBarAttr()

    override fun createEvent(): ComposeEvent = ComposeEvent()

}
