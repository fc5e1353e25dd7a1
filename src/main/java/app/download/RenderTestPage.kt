/*
 * Shows a fixed screen that has no state or input. On a white root that fills its parent, it
 * stacks four items: a colored box with centered white text, a second line of text, an image read
 * from common assets, and an image loaded from a remote address. Every child uses the same left
 * margin of 40, so their left edges line up.
 */
package app.download

import app.ad.AdPopupState
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View

class RenderTestPage : AdPopupState() {
    /**
     * Returns the builder lambda itself; the views inside it are created only when the lambda is
     * invoked.
     */
    override fun body(): ViewBuilder {
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(Color.WHITE)
                }

                View {
                    attr {
                        marginTop(100f)
                        marginLeft(40f)
                        size(220f, 120f)
                        backgroundColor(Color(-14429187))
                        allCenter()
                    }
                    Text {
                        attr {
                            text("OHOS TEST 文字")
                            fontSize(20f)
                            color(Color.WHITE)
                        }
                    }
                }

                Text {
                    attr {
                        marginTop(24f)
                        marginLeft(40f)
                        text("第二行文字：渲染链路验证 123")
                        fontSize(16f)
                        color(Color(-13421773))
                    }
                }

                Image {
                    attr {
                        // This image comes from common assets, unlike the next image, which is
                        // given as a remote address string.
                        src(ImageUri.commonAssets("tab_home.png"))
                        marginTop(24f)
                        marginLeft(40f)
                        size(48f, 48f)
                    }
                }

                Image {
                    attr {
                        src("https://vfiles.gtimg.cn/vupload/20210811/8f3f37b1628656397424.png")
                        marginTop(24f)
                        marginLeft(40f)
                        // Setting an explicit 48 by 48 size keeps the image box the same whether
                        // or not the download succeeds.
                        size(48f, 48f)
                    }
                }
            }
        }
    }
}
