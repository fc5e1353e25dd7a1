// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.reactive.handler

import com.tencent.kuikly.core.reactive.Dep
import com.tencent.kuikly.core.reactive.ObservableThreadSafetyMode
import com.tencent.kuikly.core.reactive.collection.ObservableList
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Property delegate whose reads are tracked and whose writes (of a different value) re-run the readers. */
class ObservableProperty<T>(private var value: T) : ReadWriteProperty<Any?, T> {
    private val dep = Dep()

    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        dep.depend()
        return value
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        if (this.value == value) return
        this.value = value
        dep.notifyChanged()
    }
}

fun <T> observable(init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)

fun <T> observable(mode: ObservableThreadSafetyMode, init: T): ReadWriteProperty<Any?, T> = ObservableProperty(init)

/** Usable with `by` (ObservableList.getValue returns itself) and as a plain value. */
fun <T> observableList(mode: ObservableThreadSafetyMode = ObservableThreadSafetyMode.NONE): ObservableList<T> = ObservableList()
