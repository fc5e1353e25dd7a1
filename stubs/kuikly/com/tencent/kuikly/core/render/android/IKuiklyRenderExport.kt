// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android

import android.content.Context
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderModuleExport
import com.tencent.kuikly.core.render.android.export.IKuiklyRenderViewExport

/** What the activity registers its render modules and custom views with. */
interface IKuiklyRenderExport {
    fun moduleExport(name: String, creator: () -> IKuiklyRenderModuleExport)

    fun renderViewExport(name: String, viewCreator: (Context) -> IKuiklyRenderViewExport, shadowCreator: (() -> Any)? = null)
}
