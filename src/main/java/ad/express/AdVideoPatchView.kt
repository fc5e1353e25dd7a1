package ad.express

import android.content.Context

/** 视频贴片广告（NativeVideoAdView）：与信息流模板广告同样按平台顺序加载，广告位取 "videoPatch" 配置 */
class AdVideoPatchView(context: Context) : ExpressAdView(context, "videoPatch")
