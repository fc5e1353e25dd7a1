// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.nvi

/** Ids and names of the core <-> render protocol (see the team's PROTOCOL.md); shared by both sides. */
object BridgeProtocol {
    // render -> core: IKuiklyCoreEntry.callKotlinMethod(id, p0..p5)
    const val CREATE_INSTANCE = 1
    const val UPDATE_INSTANCE = 2
    const val DESTROY_INSTANCE = 3
    const val FIRE_CALLBACK = 4
    const val FIRE_VIEW_EVENT = 5

    // core -> render: IKuiklyCoreEntry.Delegate.callNative(id, p0..p5)
    const val CREATE_VIEW = 1
    const val REMOVE_VIEW = 2
    const val INSERT_SUB_VIEW = 3
    const val SET_VIEW_PROP = 4
    const val CALL_VIEW_METHOD = 5
    const val CALL_MODULE_METHOD = 6

    /** CALL_MODULE_METHOD p5 flag bits. */
    const val FLAG_SYNC_CALL = 1
    const val FLAG_KEEP_CALLBACK_ALIVE = 2

    /** parentTag of INSERT_SUB_VIEW for the page root (= the page container). */
    const val ROOT_PARENT_TAG = -1

    /** SET_VIEW_PROP key prefix announcing an event handler ("event" + name, value true). */
    const val EVENT_PROP_PREFIX = "event"

    // UPDATE_INSTANCE event names
    const val PAGE_DID_APPEAR = "pageDidAppear"
    const val PAGE_DID_DISAPPEAR = "pageDidDisappear"
    const val THEME_DID_CHANGED = "themeDidChanged"

    // View names
    const val VIEW = "KRView"
    const val TEXT_VIEW = "KRTextView"
    const val IMAGE_VIEW = "KRImageView"
    const val SCROLLER_VIEW = "KRScrollerView"
    const val TEXT_FIELD_VIEW = "KRTextFieldView"
    const val SLIDER_VIEW = "KRSliderView"
    const val VIDEO_VIEW = "KRVideoView"
    const val MODAL_VIEW = "KRModalView"
    const val REFRESH_VIEW = "KRRefreshView"

    // Built-in module names
    const val ROUTER_MODULE = "KRRouterModule"
    const val NOTIFY_MODULE = "KRNotifyModule"
    const val SHARED_PREFERENCES_MODULE = "KRSharedPreferencesModule"
    const val NETWORK_MODULE = "KRNetworkModule"

    /** KRVideoView "playStateDidChanged" {"state": Int} values. */
    const val PLAY_STATE_PLAYING = 1
    const val PLAY_STATE_PAUSED = 2
    const val PLAY_STATE_PLAY_END = 3
    const val PLAY_STATE_ERROR = 4
}
