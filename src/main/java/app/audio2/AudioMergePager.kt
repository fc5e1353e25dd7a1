/*
 * Lets the user pick two audio files into slots A and B, choose a crossfade length, and have the
 * native media module merge them with a crossfade. Each selector row records its slot in
 * selectedSource and then asks the native module to pick audio. The module replies through the
 * listener registered in created(), and onMediaEvent writes the result into the slot that
 * selectedSource names. Because the path fields are observable, the fade chips and merge button
 * appear once both slots are filled. startMerge starts the native job, and the later progress,
 * done and error events drive the loading text and the navigation to the result page.
 */
package app.audio2

import app.ad.BasePager
import app.ad.buildPopup
import app.media2.NativeMediaModule
import app.session.ThemeColors
import com.tencent.kuikly.core.base.Color
import com.tencent.kuikly.core.base.ColorStop
import com.tencent.kuikly.core.base.Direction
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.directives.vif
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.handler.observable
import com.tencent.kuikly.core.views.DivView
import com.tencent.kuikly.core.views.Scroller
import com.tencent.kuikly.core.views.Text
import com.tencent.kuikly.core.views.View
import com.tencent.kuikly.core.views.compose.Button
import com.tencent.kuikly.core.views.layout.Row

class AudioMergePager : BasePager() {

    /**
     * An empty string means the slot is unfilled. Changing it re-runs the vif condition and the
     * selector's isSelected lambda.
     */
    internal var pathA: String by observable("")
    internal var pathB: String by observable("")
    var nameA: String by observable("")
    var nameB: String by observable("")
    /**
     * This is the index into SelectorRowBuilder.getLevels() used by startMerge. The chips only
     * ever set it to 0, 1 or 2, and the default of 1 highlights the middle chip.
     */
    internal var fadeIndex: Int by observable(1)
    /**
     * Guards against a second merge: the button only calls startMerge while this is false. onDone
     * and onError reset it, and the button title switches on it.
     */
    internal var processing: Boolean by observable(false)

    // 0 = audio A, 1 = audio B: the slot the next picked audio fills
    var selectedSource = 0

    /**
     * The module is acquired on first use, which is the setListener call in created().
     */
    private val nativeMediaModule by lazy { getPager().acquireModule<NativeMediaModule>("NativeMediaModule") }

