/*
 * Forwards the rendering framework's error, info and debug log calls to Android's Log under the
 * caller's tag, and reports asynchronous logging as enabled.
 */
package app.jalderel.render

import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRLogAdapter

object JalderelLogAdapter : IKRLogAdapter {

    override fun getAsyncLogEnable(): Boolean {
        return true
    }

    override fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    override fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
