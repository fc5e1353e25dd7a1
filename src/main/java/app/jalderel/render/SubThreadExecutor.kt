/*
 * At most two tasks run at once. Further tasks wait in the pool's queue until a thread is free.
 */
package app.jalderel.render

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// 两个线程的固定线程池，首次使用时创建。
private val executor: ExecutorService by lazy { Executors.newFixedThreadPool(2) }

fun runOnSubThreadPool(task: () -> Unit) {
    executor.execute { task() }
}
