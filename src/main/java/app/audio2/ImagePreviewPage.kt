/*
 * Full-screen pager that shows one local image file on a black background, with a back button and
 * a title laid over the top. created() copies the path and title from the page parameters into two
 * observable fields, and the body reacts to them, showing either the image or a fallback message
 * depending on whether the path is empty. bridgeModule is switched off in created() and
 * pageDidAppear() and back on in pageDidDisappear(), so it stays disabled only while this page is
 * on screen.
 */
package app.audio2

import app.ad.BasePager
import app.ad.bridgeModule
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.attr.ImageUri
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.Image
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class ImagePreviewPage: BasePager() {

	internal var imagePath by observable(ObservableThreadSafetyMode.NONE, "")

	internal var imageTitle by observable(ObservableThreadSafetyMode.NONE, "")

	override fun body(): ViewBuilder {
		val ctx = this
		return {
	View {
		attr {
			flex(1f)
			backgroundColor(Color.BLACK)
		}
		// The two vif branches test opposite conditions on imagePath, so exactly one of the image
		// and the message is built.
		vif({ctx.imagePath.length > 0}) {
			View {
				attr {
					positionAbsolute()
					absolutePosition(0f, 0f, 0f, 0f)
					allCenter()
				}
				Image {
					attr {
						flex(1f)
						alignSelfStretch()
						resizeContain()
						// The path is treated as a file on the device and turned into a URL for
						// the image source.
						src(ImageUri.file(ctx.imagePath).toUrl(""))
					}
				}
			}
		}
		vif({ctx.imagePath.length == 0}) {
			View {
				attr {
					flex(1f)
					allCenter()
				}
				Text {
					attr {
						fontSize(14f)
						color(Color(0xFFB0BEC5))
						text("无预览内容")
					}
				}
			}
		}
		View {
			attr {
				positionAbsolute()
				absolutePosition(top = 0f, left = 0f, right = 0f)
				// Padding by the status bar height keeps the 52-point header row below the system
				// bar, since the overlay starts at the very top of the page.
				paddingTop(ctx.pagerData.statusBarHeight)
			}
			Row {
				attr {
					height(52f)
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
							color(Color.WHITE)
						}
					}
					event {
						click {
							ctx.closePreview()
						}
					}
				}
				Text {
					attr {
						fontSize(16f)
						color(Color.WHITE)
						lines(1)
						text(ctx.imageTitle.ifEmpty { "图片预览" })
					}
				}
			}
		}
	}
		}
	}

	private fun closePreview() {
		getPager().acquireModule<RouterModule>("KRRouterModule").closePage()
	}

	override fun created() {
		super.created()
		imagePath = pagerData.params.optString("path", "")
		imageTitle = pagerData.params.optString("title", "")
		bridgeModule
			.setEnabled(false)
	}

	override fun pageDidDisappear() {
		super.pageDidDisappear()
		bridgeModule
			.setEnabled(true)
	}

	override fun pageDidAppear() {
		super.pageDidAppear()
		bridgeModule
			.setEnabled(false)
	}

	companion object

}
