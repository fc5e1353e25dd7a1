package app.corestatus

import app.ad.BasePager
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Starts grabbing a share link: opens the grab task page, which reads the link from its "url" param.
 */
fun grabUrl(page: BasePager, url: String) {
    val params = JSONObject()
    params.put("url", url)
    page.acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage("taskGrabProcessing", params)
}
