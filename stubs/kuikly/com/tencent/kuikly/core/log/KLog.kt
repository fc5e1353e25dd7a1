// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.log

/** Log facade: android.util.Log, or stdout where the Android log is not available. */
object KLog {
    fun d(tag: String, msg: String) = log(3, tag, msg)
    fun i(tag: String, msg: String) = log(4, tag, msg)
    fun w(tag: String, msg: String) = log(5, tag, msg)
    fun e(tag: String, msg: String) = log(6, tag, msg)

    private fun log(level: Int, tag: String, msg: String) {
        try {
            android.util.Log.println(level, tag, msg)
        } catch (t: Throwable) {
            println("$level/$tag: $msg")
        }
    }
}
