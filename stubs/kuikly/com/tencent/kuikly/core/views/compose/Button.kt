// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.views.compose

import com.tencent.kuikly.core.base.ComposeAttr
import com.tencent.kuikly.core.base.ComposeEvent
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.views.TextAttr
import com.tencent.kuikly.core.views.TextView

/** Button attr: container props plus titleAttr{} for its title text. */
open class ButtonAttr : ComposeAttr() {
    /** Applies init to the button's title (a "KRTextView" child, created on first use). */
    fun titleAttr(init: TextAttr.() -> Unit) {
        val button = view as? ButtonView ?: return
        button.titleView().attr.init()
    }
}

open class ButtonEvent : ComposeEvent()

/** A "KRView" box; its title is a "KRTextView" child inserted as child 0 when titleAttr is first used. */
open class ButtonView : ViewContainer<ButtonAttr, ButtonEvent>() {
    private var title: TextView? = null

    override fun createAttr() = ButtonAttr()
    override fun createEvent() = ButtonEvent()
    override fun viewName(): String = BridgeProtocol.VIEW

    internal fun titleView(): TextView = title ?: TextView().also {
        title = it
        insertChild(it, 0) {}
    }
}

fun ViewContainer<*, *>.Button(init: ButtonView.() -> Unit) = addChild(ButtonView(), init)
/** Same as parent.Button{} (callers written against the JVM form). */
@JvmName("ButtonIn")
fun Button(parent: ViewContainer<*, *>, init: ButtonView.() -> Unit) = parent.addChild(ButtonView(), init)
