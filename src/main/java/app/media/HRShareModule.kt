package app.media

import com.tencent.kuikly.core.render.android.export.KuiklyRenderBaseModule

/** 分享模块（注册名 "HRShareModule"）：页面侧没有调用任何方法 */
class HRShareModule : KuiklyRenderBaseModule()
