// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.manager

import com.tencent.kuikly.core.base.DeclarativeBaseView
import com.tencent.kuikly.core.log.KLog
import com.tencent.kuikly.core.module.CallbackRegistry
import com.tencent.kuikly.core.module.NotifyModule
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.nvi.NativeBridge
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject
import com.tencent.kuikly.core.pager.IPager
import com.tencent.kuikly.core.pager.PageData
import com.tencent.kuikly.core.pager.Pager
import com.tencent.kuikly.core.reactive.ReactiveObserver
import com.tencent.kuikly.core.timer.TimerManager

/** Live pages by pager id; the current page is the one created or appeared last. */
object PagerManager {
    private val pagers = LinkedHashMap<String, Pager>()
    private var currentId = ""

    fun getPager(pagerId: String): IPager =
        pagers[pagerId] ?: throw IllegalStateException("no page with id '$pagerId'")

    fun findPager(pagerId: String): IPager? = pagers[pagerId]

    fun getCurrentPager(): IPager = getPager(currentId)

    fun hasPager(pagerId: String): Boolean = pagers.containsKey(pagerId)

    internal val currentPagerId: String
        get() = currentId

    internal fun add(pager: Pager) {
        pagers[pager.pagerId] = pager
        currentId = pager.pagerId
    }

    internal fun setCurrent(pagerId: String) {
        if (pagers.containsKey(pagerId)) currentId = pagerId
    }

    internal fun remove(pagerId: String) {
        pagers.remove(pagerId)
        if (currentId == pagerId) currentId = pagers.keys.lastOrNull() ?: ""
    }
}

/** Routes, native bridges and the dispatch of the render side's calls (see BridgeProtocol). */
object BridgeManager {
    private val routes = HashMap<String, () -> IPager>()
    private val bridges = HashMap<String, NativeBridge>()

    /** When true, exceptions thrown while handling a render-side call are logged instead of thrown. */
    var catchException: Boolean = false

    val currentPageId: String
        @JvmName("currentPageIdValue") get() = PagerManager.currentPagerId

    fun getCurrentPageId(): String = PagerManager.currentPagerId

    fun registerPageRouter(pageName: String, creator: () -> IPager) {
        routes[pageName] = creator
    }

    fun registerNativeBridge(nativeBridgeId: String, bridge: NativeBridge) {
        bridges[nativeBridgeId] = bridge
    }

    /** Core -> render call for one page (nothing happens when the page has no bridge). */
    fun callNative(pagerId: String, methodId: Int, param0: Any? = null, param1: Any? = null, param2: Any? = null,
                   param3: Any? = null, param4: Any? = null, param5: Any? = null): Any? =
        bridges[pagerId]?.callNative(methodId, param0, param1, param2, param3, param4, param5)

    fun callKotlinMethod(methodId: Int, param0: Any?, param1: Any?, param2: Any?, param3: Any?, param4: Any?, param5: Any?) {
        try {
            ReactiveObserver.batch { dispatch(methodId, param0, param1, param2, param3, param4, param5) }
        } catch (t: Throwable) {
            if (!catchException) throw t
            KLog.e("BridgeManager", "callKotlinMethod $methodId failed: $t")
        }
    }

    private fun dispatch(methodId: Int, p0: Any?, p1: Any?, p2: Any?, p3: Any?, p4: Any?, p5: Any?) {
        val pagerId = p0 as? String ?: return
        when (methodId) {
            BridgeProtocol.CREATE_INSTANCE -> createPager(pagerId, p1 as String, parseObject(p2) ?: JSONObject())
            BridgeProtocol.UPDATE_INSTANCE -> {
                val pager = PagerManager.findPager(pagerId) as? Pager ?: return
                when (p1 as? String) {
                    BridgeProtocol.PAGE_DID_APPEAR -> {
                        PagerManager.setCurrent(pagerId)
                        pager.pageDidAppear()
                    }
                    BridgeProtocol.PAGE_DID_DISAPPEAR -> pager.pageDidDisappear()
                    BridgeProtocol.THEME_DID_CHANGED -> {
                        val data = parseObject(p2) ?: JSONObject()
                        if (data.has("isNightMode")) pager.pageData.isNightMode = data.optBoolean("isNightMode")
                        pager.themeDidChanged(data)
                    }
                }
            }
            BridgeProtocol.DESTROY_INSTANCE -> destroyPager(pagerId)
            BridgeProtocol.FIRE_CALLBACK -> CallbackRegistry.fire(p1?.toString() ?: return, p2?.toString())
            BridgeProtocol.FIRE_VIEW_EVENT -> {
                val pager = PagerManager.findPager(pagerId) as? Pager ?: return
                val tag = (p1 as? Number)?.toInt() ?: p1?.toString()?.toIntOrNull() ?: return
                val view: DeclarativeBaseView<*, *> = pager.viewWithTag(tag) ?: return
                view.event.fire(p2 as? String ?: return, parseObject(p3))
            }
        }
    }

    private fun createPager(pagerId: String, pageName: String, json: JSONObject) {
        val creator = routes[pageName] ?: throw IllegalStateException("no page registered as '$pageName'")
        PagerManager.findPager(pagerId)?.let { destroyPager(pagerId) }
        val pager = creator() as Pager
        pager.ownPagerId = pagerId
        PagerManager.add(pager)
        pager.onCreatePager(pagerId, PageData.fromJson(json))
    }

    private fun destroyPager(pagerId: String) {
        val pager = PagerManager.findPager(pagerId) as? Pager
        // The page is current while it is told, as during its other calls.
        val current = PagerManager.currentPagerId
        PagerManager.setCurrent(pagerId)
        pager?.pageWillDestroy()
        PagerManager.setCurrent(current)
        TimerManager.clearPager(pagerId)
        NotifyModule.removePager(pagerId)
        CallbackRegistry.removePager(pagerId)
        pager?.onDestroyPager()
        PagerManager.remove(pagerId)
        bridges.remove(pagerId)
    }

    internal fun parseObject(value: Any?): JSONObject? {
        val text = value?.toString() ?: return null
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            null
        }
    }
}
