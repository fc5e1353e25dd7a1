package app.jalderel.render

import android.app.Activity
import android.content.Context
import cn.calviria.app.avc.JalderelRenderActivity
import com.tencent.kuikly.core.render.android.adapter.IKRRouterAdapter
import org.json.JSONObject

object JalderelRouterAdapter : IKRRouterAdapter {
    /**
     * Every page opens as a new JalderelRenderActivity, with the page name and data passed through
     * unchanged.
     */
    override fun openPage(context: Context, pageName: String, pageData: JSONObject) {
        JalderelRenderActivity.launch(context, pageName, pageData)
    }

    override fun closePage(context: Context) {
        // Only an Activity can be finished, so calls with any other Context do nothing.
        if (context is Activity) {
            context.finish()
        }
    }
}
