// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.base

import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.Effect
import com.tencent.kuikly.core.reactive.ReactiveObserver

/**
 * A node of the view tree. When it is added to a container it gets a tag, is created on the render
 * side (CREATE_VIEW), runs willInit, its builder block (attr{}, event{}, children) and didInit, and
 * is then inserted into its parent (INSERT_SUB_VIEW).
 */
abstract class DeclarativeBaseView<A : Attr, E : Event> : PagerScope() {
    internal var ownPagerId = ""
    override val pagerId: String
        get() = ownPagerId

    /** The view's tag on the render side (-1 until created). */
    var nativeRef = -1
        internal set
    var parent: ViewContainer<*, *>? = null
        internal set
    internal var isCreated = false
    internal var isRemoved = false
    private val effects = ArrayList<Effect>()
    private val sentProps = HashMap<String, Any?>()
    private var attrInstance: A? = null
    private var eventInstance: E? = null

    val attr: A
        get() = attrInstance ?: createAttr().also { it.view = this; attrInstance = it }

    val event: E
        get() = eventInstance ?: createEvent().also { it.view = this; eventInstance = it }

    abstract fun createAttr(): A
    abstract fun createEvent(): E
    abstract fun viewName(): String

    open fun willInit() {}
    open fun didInit() {}
    open fun didRemoveFromParentView() {}

    /** Applies init to attr now and again whenever an observable it read changes. */
    fun attr(init: A.() -> Unit) {
        addEffect { attr.init() }
    }

    fun event(init: E.() -> Unit) {
        ReactiveObserver.untracked { event.init() }
    }

    fun <T : DeclarativeBaseView<*, *>> T.ref(block: (ViewRef<T>) -> Unit) {
        block(ViewRef(this))
    }

    /** No animator in the stand-in: the end state is applied at once. */
    fun animateToAttr(animation: Animation, attrBlock: A.() -> Unit) {
        ReactiveObserver.untracked { attr.attrBlock() }
    }

    /** Runs body now and again whenever an observable it read changes, until this view is removed. */
    internal fun addEffect(body: () -> Unit) {
        if (isRemoved) return
        effects.add(ReactiveObserver.effect(body))
    }

    /** Calls a method of the rendered view (CALL_VIEW_METHOD). */
    internal fun callViewMethod(method: String, params: String? = null, callbackId: String? = null): Any? {
        if (!isCreated || isRemoved) return null
        return BridgeManager.callNative(pagerId, BridgeProtocol.CALL_VIEW_METHOD, pagerId, nativeRef, method, params, callbackId)
    }

    internal fun sendProp(key: String, value: Any?) {
        if (!isCreated || isRemoved) return
        if (sentProps.containsKey(key) && sentProps[key] == value) return
        sentProps[key] = value
        BridgeManager.callNative(pagerId, BridgeProtocol.SET_VIEW_PROP, pagerId, nativeRef, key, value)
    }

    /** Tag + CREATE_VIEW, then replays anything set before creation. */
    internal fun createOnRender(pager: Pager) {
        ownPagerId = pager.pagerId
        nativeRef = pager.registerView(this)
        BridgeManager.callNative(pagerId, BridgeProtocol.CREATE_VIEW, pagerId, nativeRef, viewName())
        isCreated = true
        attrInstance?.props?.forEach { (k, v) -> sendProp(k, v) }
        eventInstance?.handlers?.keys?.forEach { sendProp(BridgeProtocol.EVENT_PROP_PREFIX + it, true) }
    }

    /** Hook between the builder block and didInit (ComposeView builds its body here). */
    internal open fun buildOwnContent() {}

    /** Hook right after creation, before willInit. */
    internal open fun onCreated() {}

    internal fun mount(into: ViewContainer<*, *>, index: Int, init: () -> Unit) {
        ReactiveObserver.batch {
            ReactiveObserver.untracked {
                parent = into
                val pager = PagerManager.getPager(into.pagerId) as Pager
                createOnRender(pager)
                if (index < 0 || index > into.children.size) into.children.add(this) else into.children.add(index, this)
                onCreated()
                willInit()
                init()
                buildOwnContent()
                didInit()
                BridgeManager.callNative(pagerId, BridgeProtocol.INSERT_SUB_VIEW, pagerId, into.nativeRef, nativeRef, index)
                fireDidAppear()
            }
        }
    }

    internal open fun fireDidAppear() {
        eventInstance?.fire(Event.DID_APPEAR, null)
    }

    /** Forgets this view (and its subtree): effects stop, tags are released, didRemoveFromParentView runs. */
    internal open fun unmount() {
        if (isRemoved) return
        isRemoved = true
        effects.forEach { it.dispose() }
        effects.clear()
        (PagerManager.findPager(pagerId) as? Pager)?.unregisterView(nativeRef)
        didRemoveFromParentView()
    }
}

/** A view holding children; receiver of the builders (View{}, Text{}, vif{}, ...). */
abstract class ViewContainer<A : Attr, E : Event> : DeclarativeBaseView<A, E>() {
    internal val children = ArrayList<DeclarativeBaseView<*, *>>()

    fun <T : DeclarativeBaseView<*, *>> addChild(child: T, init: T.() -> Unit) {
        child.mount(this, -1) { child.init() }
    }

    internal fun <T : DeclarativeBaseView<*, *>> insertChild(child: T, index: Int, init: T.() -> Unit) {
        child.mount(this, index) { child.init() }
    }

    internal fun removeChild(child: DeclarativeBaseView<*, *>) {
        if (!children.remove(child)) return
        val wasCreated = child.isCreated && !child.isRemoved
        child.unmount()
        child.parent = null
        if (wasCreated) BridgeManager.callNative(pagerId, BridgeProtocol.REMOVE_VIEW, pagerId, child.nativeRef)
    }

    internal fun removeAllChildren() {
        children.toList().forEach { removeChild(it) }
    }

    override fun unmount() {
        children.toList().forEach { it.unmount() }
        super.unmount()
    }
}

open class ComposeEvent : Event()

/** A custom view made of other views: body() is built into it after its builder block. */
abstract class ComposeView<A : ComposeAttr, E : ComposeEvent> : ViewContainer<A, E>() {
    abstract fun body(): ViewBuilder

    override fun viewName(): String = BridgeProtocol.VIEW

    override fun buildOwnContent() {
        val b = body()
        b()
    }

    /** Calls handler with valueBlock's result now and whenever an observable it read changes. */
    fun bindValueChange(valueBlock: () -> Any?, handler: (Any?) -> Unit) {
        addEffect {
            val v = valueBlock()
            ReactiveObserver.untracked { handler(v) }
        }
    }
}
