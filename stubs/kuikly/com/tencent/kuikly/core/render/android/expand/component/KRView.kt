// Stand-in for Kuikly's render side (KRView): written from this project's callers.
package com.tencent.kuikly.core.render.android.expand.component

import android.content.Context
import android.widget.FrameLayout
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport

/** Base of the project's custom views exported with renderViewExport. */
open class KRView(context: Context) : FrameLayout(context), IKuiklyRenderViewExport {
    override fun setProp(propKey: String, propValue: Any): Boolean = false

    override fun call(method: String, params: String?, callback: ((Any?) -> Unit)?): Any? = null

    override fun onDestroy() {}
}
