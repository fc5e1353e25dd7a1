/*
 * Shared scroller style: fills the spare space, uses the page background color, and enables
 * bouncing.
 */
package app.toolbox

import com.tencent.kuikly.core.views.ScrollerAttr

import app.session.ThemeColors

object ScrollerStyle {
    fun styleScroller(attr: ScrollerAttr) {
        attr.flex(1f)
        attr.backgroundColor(ThemeColors.pageBackground)
        attr.bouncesEnable(true)
    }
}
