// Stand-in for Kuikly's render side (com.tencent.kuikly.core.render.android): written from this project's callers.
package com.tencent.kuikly.core.render.android.expand.component

/** Play states a video view reports to its IKRVideoViewListener. */
enum class KRVideoPlayState {
    KRVideoPlayStatePlaying,
    KRVideoPlayStatePaused,
    KRVideoPlayStatePlayEnd,
    KRVideoPlayStateFaild,
}

/** How a video view fits the picture. */
enum class KRVideoViewContentMode {
    KRVideoViewContentModeScaleAspectFit,
    KRVideoViewContentModeScaleAspectFill,
    KRVideoViewContentModeScaleToFill,
}
