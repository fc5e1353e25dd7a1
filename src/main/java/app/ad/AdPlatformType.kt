/*
 * Lists the ad platforms; BannerAdView picks its position id by matching YLH.
 */
package app.ad

/** 广告平台：穿山甲、优量汇、聚合 */
enum class AdPlatformType {
    CSJ,
    YLH,
    JH,
}
