/*
 * Sends debug log lines to the AkCoreModule of the pager that is current at each call.
 */
package log

import ak.core.AkCoreModule
import com.tencent.kuikly.core.manager.PagerManager
import logging.Logger

class CoreLogger : Logger {
    override fun d(tag: String, msg: String) {
        PagerManager.getCurrentPager().acquireModule<AkCoreModule>("AkCoreModule").log(tag, msg)
    }

}
