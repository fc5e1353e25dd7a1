// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.timer

import android.os.Handler
import android.os.Looper
import com.tencent.kuikly.core.manager.PagerManager
import com.tencent.kuikly.core.reactive.ReactiveObserver

/** Runs callback once after timeout ms on the main looper; returns an id for clearTimeout. */
fun setTimeout(pagerId: String, timeout: Int, callback: () -> Unit): String = TimerManager.add(pagerId, timeout, callback)

fun clearTimeout(timeoutRef: String) = TimerManager.remove(timeoutRef)

object TimerManager {
    private class Timer(val pagerId: String, val runnable: Runnable)

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val timers = HashMap<String, Timer>()
    private var nextId = 0

    @Synchronized
    fun add(pagerId: String, timeout: Int, callback: () -> Unit): String {
        val id = "timer_" + (++nextId)
        val runnable = Runnable {
            if (take(id)) {
                // A timer whose page has been destroyed does nothing.
                if (pagerId.isEmpty() || PagerManager.hasPager(pagerId)) ReactiveObserver.batch { callback() }
            }
        }
        timers[id] = Timer(pagerId, runnable)
        handler.postDelayed(runnable, timeout.coerceAtLeast(0).toLong())
        return id
    }

    @Synchronized
    private fun take(id: String): Boolean = timers.remove(id) != null

    @Synchronized
    fun remove(id: String) {
        timers.remove(id)?.let { handler.removeCallbacks(it.runnable) }
    }

    @Synchronized
    internal fun clearPager(pagerId: String) {
        timers.filterValues { it.pagerId == pagerId }.keys.forEach { remove(it) }
    }
}
