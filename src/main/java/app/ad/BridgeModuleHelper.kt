/*
 * Gets the HRBridgeModule module from a Kuikly pager, either one named by id or the page that is
 * current.
 */
package app.ad

import com.tencent.kuikly.core.base.BaseObject
import com.tencent.kuikly.core.manager.BridgeManager
import com.tencent.kuikly.core.manager.PagerManager

object BridgeModuleHelper : BaseObject() {
    fun getBridge(pager: String): BridgeModule {
        return PagerManager.getPager(pager).acquireModule<BridgeModule>("HRBridgeModule")
    }

    /**
     * Uses whichever page id BridgeManager reports at call time.
     */
    fun getCurrentBridge(): BridgeModule {
        return PagerManager.getPager(BridgeManager.getCurrentPageId())
            .acquireModule<BridgeModule>("HRBridgeModule")
    }
}
