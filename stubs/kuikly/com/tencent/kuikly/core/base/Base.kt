// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.pager.IPager
import com.tencent.kuikly.core.pager.PageData
import kotlin.reflect.KProperty

/** Anything that belongs to one page. */
interface IPagerId {
    val pagerId: String
}

/** Lazily creates one value per pager id (used as a property delegate on IPagerId receivers). */
class PagerIdLazyImpl<T>(private val creator: (pagerId: String) -> T) {
    private val values = HashMap<String, T>()

    operator fun getValue(thisRef: IPagerId, property: KProperty<*>): T =
        values.getOrPut(thisRef.pagerId) { creator(thisRef.pagerId) }
}

open class BaseObject

/** Pager-scope members shared by pages, views, attrs, events and modules. */
abstract class PagerScope : BaseObject(), IPagerId {
    val pager: IPager
        @JvmName("pagerValue") get() = findPager()

    fun getPager(): IPager = findPager()

    open val pageData: PageData
        get() = findPager().pageData

    val pagerData: PageData
        get() = pageData

    internal open fun findPager(): IPager = PagerManager.getPager(pagerId)
}

/** What body() returns: a block that builds children into the given container. */
typealias ViewBuilder = ViewContainer<*, *>.() -> Unit

/** A handle on a built view; view is null once the view has been removed. */
class ViewRef<T : DeclarativeBaseView<*, *>>(private val target: T) {
    val view: T?
        get() = if (target.isRemoved) null else target
}

/** An ARGB colour (0xAARRGGBB). */
data class Color(val value: Long) {
    constructor(value: Int) : this(value.toLong() and 0xFFFFFFFFL)

    fun toArgb(): Long = value and 0xFFFFFFFFL

    fun toHex(): String = "#" + java.lang.Long.toHexString(toArgb()).padStart(8, '0')

    companion object {
        val WHITE = Color(0xFFFFFFFFL)
        val BLACK = Color(0xFF000000L)
        val TRANSPARENT = Color(0x00000000L)
    }
}

class ColorStop(val color: Color, val stop: Float) {
    override fun toString() = "${color.toHex()} $stop"
}

enum class Direction(val cssName: String) { TO_BOTTOM("to bottom"), TO_RIGHT("to right"), TO_BOTTOM_RIGHT("to bottom right") }

enum class BorderStyle(val cssName: String) { SOLID("solid") }

class Border(val lineWidth: Float, val lineStyle: BorderStyle, val color: Color) {
    override fun toString() = "$lineWidth ${lineStyle.cssName} ${color.toHex()}"
}

class BoxShadow(val offsetX: Float, val offsetY: Float, val shadowRadius: Float, val shadowColor: Color) {
    override fun toString() = "$offsetX $offsetY $shadowRadius ${shadowColor.toHex()}"
}

/** Animation description; the stand-in applies end states at once, so it is only carried along. */
class Animation private constructor(val kind: String, val duration: Float, val damping: Float = 0f, val velocity: Float = 0f) {
    var repeat = false
        private set

    fun repeatForever(value: Boolean): Animation {
        repeat = value
        return this
    }

    override fun toString() = "$kind $duration $damping $velocity $repeat"

    companion object {
        fun linear(duration: Float) = Animation("linear", duration)
        fun easeInOut(duration: Float) = Animation("easeInOut", duration)
        fun springEaseOut(duration: Float, damping: Float, velocity: Float) = Animation("springEaseOut", duration, damping, velocity)
    }
}

class Scale(val x: Float = 1f, val y: Float = 1f) {
    override fun toString() = "scale($x,$y)"
}

class Rotate(val angle: Float) {
    override fun toString() = "rotate($angle)"
}

class Translate(val percentX: Float = 0f, val percentY: Float = 0f) {
    override fun toString() = "translate($percentX,$percentY)"
}

data class Size(val width: Float, val height: Float)
