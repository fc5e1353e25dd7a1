// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.directives

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.reactive.collection.ObservableList

/**
 * Holder of vif/vforIndex children: a "KRView" in the render tree that takes its parent's
 * flexDirection and carries the prop "virtualHolder" = true.
 */
abstract class VirtualView : ViewContainer<ContainerAttr, Event>() {
    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName(): String = BridgeProtocol.VIEW

    override fun onCreated() {
        attr.setProp("virtualHolder", true)
        parent?.attr?.getProp("flexDirection")?.let { attr.setProp("flexDirection", it) }
    }
}

/** Receiver of a vif body; its children exist only while the condition holds. */
class ConditionView : VirtualView()

/** Holder of the items a vforIndex builds. */
class LoopView : VirtualView()

private fun truthy(value: Any?): Boolean = when (value) {
    null -> false
    is Boolean -> value
    is Number -> value.toDouble() != 0.0
    is String -> value.isNotEmpty()
    else -> true
}

/** Builds creator's views while condition() is truthy and removes them when it is not. */
fun ViewContainer<*, *>.vif(condition: () -> Any?, creator: ConditionView.() -> Unit) {
    addChild(ConditionView()) {
        var shown = false
        addEffect {
            val now = truthy(condition())
            if (now != shown) {
                shown = now
                ReactiveObserver.untracked { if (now) creator() else removeAllChildren() }
            }
        }
    }
}

/** Builds one set of views per item; rebuilds them when the list (or what itemList() read) changes. */
fun <T> ViewContainer<*, *>.vforIndex(itemList: () -> ObservableList<T>,
                                     creator: ViewContainer<*, *>.(item: T, index: Int, count: Int) -> Unit) {
    addChild(LoopView()) {
        addEffect {
            val items = itemList().toList()
            ReactiveObserver.untracked {
                removeAllChildren()
                items.forEachIndexed { index, item -> creator(item, index, items.size) }
            }
        }
    }
}
