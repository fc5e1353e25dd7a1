/*
 * Shows a full-screen modal with a dot indicator and a text line while loadingVisible is true.
 * showLoading updates both observable fields and starts or stops the AutoSwitcher, whose
 * waterStage ticks redraw the dots. The view registers itself with LoadingManager under its
 * pagerId in willInit and unregisters when it is removed from its parent.
 */
package app.widget

import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ComposeAttr
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ComposeView
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.Modal
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text

/**
 * Kuikly DSL 风格的 Loading 组件。
 * 使用 Modal 实现全屏遮罩，内部持有 [AutoSwitcher] 步进器，用 setTimeout 驱动水滴指示器动画。
 */
class LoadingView : ComposeView<ComposeAttr, ComposeEvent>() {

    private var loadingVisible by observable(false)

    private var loadingText by observable("请求中...")

    /** 步进器，显示时 [AutoSwitcher.start]，隐藏时 [AutoSwitcher.stop] */
    private val spinner = AutoSwitcher()

    override fun createAttr() = ComposeAttr()
    override fun createEvent() = ComposeEvent()

    override fun body(): ViewBuilder {
        return {
            // The Modal is built only while loadingVisible is true and goes away when it turns
            // false.
            vif({ loadingVisible }) {
                Modal {
                    attr {
                        flexDirectionColumn()
                        allCenter()
                        // 半透明黑色遮罩（#AARRGGBB）
                        backgroundColor(0x80000000)
                    }
                    event {
                        click {
                            // 点击遮罩不做处理
                        }
                    }

                    View {
                        attr {
                            flexDirectionColumn()
                            allCenter()
                            paddingLeft(28f)
                            paddingRight(28f)
                            paddingTop(20f)
                            paddingBottom(20f)
                            minWidth(120f)
                            borderRadius(12f)
                            // 半透明深色卡片
                            backgroundColor(Color(0xCC333333))
                        }

                        // The dots read the same spinner instance that showLoading starts and
                        // stops.
                        renderDots(spinner)

                        Text {
                            attr {
                                text(loadingText)
                                fontSize(14f)
                                color(Color.WHITE)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun didRemoveFromParentView() {
        // Pairs with the attach in willInit, using the same pagerId key.
        LoadingManager.detach(pagerId, this)
        super.didRemoveFromParentView()
    }

    override fun willInit() {
        super.willInit()
        attr {
            flex(1f)
            flexDirectionColumn()
            backgroundColor(Color.WHITE)
        }
        LoadingManager.attach(pagerId, this)
    }

    /**
     * 业务侧调用此方法显示 / 隐藏 Loading
     */
    fun showLoading(visible: Boolean, text: String) {
        // Text is assigned first, so by the time the overlay is shown loadingText already holds
        // the new message.
        this.loadingText = text
        this.loadingVisible = visible
        // Calling start while already running returns early, so repeated showLoading(true) calls
        // keep one animation chain and only change the text.
        if (visible) spinner.start() else spinner.stop()
    }

    companion object
}
