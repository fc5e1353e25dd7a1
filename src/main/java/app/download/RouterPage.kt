package app.download

import app.ad.BasePager
import com.tencent.kuikly.core.base.ViewBuilder
import com.tencent.kuikly.core.module.RouterModule
import com.tencent.kuikly.core.nvi.serialization.json.JSONObject

/**
 * Route "router": opens the page named by the "pageName" param, passing "pageData" on as that
 * page's params, then closes itself. Without a page name it only closes.
 */
class RouterPage : BasePager() {

    override fun body(): ViewBuilder = {}

    override fun created() {
        super.created()
        val pageName = pagerData.params.optString("pageName")
        if (pageName.isNotEmpty()) {
            val pageData = pagerData.params.optJSONObject("pageData") ?: JSONObject()
            acquireModule<RouterModule>(RouterModule.MODULE_NAME).openPage(pageName, pageData)
        }
        closePage()
    }
}
