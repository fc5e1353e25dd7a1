// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.nvi

/** One page's channel to the render side; BridgeManager keeps one per pagerId. */
class NativeBridge {
    var delegate: NativeBridgeDelegate? = null

    fun callNative(methodId: Int, param0: Any? = null, param1: Any? = null, param2: Any? = null,
                   param3: Any? = null, param4: Any? = null, param5: Any? = null): Any? =
        delegate?.callNative(methodId, param0, param1, param2, param3, param4, param5)

    interface NativeBridgeDelegate {
        fun callNative(methodId: Int, param0: Any?, param1: Any?, param2: Any?, param3: Any?, param4: Any?, param5: Any?): Any?
    }

    companion object {
        /** Whether calls come on the context (UI) thread; everything here runs on the main looper. */
        var isContextThread = false
            private set

        fun setContextThread(value: Boolean) {
            isContextThread = value
        }
    }
}
