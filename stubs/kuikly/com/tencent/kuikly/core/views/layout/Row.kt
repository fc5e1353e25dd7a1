// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.views.layout

import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.views.DivView

/** A View whose flexDirection starts as row. */
open class RowView : DivView() {
    override fun willInit() {
        super.willInit()
        attr.flexDirectionRow()
    }
}

fun ViewContainer<*, *>.Row(init: RowView.() -> Unit) = addChild(RowView(), init)
/** Same as parent.Row{} (callers written against the JVM form). */
@JvmName("RowIn")
fun Row(parent: ViewContainer<*, *>, init: RowView.() -> Unit) = parent.addChild(RowView(), init)
