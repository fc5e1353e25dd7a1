/*
 * Holds one text handler; registering again through either method replaces the previous handler.
 */
package app.widget

import com.tencent.kuikly.core.base.ComposeEvent

/**
 * 文本变化事件类
 */
class TextChangeEvent : ComposeEvent() {
    var handler: ((String) -> Unit)? = null

    fun onTextChange(handler: (String) -> Unit) {
        this.handler = handler
    }

    /** Same as onTextChange. */
    fun textDidChange(handler: (String) -> Unit) = onTextChange(handler)
}
