// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.expand

import android.content.res.Configuration
import android.util.Log
import android.view.ViewGroup
import com.tencent.kuikly.core.IKuiklyCoreEntry
import com.tencent.kuikly.core.nvi.BridgeProtocol
import com.tencent.kuikly.core.render.android.IKuiklyRenderExport
import com.tencent.kuikly.core.render.android.adapter.KuiklyRenderAdapterManager
import org.json.JSONObject

/** The host of a page (the activity): exports its modules and custom views, hears how loading went. */
interface KuiklyRenderViewBaseDelegatorDelegate {
    fun registerExternalModule(kuiklyRenderExport: IKuiklyRenderExport) {}

    fun registerExternalRenderView(kuiklyRenderExport: IKuiklyRenderExport) {}

    /** The page was built (true), or its core could not be loaded or created (false, with the reason). */
    fun onPageLoadComplete(isSucceed: Boolean, errorReason: String?) {}
}

/**
 * Runs one Kuikly page inside a container view: loads the core entry by class name, creates the
 * page (CREATE_INSTANCE) and renders what the core sends (see RenderPage).
 */
class KuiklyRenderViewBaseDelegator(private val delegate: KuiklyRenderViewBaseDelegatorDelegate) {
    private var page: RenderPage? = null
    private var paused = false

    fun onAttach(container: ViewGroup, contextCode: String, pageName: String, pageData: Map<String, Any>) {
        val page = RenderPage(container)
        this.page = page
        delegate.registerExternalModule(page.export)
        delegate.registerExternalRenderView(page.export)
        try {
            val entry = Class.forName(CORE_ENTRY).getDeclaredConstructor().newInstance() as IKuiklyCoreEntry
            page.start(entry, pageName, pageDataJson(container, pageData))
        } catch (t: Throwable) {
            Log.e(TAG, "page '$pageName' could not be loaded", t)
            KuiklyRenderAdapterManager.krUncaughtExceptionHandlerAdapter?.uncaughtException(t)
            page.destroy()
            this.page = null
            delegate.onPageLoadComplete(false, t.toString())
            return
        }
        delegate.onPageLoadComplete(true, null)
    }

    fun onDetach() {
        page?.destroy()
        page = null
    }

    fun onPause() {
        paused = true
        page?.update(BridgeProtocol.PAGE_DID_DISAPPEAR)
    }

    /** The core shows the page as appeared once it is created; only a return after a pause is sent. */
    fun onResume() {
        if (!paused) return
        paused = false
        page?.update(BridgeProtocol.PAGE_DID_APPEAR)
    }

    private fun pageDataJson(container: ViewGroup, params: Map<String, Any>): JSONObject {
        val res = container.resources
        val density = res.displayMetrics.density
        val statusBarId = res.getIdentifier("status_bar_height", "dimen", "android")
        val statusBar = if (statusBarId != 0) res.getDimensionPixelSize(statusBarId) / density else 0f
        val night = (res.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return JSONObject()
            .put("statusBarHeight", statusBar.toDouble())
            .put("pageViewWidth", (res.displayMetrics.widthPixels / density).toDouble())
            .put("pageViewHeight", (res.displayMetrics.heightPixels / density).toDouble())
            .put("isNightMode", night)
            .put("param", JSONObject(params))
    }

    companion object {
        private const val TAG = "KuiklyRender"
        const val CORE_ENTRY = "com.tencent.kuikly.core.android.JalderelCoreEntry"
    }
}
