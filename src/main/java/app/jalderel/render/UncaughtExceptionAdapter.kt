package app.jalderel.render

import android.util.Log
import com.tencent.kuikly.core.render.android.adapter.IKRUncaughtExceptionHandlerAdapter

/** Logs what the renderer caught from a page or a module. */
object UncaughtExceptionAdapter : IKRUncaughtExceptionHandlerAdapter {

    override fun uncaughtException(throwable: Throwable) {
        Log.e("JalderelRender", "uncaught exception", throwable)
    }
}
