package app.media

import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule

/** 文件模块（注册名 "NativeFileModule"）：页面侧只取用模块，不调用任何方法 */
class NativeFileModule : KuiklyRenderBaseModule()
