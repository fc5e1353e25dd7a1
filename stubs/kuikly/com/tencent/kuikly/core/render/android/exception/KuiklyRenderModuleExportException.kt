// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.exception

/** A module the core asked for is not exported. */
class KuiklyRenderModuleExportException(message: String) : Exception(message)