    override fun body(): ViewBuilder {
        // Inside the builder lambdas, this refers to the view being built, so the pager is
        // captured here for the reactive lambdas.
        val page = this
        return {
            View {
                attr {
                    flex(1f)
                    backgroundColor(ThemeColors.pageBackground())
                    paddingTop(page.pagerData.statusBarHeight)
                }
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
                                text("‹"); fontSize(28f); color(ThemeColors.textPrimary())
                            }
                        }
                        event {
                            // The safe cast makes the tap do nothing if the pager is not a
                            // BasePager.
                            click { (getPager() as? BasePager)?.closePage() }
                        }
                    }
                    Text {
                        attr {
                            fontSize(17f); fontWeightBold(); color(ThemeColors.textPrimary())
                            text("串烧合并")
                        }
                    }
                }
                Scroller {
                    attr { flex(1f) }

                    View {
                        attr { height(16f) }
                    }

                    View {
                        attr {
                            margin(16f)
                            marginTop(0f)
                            padding(16f)
                            borderRadius(16f)
                            backgroundLinearGradient(
                                direction = Direction.TO_BOTTOM_RIGHT,
                                ColorStop(Color(0xFF2A3140), 0f),
                                ColorStop(Color(0xFF3C465A), 1f),
                            )
                            boxShadow(ThemeColors.cardShadow())
                        }
                        Text {
                            attr {
                                fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                text("两段音频无缝衔接")
                            }
                        }
                        Text {
                            attr {
                                marginTop(8f); fontSize(12f); lineHeight(18f)
                                color(Color(0xFFB0BEC5))
                                text("A 段结尾与 B 段开头交叉淡化叠化，歌曲串烧不再生硬切换。")
                            }
                        }
                    }

                    // onClick records the target slot first, because the picked event carries no
                    // slot of its own.
                    SelectorRowBuilder.buildSelector(this, page, "音频 A",
                        valueProvider = { page.nameA },
                        isSelected = { page.pathA.isNotEmpty() },
                        onClick = {
                            page.selectedSource = 0
                            page.nativeMediaModule.pickAudio()
                        })

                    SelectorRowBuilder.buildSelector(this, page, "音频 B",
                        valueProvider = { page.nameB },
                        isSelected = { page.pathB.isNotEmpty() },
                        onClick = {
                            page.selectedSource = 1
                            page.nativeMediaModule.pickAudio()
                        })

                    // Both paths must be non-empty before the duration card and merge button are
                    // built. Since both paths are observable, the section appears as soon as the
                    // second pick arrives.
                    vif({ page.pathA.isNotEmpty() && page.pathB.isNotEmpty() }) {
                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                                padding(16f)
                                borderRadius(16f)
                                backgroundColor(ThemeColors.surface())
                                boxShadow(ThemeColors.cardShadow())
                            }
                            Text {
                                attr {
                                    fontSize(15f); fontWeightBold(); color(ThemeColors.textPrimary())
                                    text("衔接时长")
                                }
                            }
                            Row {
                                attr { flexDirectionRow() }
                                // Each chip compares fadeIndex on render, so exactly one chip is
                                // highlighted, as fadeIndex only takes the values 0 to 2.
                                ChipBuilder.renderChip(this, page, "1 秒", { page.fadeIndex == 0 }, onClick = { page.fadeIndex = 0 })
                                ChipBuilder.renderChip(this, page, "2 秒", { page.fadeIndex == 1 }, onClick = { page.fadeIndex = 1 })
                                ChipBuilder.renderChip(this, page, "3 秒", { page.fadeIndex == 2 }, onClick = { page.fadeIndex = 2 })
                            }
                        }

                        View {
                            attr {
                                margin(16f)
                                marginTop(0f)
                            }
                            Button {
                                attr {
                                    flex(1f)
                                    height(50f)
                                    borderRadius(25f)
                                    backgroundLinearGradient(
                                        direction = Direction.TO_BOTTOM,
                                        ColorStop(ThemeColors.primaryStart(), 0f),
                                        ColorStop(ThemeColors.primaryEnd(), 1f),
                                    )
                                    titleAttr {
                                        // Reading processing inside attr lets the title flip
                                        // between the idle and busy text without rebuilding the
                                        // page.
                                        text(if (page.processing) "处理中…" else "开始合并")
                                        fontSize(16f); color(ThemeColors.surface()); fontWeightBold()
                                    }
                                }
                                event {
                                    click {
                                        if (!page.processing) page.startMerge()
                                    }
                                }
                            }
                        }
                    }

                    View {
                        attr { height(16f) }
                    }
                }
                buildPopup(page)
            }
        }
    }

    /**
     * Steps run in this order: set the busy flag, show loading, start the native crossfade, then
     * open the task-processing record with both names. For example, fadeIndex 2 passes
     * getLevels()[2] converted to Float, so getLevels() must have at least three entries.
     */
    private fun startMerge() {
        this.processing = true
        showLoading("正在处理…")
        nativeMediaModule.crossfadeAudios(this.pathA, this.pathB, SelectorRowBuilder.getLevels()[this.fadeIndex].toFloat())
        openTaskProcessing(this, "xfadeAudio", "串烧合并", listOf(this.nameA, this.nameB))
    }

    /**
     * Every native event is first forwarded to dispatchTaskEvent under the same "xfadeAudio" key
     * used by openTaskProcessing, and then handled locally.
     */
    private fun onMediaEvent(eventName: String, progress: Int, path: String, name: String, size: Long, kind: String) {
        dispatchTaskEvent(this, "xfadeAudio", eventName, progress, path, name, size, kind)
        when (eventName) {
            "onAudioPicked" -> if (this.selectedSource == 0) {
                this.pathA = path; this@AudioMergePager.nameA = name
            } else {
                this.pathB = path; this@AudioMergePager.nameB = name
            }

            "onProgress" -> setLoadingText("处理中 ${progress}%")
            "onDone" -> {
                // The busy state and loading are cleared before navigating. The output file's
                // name, path, size and kind from the event are then passed to the toolResult page.
                this.processing = false; hideLoading()
                val params = JSONObject()
                params.put("funcTitle", "串烧合并")
                params.put("name", name)
                params.put("path", path)
                params.put("size", size)
                params.put("kind", kind)
                getPager().acquireModule<RouterModule>("KRRouterModule").openPage("toolResult", params)
            }

            "onError" -> {
                this.processing = false; hideLoading()
                // For errors, name carries the message text, and an empty name falls back to the
                // generic failure text.
                postEvent(if (name.isEmpty()) "处理失败" else name)
            }

            "onPickCancel" -> {}
        }
    }


    override fun created() {
        super.created()
        // created() runs before any tap can call pickAudio, so the listener is in place when the
        // first picked event arrives.
        nativeMediaModule.setListener(::onMediaEvent)
    }
}
