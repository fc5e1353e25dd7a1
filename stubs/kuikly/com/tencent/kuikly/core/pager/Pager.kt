// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.pager

import com.tencent.kuikly.core.base.ContainerAttr
import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.base.IPagerId
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.base.ViewContainer
import com.tencent.kuikly.core.base.event.Event
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.module.Module
import com.tencent.kuikly.core.module.NetworkModule
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.module.SharedPreferencesModule
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.reactive.ReactiveObserver

interface IPager : IPagerId {
    val pageData: PageData

    fun <T : Module> acquireModule(name: String): T
}

/** What CREATE_INSTANCE's page data JSON carries. */
class PageData(
    var statusBarHeight: Float = 0f,
    var pageViewWidth: Float = 0f,
    var pageViewHeight: Float = 0f,
    var isNightMode: Boolean = false,
    var params: JSONObject = JSONObject(),
) {
    companion object {
        /**
         * Reads only these five keys. The Kuikly PageData also carries more about the device and
         * platform, and none of that is kept in this stub.
         */
        fun fromJson(json: JSONObject) = PageData(
            json.optDouble("statusBarHeight").toFloat(),
            json.optDouble("pageViewWidth").toFloat(),
            json.optDouble("pageViewHeight").toFloat(),
            json.optBoolean("isNightMode"),
            json.optJSONObject("param") ?: JSONObject(),
        )
    }
}

/**
 * A page: the root container of its view tree, holder of its modules. BridgeManager drives it
 * (created(), body() built and sent, pageDidAppear(), ..., destroy).
 */
abstract class Pager : ViewContainer<ContainerAttr, Event>(), IPager {
    override var pageData: PageData = PageData()
        internal set
    private val modules = LinkedHashMap<String, Module>()
    private val views = HashMap<Int, DeclarativeBaseView<*, *>>()
    private var nextTag = 1
    var isDestroyed = false
        private set

    abstract fun body(): ViewBuilder

    open fun created() {}
    open fun pageDidAppear() {}
    open fun pageDidDisappear() {}
    open fun pageWillDestroy() {}
    open fun themeDidChanged(data: JSONObject) {}
    open fun isNightMode(): Boolean = pageData.isNightMode
    open fun debugUIInspector(): Boolean = false
    open fun createExternalModules(): Map<String, Module>? = null

    override fun createAttr() = ContainerAttr()
    override fun createEvent() = Event()
    override fun viewName(): String = BridgeProtocol.VIEW
    override fun findPager(): IPager = this

    @Suppress("UNCHECKED_CAST")
    override fun <T : Module> acquireModule(name: String): T =
        (modules[name] ?: throw IllegalStateException("module $name not registered on page $pagerId")) as T

    internal fun registerView(view: DeclarativeBaseView<*, *>): Int {
        val tag = nextTag++
        views[tag] = view
        return tag
    }

    internal fun unregisterView(tag: Int) {
        views.remove(tag)
    }

    internal fun viewWithTag(tag: Int): DeclarativeBaseView<*, *>? = views[tag]

    /** CREATE_INSTANCE: modules, created(), body built and sent, pageDidAppear(). */
    internal fun onCreatePager(pagerId: String, data: PageData) {
        ownPagerId = pagerId
        pageData = data
        ReactiveObserver.batch {
            val builtIn = listOf(RouterModule(), NotifyModule(), SharedPreferencesModule(), NetworkModule())
            builtIn.forEach { modules[it.moduleName()] = it }
            createExternalModules()?.forEach { (name, m) -> modules[name] = m }
            modules.values.forEach { it.attach(pagerId) }
            created()
            createOnRender(this)
            ReactiveObserver.untracked {
                val b = body()
                b()
            }
            BridgeManager.callNative(pagerId, BridgeProtocol.INSERT_SUB_VIEW, pagerId, BridgeProtocol.ROOT_PARENT_TAG, nativeRef, -1)
            pageDidAppear()
        }
    }

    internal fun onDestroyPager() {
        isDestroyed = true
        unmount()
        views.clear()
    }
}
