// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.reactive.collection

import com.tencent.kuikly.core.reactive.Dep
import kotlin.reflect.KProperty

/** A MutableList whose reads are tracked and whose changes re-run the readers (vforIndex among them). */
class ObservableList<T> : AbstractMutableList<T>() {
    private val items = ArrayList<T>()
    private val dep = Dep()

    operator fun getValue(thisRef: Any?, property: KProperty<*>): ObservableList<T> = this

    override val size: Int
        get() {
            dep.depend()
            return items.size
        }

    override fun get(index: Int): T {
        dep.depend()
        return items[index]
    }

    override fun set(index: Int, element: T): T = items.set(index, element).also { changed() }

    override fun add(index: Int, element: T) {
        items.add(index, element)
        changed()
    }

    override fun removeAt(index: Int): T = items.removeAt(index).also { changed() }

    override fun addAll(elements: Collection<T>): Boolean = bulk { items.addAll(elements) }
    override fun addAll(index: Int, elements: Collection<T>): Boolean = bulk { items.addAll(index, elements) }
    override fun removeAll(elements: Collection<T>): Boolean = bulk { items.removeAll(elements.toSet()) }
    override fun retainAll(elements: Collection<T>): Boolean = bulk { items.retainAll(elements.toSet()) }
    override fun clear() {
        if (items.isNotEmpty()) bulk { items.clear(); true }
    }

    /** Replaces the content with newList; listeners are told once. */
    fun diffUpdate(newList: List<T>) {
        // Kuikly's diffUpdate compares the old and new lists and reports only the items inserted
        // or removed, but this stub clears and refills the list and reports a single change.
        val copy = ArrayList(newList)
        bulk {
            items.clear()
            items.addAll(copy)
            true
        }
    }

    private inline fun bulk(block: () -> Boolean): Boolean {
        val changedNow = block()
        if (changedNow) changed()
        return changedNow
    }

    private fun changed() {
        modCount++
        dep.notifyChanged()
    }
}
