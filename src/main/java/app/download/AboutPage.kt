/*
 * Builds a static About screen: a top bar with a back control and a centred title, then a
 * scrolling column with a gradient header card, a description card, a contact card, a legal card
 * and a footer line. The only mutable state is the version string, which created() reads from a
 * native module; the header shows a version line only when that string is non-empty. All
 * navigation goes through the router module: the back control closes the page, and the two legal
 * rows open pages by route name with empty parameters.
 */
package app.download

import app.ad.AdPopupState
import app.media2.NativeEnvModule
import app.session.AppInfo
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.layout.Row

class AboutPage : AdPopupState() {
	/**
	 * Holds an empty string until created() fills it; the vif in the header checks its length, so
	 * an empty result hides the version line.
	 */
	var version = ""

	override fun body(): ViewContainer<*, *>.() -> Unit = {
		View {
			attr {
				flex(1f)
				backgroundColor(ThemeColors.pageBackground())
				// Top padding equals the status bar height, so the bar is laid out below the
				// system status area.
				paddingTop(pagerData.statusBarHeight)
			}
			View {
				attr {
					height(56f)
					flexDirectionRow()
					alignItemsCenter()
					paddingLeft(12f)
					paddingRight(16f)
				}
				View {
					attr {
						// The padding widens the tap target around the single back glyph.
						padding(8f)
					}
					event {
						// Tapping closes the current page through the router module rather than
						// opening another route.
						click {
							getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)
								.closePage()
						}
					}
					Text {
						attr {
							fontSize(22f)
							color(ThemeColors.textPrimary())
							text("‹")
						}
					}
				}
				View {
					attr {
						flex(1f)
						allCenter()
					}
					Text {
						attr {
							fontSize(17f)
							color(ThemeColors.textPrimary())
							fontWeightBold()
							text("关于我们")
						}
					}
				}
				// This empty 38 by 38 box sits opposite the back control, which is 8 padding on
				// each side of a 22-size glyph. It balances that control so the flex(1f) title
				// stays visually centred.
				View {
					attr {
						width(38f)
						height(38f)
					}
				}
			}
			Scroller {
				attr {
					flex(1f)
					padding(left = 16f, bottom = 32f, right = 16f)
				}
				View {
					attr {
						marginTop(16f)
						padding(24f)
						borderRadius(20f)
						backgroundLinearGradient(
							Direction.TO_BOTTOM_RIGHT,
							ColorStop(ThemeColors.gradientStart(), 0f),
							ColorStop(ThemeColors.gradientMiddle(), 0.6f),
							ColorStop(ThemeColors.gradientEnd(), 1f)
						)
						allCenter()
					}
					View {
						attr {
							size(64f, 64f)
							// A radius of 32 is half of the 64 size, so the badge renders as a
							// circle.
							borderRadius(32f)
							backgroundColor(Color(0x33FFFFFF))
							allCenter()
						}
						Text {
							attr {
								fontSize(26f)
								color(ThemeColors.surface())
								fontWeightBold()
								text("搬")
							}
						}
					}
					Text {
						attr {
							marginTop(14f)
							fontSize(20f)
							color(ThemeColors.surface())
							fontWeightBold()
							// The app name comes from AppInfo here, in the description and in the
							// footer, so all three show the same name.
							text(AppInfo.appName())
						}
					}
					// The version line is built only when version is non-empty. For example, ""
					// shows nothing, while "1.2.0" shows "Version 1.2.0".
					vif({ version.length > 0 }) {
						Text {
							attr {
								marginTop(6f)
								fontSize(12f)
								color(Color(0xFFE6F4FF))
								text("Version $version")
							}
						}
					}
				}
				View {
					attr {
						marginTop(16f)
						padding(16f)
						borderRadius(16f)
						backgroundColor(ThemeColors.surface())
						boxShadow(ThemeColors.cardShadow())
					}
					Text {
						attr {
							fontSize(15f)
							color(ThemeColors.textPrimary())
							fontWeightBold()
							text("关于")
						}
					}
					Text {
						attr {
							marginTop(10f)
							fontSize(13f)
							lineHeight(22f)
							color(ThemeColors.textSecondary())
							text("${AppInfo.appName()} 是一款短视频辅助工具，提供视频链接解析、原片与封面保存，以及本地音视频处理（音频提取、视频水印、MD5 修改、尺寸调整、音频剪切、图片合成视频）等功能。")
						}
					}
				}
				View {
					attr {
						marginTop(12f)
						padding(16f)
						borderRadius(16f)
						backgroundColor(ThemeColors.surface())
						boxShadow(ThemeColors.cardShadow())
					}
					Text {
						attr {
							fontSize(15f)
							color(ThemeColors.textPrimary())
							fontWeightBold()
							text("联系我们")
						}
					}
					Text {
						attr {
							marginTop(10f)
							fontSize(13f)
							lineHeight(22f)
							color(ThemeColors.textSecondary())
							text("运营主体：示例工作室")
						}
					}
					Text {
						attr {
							marginTop(4f)
							fontSize(13f)
							lineHeight(22f)
							color(ThemeColors.textSecondary())
							text("开发者邮箱：developer@mail.example\n\n关于功能反馈、问题排查、账号注销等，请发送邮件至上述邮箱。账号注销处理时长不超过 15 个工作日。")
						}
					}
				}
				View {
					attr {
						marginTop(12f)
						padding(16f)
						borderRadius(16f)
						backgroundColor(ThemeColors.surface())
						boxShadow(ThemeColors.cardShadow())
					}
					Text {
						attr {
							fontSize(15f)
							color(ThemeColors.textPrimary())
							fontWeightBold()
							text("法律条款")
						}
					}
					// Each legal row is 44 high. Its flex(1f) label pushes the chevron to the
					// right edge, and the click handler is attached to the whole row.
					Row {
						attr {
							height(44f)
							flexDirectionRow()
							alignItemsCenter()
						}
						Text {
							attr {
								flex(1f)
								fontSize(14f)
								color(ThemeColors.textPrimary())
								text("用户协议")
							}
						}
						Text {
							attr {
								fontSize(16f)
								color(Color(0xFFC0C4CC))
								text("›")
							}
						}
						event {
							click {
								// Opens the "agreement" route with an empty JSONObject, so the
								// target page receives no parameters.
								getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)
									.openPage("agreement", JSONObject())
							}
						}
					}
					// This half-height divider separates the two legal rows.
					View {
						attr {
							height(0.5f)
							marginLeft(4f)
							backgroundColor(Color(0xFFF0F1F4))
						}
					}
					Row {
						attr {
							height(44f)
							flexDirectionRow()
							alignItemsCenter()
						}
						Text {
							attr {
								flex(1f)
								fontSize(14f)
								color(ThemeColors.textPrimary())
								text("隐私政策")
							}
						}
						Text {
							attr {
								fontSize(16f)
								color(Color(0xFFC0C4CC))
								text("›")
							}
						}
						event {
							click {
								// Opens the "privacy" route in the same way as the agreement row,
								// also with no parameters.
								getPager().acquireModule<RouterModule>(RouterModule.MODULE_NAME)
									.openPage("privacy", JSONObject())
							}
						}
					}
				}
				Text {
					attr {
						marginTop(20f)
						alignSelfCenter()
						fontSize(12f)
						color(ThemeColors.textSecondary())
						text("© 2026 示例工作室  ${AppInfo.appName()}  All Rights Reserved.")
					}
				}
			}
		}
	}

	override fun created() {
		// Runs when the page is created and reads the version from the module registered under
		// "NativeEnvModule"; the header's version line depends on this value.
		version = acquireModule<NativeEnvModule>("NativeEnvModule").getAppVersion()
	}

	companion object
}
