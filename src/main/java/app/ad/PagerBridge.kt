/*
 * Gives any pager-id holder its bridge module and per-pager timers; scheduling returns a string id
 * that the clear calls take back.
 */
package app.ad

import app.ad.BridgeModule
import app.ad.BridgeModuleHelper
import com.tencent.kuikly.core.base.IPagerId
import com.tencent.kuikly.core.base.PagerIdLazyImpl
import com.tencent.kuikly.core.timer.clearTimeout
import com.tencent.kuikly.core.timer.setTimeout

/**
 * One delegate instance serves every receiver, and each bridge is looked up by that receiver's
 * pager id.
 */
private val bridgeModuleLazy = PagerIdLazyImpl { pagerId -> BridgeModuleHelper.getBridge(pagerId) }
val IPagerId.bridgeModule: BridgeModule by bridgeModuleLazy

fun IPagerId.clearPagerTimeout(timerId: String) {
    clearTimeout(timerId)
}

fun IPagerId.setPagerTimeout(time: Int, callback: () -> Unit): String {
    return setTimeout(pagerId, time, callback)
}

/**
 * Same as the extension form, with the pager passed first.
 */
@JvmName("setPagerTimeoutOf")
fun setPagerTimeout(pager: IPagerId, time: Int, callback: () -> Unit): String = pager.setPagerTimeout(time, callback)

/**
 * The JVM name differs because the extension form compiles to the same signature (IPagerId,
 * String).
 */
@JvmName("clearPagerTimeoutOf")
fun clearPagerTimeout(pager: IPagerId, timerId: String) = pager.clearPagerTimeout(timerId)
