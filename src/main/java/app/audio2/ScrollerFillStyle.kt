/*
 * Shared Scroller style that grows the scroller to fill its parent's free space.
 */
package app.audio2

import com.tencent.kuikly.core.views.ScrollerAttr

internal val ScrollerFillStyle: ScrollerAttr.() -> Unit = {
    flex(1f)
}
