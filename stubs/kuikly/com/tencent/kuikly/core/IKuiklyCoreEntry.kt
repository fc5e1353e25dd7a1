// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core

/** What the render side loads by reflection (the project's JalderelCoreEntry implements it). */
interface IKuiklyCoreEntry {
    var delegate: Delegate?

    fun callKotlinMethod(methodId: Int, param0: Any?, param1: Any?, param2: Any?, param3: Any?, param4: Any?, param5: Any?)

    fun catchException(): Boolean

    fun triggerRegisterPages()

    interface Delegate {
        fun callNative(methodId: Int, param0: Any?, param1: Any?, param2: Any?, param3: Any?, param4: Any?, param5: Any?): Any?
    }
}
